package query;

import android.content.ContentValues;

/** Puts one text column and starts the where clause that follows it. */
public class TipLoadTaskToken {
    public static StringBuilder putWithWhere(ContentValues values, String key, String value, String where) {
        values.put(key, value);
        return new StringBuilder(where);
    }
}
