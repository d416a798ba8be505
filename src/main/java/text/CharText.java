package text;

/** Compares a single character of a text. */
public class CharText {

    /** Whether the character of source at index is text. */
    public static boolean isAt(CharSequence source, int index, String text) {
        return String.valueOf(source.charAt(index)).equals(text);
    }
}
