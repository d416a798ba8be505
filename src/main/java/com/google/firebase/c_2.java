package com.google.firebase;

import java.text.DecimalFormat;

/**
 * The app's own shared helper, called under this name.
 */
public class c_2 {

    /** builder + value in format + unit, e.g. "#,##0", 12500 and "원" give "12,500원". */
    public static String a(DecimalFormat format, double value, StringBuilder builder, String unit) {
        return builder.append(format.format(value)).append(unit).toString();
    }
}
