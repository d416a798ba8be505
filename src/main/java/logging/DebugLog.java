package logging;

import android.util.Log;

/**
 * Debug log lines of the upload: a label and the value it describes, under the caller's tag.
 */
public final class DebugLog {
    public static void i(String label, String value, String tag) {
        Log.i(tag, label + value);
    }

    /** A bundle of two text entries (analytics event parameters). */
    public static android.os.Bundle bundleOf(String key1, String value1, String key2, String value2) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
        return bundle;
    }
}
