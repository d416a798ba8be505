package app.aluminum.util;

import android.util.Log;

/** R8 outline: logs a caught exception under a tag. */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    /** Logs label followed by the exception, as an error under tag. */
    public static void logError(String label, Exception e, String tag) {
        Log.e(tag, label + e);
    }
}
