package helper;

import java.util.List;

import app.aluminum.util.ItemGrouper;

/** The DicaBook photo picker's name for ItemGrouper.addLastIndex (index of the last row minus offset). */
public final class IndexAppender {

    private IndexAppender() {
    }

    public static void addLastIndex(List<?> items, int offset, List<Integer> indices) {
        ItemGrouper.addLastIndex(items, offset, indices);
    }
}
