package aluminum;

/** The project's own string helper: builder's text followed by name, prefix, a number and suffix. */
public class NameFormatter {

    /** e.g. (dir + "X_insta_cover_", "T", "00", 2, ".xml") -> dir + "X_insta_cover_T002.xml". */
    public static String format(StringBuilder builder, String name, String prefix, int number, String suffix) {
        return builder.append(name).append(prefix).append(number).append(suffix).toString();
    }
}
