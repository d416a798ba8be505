package helper;

import android.view.View;

import java.util.Collection;

import app.aluminum.util.ThumbnailLoader;

/** The DicaBook photo picker's names for ThumbnailLoader.fitListWidth / tagAndFind (the same helpers). */
public final class ViewHelper {

    private ViewHelper() {
    }

    public static void fitListWidth(Collection<?> selected, int itemSize, View list) {
        ThumbnailLoader.fitListWidth(selected, itemSize, list);
    }

    public static View tagAndFind(Object tag, View view, View parent, int id) {
        return ThumbnailLoader.tagAndFind(tag, view, parent, id);
    }
}
