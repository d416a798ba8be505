package app.upload;

import android.content.Context;

import app.storage.FileDownloader;

/** Starts the upload's request URLs. */
public class UploadUrl {

    /** A builder holding first + second, after the downloader gets context. */
    public static StringBuilder begin(Context context, String first, String second) {
        FileDownloader.setContext(context);
        return new StringBuilder().append(first).append(second);
    }
}
