package text;

/** String.format(format, args) followed by suffix, e.g. ("%02d", {3}, sb, "A") gives "03A". */
public class NumberFormatter {

    public static String formatAppend(String format, Object[] args, StringBuilder builder, String suffix) {
        return builder.append(String.format(format, args)).append(suffix).toString();
    }
}
