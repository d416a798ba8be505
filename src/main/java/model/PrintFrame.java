package model;

import java.io.Serializable;

/** The frame of a framed print: its product code, inner code, name, size in inches and price. */
public class PrintFrame implements Serializable {
    public String code;
    public String innerCode;
    public String name;
    public String sizeInch;
    public int price;
}
