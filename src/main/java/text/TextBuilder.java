package text;

/** Starts a text to build. */
public class TextBuilder {

    /** A new builder holding text. */
    public static StringBuilder startingWith(String text) {
        return new StringBuilder(text);
    }
}
