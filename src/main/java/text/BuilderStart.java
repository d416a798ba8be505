package text;

/** Starts a text to build from two parts. */
public class BuilderStart {

    public static StringBuilder create(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
