/*
 * A retrofit `Converter` that turns a `Date` into its epoch time in whole seconds, as a string. It
 * comes with static helpers that map codes to request method names and append values to a
 * `StringBuilder`.
 */
package app.norvevex;

import android.content.ContentValues;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.text.DecimalFormat;
import java.util.Date;

public final class FormatConverter implements retrofit2.Converter {

    public final static FormatConverter instance = new FormatConverter();

    @Override
    public Object convert(Object obj) {
        // Anything other than a `Date` throws `ClassCastException`; null then fails the check
        // below.
        Date date = (Date) obj;
        Intrinsics.checkNotNull(date, "value");
        // Integer division drops the milliseconds: 1500 ms gives "1".
        return String.valueOf((date.getTime()) / 1000);
    }

    public static String methodName(int code) {
        // Only codes 1 to 3 map to a result; `throw null` makes any other code raise
        // `NullPointerException`.
        switch (code) {
            case 1:
                return "GET";
            case 2:
                return "POST";
            case 3:
                return "";
            default:
                throw null;
        }
    }

    public static String appendPreference(SharedPreferences prefs, String key,
                                          String defaultValue, StringBuilder builder) {
        builder.append(prefs.getString(key, defaultValue));
        // Returns the builder's whole content, including anything appended before this call.
        return builder.toString();
    }

    public static String formatAndAppend(DecimalFormat format, double value,
                                         StringBuilder builder, String suffix) {
        builder.append(format.format(value));
        builder.append(suffix);
        return builder.toString();
    }

    public static void putIntAndString(int value, ContentValues target, String key,
                                       String otherKey, String content) {
        target.put(key, value);
        target.put(otherKey, content);
    }
}
