package store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Inserts a row and starts the where clause that follows it. */
public class InsertHelper {
    public static StringBuilder insertAndWhere(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, String where) {
        db.insert(table, nullColumnHack, values);
        return new StringBuilder(where);
    }
}
