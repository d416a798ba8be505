package helper;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * Where a photo button design's theme file (its page XML, read by IxriTraLayout) is kept:
 * photoButtonDir + the file name of its address.
 */
public class ProductHelper {

    /** The local copy of the theme file at url. */
    public static String getLocalPath(String url) {
        return StoragePaths.photoButtonDir + FileDownloader.getFileName(url);
    }
}
