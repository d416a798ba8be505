package androidx.appcompat.widget;

import android.widget.TextView;

/**
 * The app's own shared helpers, called under this name.
 */
public class a_2 {

    /**
     * (value - base) / divisor + plus: the airo book's page lists, e.g. 22 pages (ten page groups,
     * two pages each, plus 2), 2, 2, 3 give 13 (cover, prolog, ten groups, epilog); with 2 the
     * epilog's index, 12.
     */
    public static int a(int value, int divisor, int base, int plus) {
        return (value - base) / divisor + plus;
    }

    /**
     * Shows builder + the formatted value + unit in view, and returns a new builder holding
     * prefix for the text that follows.
     */
    public static StringBuilder b(String format, Object[] args, StringBuilder builder, String unit, TextView view, String prefix) {
        builder.append(String.format(format, args));
        builder.append(unit);
        view.setText(builder.toString());
        return new StringBuilder(prefix);
    }

    /** Whether the character of text at index is text. */
    public static boolean d(CharSequence source, int index, String text) {
        return String.valueOf(source.charAt(index)).equals(text);
    }
}
