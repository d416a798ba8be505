package app.cart;

import android.widget.TextView;

/** Shows a cart row's price and count texts. */
public class CartRowText {

    /**
     * Shows builder + the formatted value + unit in view, and returns a new builder holding
     * prefix for the text that follows.
     */
    public static StringBuilder showPrice(String format, Object[] args, StringBuilder builder, String unit, TextView view, String prefix) {
        builder.append(String.format(format, args));
        builder.append(unit);
        view.setText(builder.toString());
        return new StringBuilder(prefix);
    }

    /** Appends count to builder and shows the result in view. */
    public static void showCount(StringBuilder builder, int count, TextView view) {
        builder.append(count);
        view.setText(builder.toString());
    }
}
