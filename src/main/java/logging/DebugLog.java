package logging;

import android.util.Log;

/**
 * Debug log lines of the upload: a label and the value it describes, under the caller's tag.
 */
public final class DebugLog {
    public static void i(String label, String value, String tag) {
        Log.i(tag, label + value);
    }
}
