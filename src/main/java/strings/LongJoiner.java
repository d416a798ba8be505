package strings;

/** String building step of the mug editor's cart query: text followed by a number. */
public class LongJoiner {

    /** text followed by value, e.g. "cartidx =" and 12 give "cartidx =12". */
    public static String join(String text, long value) {
        return text + value;
    }
}
