package app.storage;

import java.io.File;

/**
 * Folder helper of the upload dialog: empties the product scratch folders before a cart item is
 * opened again.
 */
public class CoverUtils {

    /** Deletes everything inside dir (sub-folders too) and keeps dir itself. A missing dir is left alone. */
    public static void clearDirectory(String dir) {
        if (dir == null) {
            return;
        }
        File[] children = new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child.getPath());
            }
            child.delete();
        }
    }
}
