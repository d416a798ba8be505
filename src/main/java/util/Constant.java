package util;

import android.content.Context;

import app.storage.FileDownloader;

/** Writes of the app's preferences ("fenralix_photo", the file FileDownloader reads them from). */
public class Constant {

    public static void putValue(Context context, String key, int value) {
        FileDownloader.putInt(context, key, value);
    }

    /** Kept as text ("true"/"false"), as its readers take it (FileDownloader.getPreference). */
    public static void putBoolean(Context context, String key, boolean value) {
        FileDownloader.savePreference(context, key, String.valueOf(value));
    }
}
