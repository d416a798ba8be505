package app.aluminum.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.storage.FileDownloader;

import java.util.Collection;

/**
 * Helpers of the photo pickers' album grids and selected-photo strips.
 */
public class ThumbnailLoader {

    /** Tags view with tag (an album or row key) and returns parent's child with id. */
    public static View tagAndFind(Object tag, View view, View parent, int id) {
        view.setTag(tag);
        return parent.findViewById(id);
    }

    /** Makes the strip list exactly wide enough for one itemSize cell per selected photo. */
    public static void fitListWidth(Collection<?> selected, int itemSize, View list) {
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        lp.width = selected.size() * itemSize;
        list.setLayoutParams(lp);
    }

    /** host + path + fileName, appended to builder, after the downloader gets context. */
    public static String resolveUrl(Context context, StringBuilder builder, String host, String path, String fileName) {
        FileDownloader.setContext(context);
        return builder.append(host).append(path).append(fileName).toString();
    }
}
