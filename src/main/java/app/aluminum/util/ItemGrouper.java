package app.aluminum.util;

import android.content.Context;

import app.storage.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the photo pickers' date groups and of the product list loaders.
 */
public class ItemGrouper {

    /** Adds to indices the position of items' last entry less offset (items.size() - offset). */
    public static void addLastIndex(List<?> items, int offset, List<Integer> indices) {
        indices.add(items.size() - offset);
    }

    /** A new empty list, after the downloader gets context. */
    public static <T> ArrayList<T> createList(Context context) {
        FileDownloader.setContext(context);
        return new ArrayList<>();
    }

    /** dir + name + extension, appended to builder. */
    public static String buildPath(StringBuilder builder, String dir, String name, String extension) {
        return builder.append(dir).append(name).append(extension).toString();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
