package model;

import java.io.Serializable;

/**
 * A product option of a design: the product type and sub type it fits; an empty value fits any.
 * price: the book's price with it (ixritra catalogs), -1 when the catalog gives none.
 */
public class OptionPair implements Serializable {
    public String productType = "";
    public String subType = "";
    public int price = -1;
}
