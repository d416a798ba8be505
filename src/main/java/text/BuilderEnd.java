package text;

/** Ends a built text with a number and a suffix: ("4x6 ", 3, "장") gives "4x6 3장". */
public class BuilderEnd {

    public static String finish(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }
}
