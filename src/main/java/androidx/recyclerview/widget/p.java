package androidx.recyclerview.widget;

/**
 * The app's own shared helper, called under this name.
 */
public class p {

    /** text followed by value, e.g. "cartidx =" and 12 give "cartidx =12". */
    public static String b(String text, long value) {
        return text + value;
    }
}
