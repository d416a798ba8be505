package text;

/** String.format(format, args) followed by suffix, e.g. ("%02d", {3}, sb, "A") gives "03A". */
public class NumberFormatter {

    public static String formatAppend(String format, Object[] args, StringBuilder builder, String suffix) {
        return builder.append(String.format(format, args)).append(suffix).toString();
    }

    /** value followed by suffix, e.g. (1500, "") gives "1500". */
    public static String format(int value, String suffix) {
        return value + suffix;
    }
}
