package strings;

/** String building step of the page XML writer: builder + number + suffix. */
public class IntJoiner {
    public static String join(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
