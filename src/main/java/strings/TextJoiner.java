package strings;

/** String building step of the progress texts: a builder holding text followed by separator. */
public class TextJoiner {
    public static StringBuilder joinWith(String text, String separator) {
        return new StringBuilder().append(text).append(separator);
    }
}
