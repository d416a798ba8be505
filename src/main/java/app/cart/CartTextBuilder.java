package app.cart;

/**
 * Builds texts from parts.
 */
public class CartTextBuilder {

    /** A builder holding the five parts in order, e.g. "A4", "_", "gp", "_", "width". */
    public static StringBuilder concat(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /**
     * The builder a cart row's price text starts from after a count change: empty, as when the
     * row is first bound (CartRowText.showPrice then appends the formatted price and "원").
     */
    public static StringBuilder buildPriceText(android.content.Context context, app.book.model.CartItem2 item) {
        return new StringBuilder();
    }
}
