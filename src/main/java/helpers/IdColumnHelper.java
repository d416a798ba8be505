package helpers;

import android.content.ContentValues;

import java.util.ArrayList;

/** Puts one column of a photo row and hands back the list's item at index. */
public class IdColumnHelper {
    public static Object putAndGet(long value, ContentValues values, String key, ArrayList<?> list, int index) {
        values.put(key, value);
        return list.get(index);
    }
}
