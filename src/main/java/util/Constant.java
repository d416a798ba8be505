package util;

import android.content.Context;

import app.storage.FileDownloader;

/** Writes of the app's preferences ("fenralix_photo", the file FileDownloader reads them from). */
public class Constant {

    public static void putValue(Context context, String key, int value) {
        FileDownloader.putInt(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        FileDownloader.prefs(context).edit().putBoolean(key, value).commit();
    }
}
