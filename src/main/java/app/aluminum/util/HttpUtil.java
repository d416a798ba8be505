package app.aluminum.util;

import android.content.Context;

import app.storage.FileDownloader;

/** URL building for downloads from the shop's servers. */
public class HttpUtil {

    /**
     * Readies FileDownloader for context and appends host and path to builder (the caller then
     * appends the file name). Returns builder.
     */
    public static StringBuilder appendBaseUrl(Context context, StringBuilder builder, String host, String path) {
        FileDownloader.setContext(context);
        return builder.append(host).append(path);
    }

    /**
     * The page thumbnails' label strips: height plus a divisor-th of bitmap's height (divisor 8 ends
     * the light strip, 4 the darker band and the whole thumbnail).
     */
    public static int extendHeight(android.graphics.Bitmap bitmap, int divisor, int height) {
        return height + bitmap.getHeight() / divisor;
    }
}
