package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

import app.storage.FileDownloader;

/**
 * The app's own shared helpers, called under this name.
 */
public class e_2 {

    /** A builder holding first + second, after the downloader gets context. */
    public static StringBuilder e(Context context, String first, String second) {
        FileDownloader.setContext(context);
        return new StringBuilder().append(first).append(second);
    }

    /** Appends count to builder and shows the result in view. */
    public static void f(StringBuilder builder, int count, TextView view) {
        builder.append(count);
        view.setText(builder.toString());
    }
}
