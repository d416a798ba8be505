package helper;

import android.widget.TextView;

import java.util.Vector;

import app.aluminum.util.ViewTextUtil;

/** The DicaBook photo picker's name for ViewTextUtil.appendSizeAndSet (vector size + suffix into a TextView). */
public final class VectorCountText {

    private VectorCountText() {
    }

    public static void setText(Vector<?> vector, StringBuilder builder, String suffix, TextView view) {
        ViewTextUtil.appendSizeAndSet(vector, builder, suffix, view);
    }
}
