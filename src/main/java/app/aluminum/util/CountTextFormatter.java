package app.aluminum.util;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import app.storage.ImageUtils;

/**
 * Sets the pickers' "selected / required" count texts, which are HTML colour markup, and adds
 * up print prices.
 */
public class CountTextFormatter {

    /** Appends value and suffix to builder and shows the result in view as HTML. */
    public static void appendAndSetText(StringBuilder builder, int value, String suffix, TextView view) {
        builder.append(value);
        builder.append(suffix);
        view.setText(Html.fromHtml(builder.toString()));
    }

    /** total plus count prints of size index sizeIndex at its unit price. */
    public static int addPrice(Context context, int sizeIndex, int count, int total) {
        return total + count * ImageUtils.getPrintUnitPrice(context, sizeIndex);
    }
}
