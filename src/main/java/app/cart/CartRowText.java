package app.cart;

import android.widget.TextView;

/** Shows a cart row's price text. */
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
}
