package helper;

import java.util.ArrayList;

import app.aluminum.util.ImageHelper;

/** The DicaBook photo picker's name for ImageHelper.appendListSize (appends list size and label). */
public final class ListSizeText {

    private ListSizeText() {
    }

    public static void append(ArrayList<?> list, StringBuilder builder, String label) {
        ImageHelper.appendListSize(list, builder, label);
    }
}
