/*
 * A retrofit `Converter` that serialises any non-null value through `ValueSerializer`. It also has
 * helpers that write a string to `ContentValues` and read one from a cursor, or join a prefix with
 * a type.
 */
package app.norvevex;

import android.content.ContentValues;
import android.database.Cursor;

import kotlin.jvm.internal.Intrinsics;
import app.serial.ValueSerializer;

import java.lang.reflect.Type;

public final class StringConverter implements retrofit2.Converter {

    public final static StringConverter instance = new StringConverter();

    @Override
    public Object convert(Object value) {
        // Null fails here before serialisation starts.
        Intrinsics.checkNotNull(value, "value");
        return ValueSerializer.instance.serialize(value);
    }

    public static String putStringAndReadString(ContentValues target, String key, String value,
                                                Cursor cursor, String columnName) {
        target.put(key, value);
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static String concatWithType(String prefix, Type type) {
        // Concatenation uses the type's `toString`: "T: " plus `String.class` gives "T: class
        // java.lang.String".
        return prefix + type;
    }
}
