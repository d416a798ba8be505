package model;

import java.io.Serializable;

/**
 * A product option of a design: the product type and sub type it fits; an empty value fits any.
 */
public class OptionPair implements Serializable {
    public String productType = "";
    public String subType = "";
}
