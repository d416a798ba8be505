/*
 * Static helpers for view text: the length of an EditText's content, string joining, setting text
 * while creating a DecimalFormat, and appending to a builder before logging or display.
 */
package app.aluminum.util;

import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.Vector;

public final class ViewTextUtil {
    public static int getTextLength(EditText editText) {
        // Counts the UTF-16 chars of the current text, not code points.
        return editText.getText().toString().length();
    }

    public static String concat(String prefix, Fragment value, String suffix) {
        // The fragment is inserted through its toString, and null gives "null".
        return prefix + value + suffix;
    }

    public static DecimalFormat setTextAndCreateFormat(TextView textView, String text, String pattern) {
        textView.setText(text);
        return new DecimalFormat(pattern);
    }

    public static void appendAndLogError(StringBuilder builder, String message, String tag, Exception exception) {
        builder.append(message);
        Log.e(tag, builder.toString());
        // The builder's text is logged first, and then the stack trace is printed.
        exception.printStackTrace();
    }

    public static void appendSizeAndSet(Vector vector, StringBuilder builder, String suffix, TextView textView) {
        // The count is the vector's size at call time, and the builder keeps the appended text
        // after the call.
        builder.append(vector.size());
        builder.append(suffix);
        textView.setText(builder.toString());
    }
}
