package storage;

import android.content.Context;
import android.graphics.Bitmap;

import app.storage.FileDownloader;

/** Pictures of the partition print screen: their downloads, local names, decoding and sizes. */
public class ImageDownloader {

    public static int dpToPx(Context context, float dp) {
        return FileDownloader.dpToPx(context, dp);
    }

    /** The local name of a file downloaded from url: its file name. */
    public static String localPath(String url) {
        return FileDownloader.getFileName(url);
    }

    /** The picture at path, its longer side at most maxSize; null when it cannot be read. */
    public static Bitmap loadBitmap(String path, int maxSize) {
        return FileDownloader.decodeBitmap(path, maxSize);
    }

    public static void downloadFile(String url, String path) {
        FileDownloader.download(url, path);
    }
}
