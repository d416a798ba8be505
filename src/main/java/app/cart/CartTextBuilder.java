package app.cart;

/**
 * Builds texts from parts.
 */
public class CartTextBuilder {

    /** A builder holding the five parts in order, e.g. "A4", "_", "gp", "_", "width". */
    public static StringBuilder concat(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
}
