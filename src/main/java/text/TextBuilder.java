package text;

/** Starts a text to build. */
public class TextBuilder {

    /** A new builder holding text. */
    public static StringBuilder startingWith(String text) {
        return new StringBuilder(text);
    }

    /** A builder holding the three texts in order. */
    public static StringBuilder joining(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /** A builder holding prefix, number and suffix, e.g. "instabook_paper_86_shadow_app". */
    public static StringBuilder withNumber(String prefix, int number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }
}
