/*
 * Static helpers that insert a row and return a timestamp, or append values to a `StringBuilder`
 * and return the builder's full text.
 */
package app.norvevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.book.model.CartItem2;

import java.util.Date;

public final class SqlHelper {

    public static long insertWithTimestamp(SQLiteDatabase db, String table,
                                           String nullHack, ContentValues values) {
        db.insert(table, nullHack, values);
        // The insert's own result is discarded; the returned value is the current time in
        // milliseconds, taken after the insert.
        return new Date().getTime();
    }

    public static String appendRecordInfo(CartItem2 item, Context context, StringBuilder builder) {
        builder.append(item.getBookType(context));
        return builder.toString();
    }

    public static String appendObjectAndSuffix(StringBuilder builder, Object value, String suffix) {
        // `append(Object)` uses `String.valueOf`, so a null value appends "null".
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
