package formatter;

import android.widget.TextView;

import app.aluminum.util.CountTextFormatter;

/** The DicaBook photo picker's name for CountTextFormatter.appendAndSetText (album photo counts). */
public final class CountFormatter {

    private CountFormatter() {
    }

    public static void setCount(StringBuilder builder, int count, String suffix, TextView view) {
        CountTextFormatter.appendAndSetText(builder, count, suffix, view);
    }
}
