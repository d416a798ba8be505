/*
 * Static helpers that each pair a side effect (a ContentValues put or an error log line) or a
 * pixel conversion with a returned value.
 */
package app.aluminum.util;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;

import app.storage.ImageUtils;
import fenralix.app.CouponApplyActivity;

public final class AluminumMathHelper {
    public static int computeRemainder(CouponApplyActivity activity, int divisorValue, int dividend, int target) {
        // Uses integer division. If dpToPx returns 30, a dividend of 100 gives 3 and a target of
        // 10 gives 7. A zero result from dpToPx throws ArithmeticException.
        return target - (dividend / ImageUtils.dpToPx(activity, divisorValue));
    }

    public static Object putLongAndGet(long value, ContentValues contentValues, String key, ArrayList list, int index) {
        // The value is stored before list.get runs, so an index out of range still leaves it in
        // contentValues.
        contentValues.put(key, Long.valueOf(value));
        return list.get(index);
    }

    public static StringBuilder appendFloatAndLog(StringBuilder builder, float value, String tag, String prefix) {
        builder.append(value);
        // The passed builder keeps the appended value and is logged at error level. The returned
        // builder is new and holds only prefix.
        Log.e(tag, builder.toString());
        return new StringBuilder().append(prefix);
    }
}
