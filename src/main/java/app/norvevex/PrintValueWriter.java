/*
 * A Firebase `ComponentRegistrarProcessor` that returns each registrar's components unchanged. It
 * also holds static helpers that write values into `ContentValues` or read an int from a cursor
 * column.
 */
package app.norvevex;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.List;

public final class PrintValueWriter implements ComponentRegistrarProcessor {

    public final static PrintValueWriter instance = new PrintValueWriter();

    public static Integer putStringAndReadInt(ContentValues target, String key, String value,
                                              Cursor cursor, String columnName) {
        target.put(key, value);
        // Reads the cursor's current row, so the cursor must already be on a valid row.
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static void putIntPair(int firstValue, ContentValues target, String firstKey,
                                  int secondValue, String secondKey) {
        target.put(firstKey, firstValue);
        // If both keys are equal, the second value replaces the first.
        target.put(secondKey, secondValue);
    }

    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        return componentRegistrar.getComponents();
    }
}
