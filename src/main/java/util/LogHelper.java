package util;

import android.util.Log;

/** Logs a caught exception under a tag, after a message. */
public class LogHelper {
    public static void logError(String message, Exception e, String tag) {
        Log.e(tag, message + e);
    }
}
