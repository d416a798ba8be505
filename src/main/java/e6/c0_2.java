package e6;

import android.content.SharedPreferences;

/**
 * The app's own shared helper, called under this name.
 */
public class c0_2 {

    /** Puts both strings and commits the editor. */
    public static void c(SharedPreferences.Editor editor, String key1, String value1, String key2, String value2) {
        editor.putString(key1, value1);
        editor.putString(key2, value2);
        editor.commit();
    }
}
