package strings;

/** String building step of the page XML writer: a builder holding text followed by prefix. */
public class PrefixJoiner {
    public static StringBuilder join(String text, String prefix) {
        return new StringBuilder().append(text).append(prefix);
    }
}
