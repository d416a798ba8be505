/*
 * Puts an Integer into `target`, then reads an int from the cursor's current row at the named
 * column, and returns that int.
 */
package app.norvevex;

import android.content.ContentValues;
import android.database.Cursor;

public final class ColumnIntHelper {

    public static Integer putIntAndReadInt(ContentValues target, String key, Integer value,
                                           Cursor cursor, String columnName) {
        target.put(key, value);
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }
}
