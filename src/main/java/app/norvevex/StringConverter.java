package app.norvevex;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Type;

public final class StringConverter {

    public static String putStringAndReadString(ContentValues target, String key, String value,
                                                Cursor cursor, String columnName) {
        target.put(key, value);
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static String concatWithType(String prefix, Type type) {
        // Uses the type's toString, e.g. "x" with String.class gives "xclass java.lang.String".
        return prefix + type;
    }
}
