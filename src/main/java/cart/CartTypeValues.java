package cart;

import android.content.ContentValues;

/** Puts a new cart row's copy count and product type. */
public class CartTypeValues {
    public static void put(int count, ContentValues values, String countKey, int type, String typeKey) {
        values.put(countKey, count);
        values.put(typeKey, type);
    }
}
