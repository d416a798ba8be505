package app.storage;

import android.content.Context;

/** The DicaBook design update screen's name for FileDownloader.setContext (the same call). */
public final class ContextHelper {

    private ContextHelper() {
    }

    public static void prepare(Context context) {
        FileDownloader.setContext(context);
    }
}
