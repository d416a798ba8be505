/*
 * Pairs a cursor mapper that reads one long from a query result with small static helpers for
 * arithmetic, ContentValues puts, string building, error logging, a compare-and-swap retry loop
 * and JSON token names.
 */
package app.aluminum.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import sun.misc.Unsafe;

import datastore.DatabaseHolder;
import enums.ArrayFactory;
import persistence.CursorStore;

public final class CursorLongMapper implements CursorStore.CursorMapper {
    /**
     * The class has no instance fields, so this one shared object can serve every caller.
     */
    public static final CursorLongMapper INSTANCE = new CursorLongMapper();

    @Override
    public final Object apply(Object obj) {
        // Advances the cursor one row and returns column 0 of that row as a Long, or null when no
        // row is left. A second call reads the following row.
        Cursor it = (Cursor) obj;
        DatabaseHolder database = CursorStore.defaultHolder;
        if (it.moveToNext()) {
            return Long.valueOf(it.getLong(0));
        }
        return null;
    }

    public static int[] tokenValues() {
        return ArrayFactory.createValues(10);
    }

    public static float scaleRatio(float value, float divisor, float factor, float secondDivisor) {
        // Evaluated left to right as ((value / divisor) * factor) / secondDivisor, so 10, 2, 3 and
        // 5 give 3.
        return value / divisor * factor / secondDivisor;
    }

    public static Object putIntAndGet(int value, ContentValues contentValues, String key, ArrayList list, int index) {
        // The put happens before list.get, so an index out of range still leaves the value in
        // contentValues.
        contentValues.put(key, Integer.valueOf(value));
        return list.get(index);
    }

    public static String appendParts(StringBuilder builder, String first, String second, int number, String last) {
        // Appends first, second, number and last in that order to the caller's builder. The
        // returned text includes anything the builder already held.
        builder.append(first);
        builder.append(second);
        builder.append(number);
        builder.append(last);
        return builder.toString();
    }

    public static void logError(String message, Exception exception, String tag) {
        // The exception enters the message through its toString, so no stack trace is logged.
        Log.e(tag, message + exception);
    }

    // Retries the swap as long as the field still holds the expected value.
    public static boolean compareAndSwap(Unsafe unsafe, Object target, long offset, Object expected, Object update) {
        // Returns false only once getObject shows the field holding something other than expected.
        do {
            if (unsafe.compareAndSwapObject(target, offset, expected, update)) {
                return true;
            }
        } while (unsafe.getObject(target, offset) == expected);
        return false;
    }

    public static String tokenName(int token) {
        // Codes 1 to 10 map to token names in order. Any other value, such as 0 or 11, returns the
        // text "null", not a null reference.
        if (token == 1) {
            return "BEGIN_ARRAY";
        }
        if (token == 2) {
            return "END_ARRAY";
        }
        if (token == 3) {
            return "BEGIN_OBJECT";
        }
        if (token == 4) {
            return "END_OBJECT";
        }
        if (token == 5) {
            return "NAME";
        }
        if (token == 6) {
            return "STRING";
        }
        if (token == 7) {
            return "NUMBER";
        }
        if (token == 8) {
            return "BOOLEAN";
        }
        if (token == 9) {
            return "NULL";
        }
        if (token == 10) {
            return "END_DOCUMENT";
        }
        return "null";
    }
}
