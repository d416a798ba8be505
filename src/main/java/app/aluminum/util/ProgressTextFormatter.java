package app.aluminum.util;

import android.widget.TextView;

/**
 * Sets a count text such as "12장" or "35%".
 */
public class ProgressTextFormatter {

    /** Appends value and suffix to builder (keeping what it holds) and shows the result in view. */
    public static void appendAndSetText(StringBuilder builder, int value, String suffix, TextView view) {
        builder.append(value);
        builder.append(suffix);
        view.setText(builder.toString());
    }
}
