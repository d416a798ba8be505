package util;

import android.content.Context;

/** Small checks and conversions of the photo button screens. */
public class Utils {

    /** A text that holds something: not null and not empty. */
    public static boolean isValid(String text) {
        return text != null && text.length() > 0;
    }

    /** Density-independent pixels to pixels on this device. */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
