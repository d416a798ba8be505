package cart;

import android.content.ContentValues;

/** Puts a cart row's upload status and basket number. */
public class CartStatusValues {
    public static void put(int status, ContentValues values, String statusKey, String basketKey, String basketNo) {
        values.put(statusKey, status);
        values.put(basketKey, basketNo);
    }
}
