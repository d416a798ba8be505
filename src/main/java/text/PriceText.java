package text;

import java.text.DecimalFormat;

/** Writes a price with its unit. */
public class PriceText {

    /** builder + value in format + unit, e.g. "#,##0", 12500 and "원" give "12,500원". */
    public static String format(DecimalFormat format, double value, StringBuilder builder, String unit) {
        return builder.append(format.format(value)).append(unit).toString();
    }
}
