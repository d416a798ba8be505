package helper;

import android.widget.TextView;

import app.aluminum.util.CountTextFormatter;

/** The DicaBook photo picker's name for CountTextFormatter.appendAndSetText (the same helper). */
public final class CountText {

    private CountText() {
    }

    public static void setText(StringBuilder builder, int count, String suffix, TextView view) {
        CountTextFormatter.appendAndSetText(builder, count, suffix, view);
    }
}
