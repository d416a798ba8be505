package e6;

import android.content.SharedPreferences;

/**
 * The project's own preference helper, known in the decompiled code only as e6.c0_2: c puts two
 * strings into an editor and commits it.
 */
public final class c0_2 {
    public static void c(SharedPreferences.Editor editor, String key1, String value1, String key2, String value2) {
        editor.putString(key1, value1);
        editor.putString(key2, value2);
        editor.commit();
    }
}
