package products;

import java.io.Serializable;

/** An S8 calendar product of the design list: the size keys it covers and its option code. */
public class ProductMatch implements Serializable {
    public String productKeys = "";
    public String productOption = "";
}
