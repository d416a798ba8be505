package model;

import java.io.Serializable;

/** Product code and size of a phone case item, as the order reports them. */
public class ProductSpec implements Serializable {
    public String code;
    public String size;
}
