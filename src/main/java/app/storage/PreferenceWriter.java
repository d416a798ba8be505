package app.storage;

import android.content.SharedPreferences;

/**
 * The project's own preference helper: putTwoAndCommit puts two strings into an editor and
 * commits it.
 */
public final class PreferenceWriter {
    public static void putTwoAndCommit(SharedPreferences.Editor editor, String key1, String value1, String key2, String value2) {
        editor.putString(key1, value1);
        editor.putString(key2, value2);
        editor.commit();
    }
}
