package androidx.activity.result;

/**
 * The app's own shared helper, called under this name.
 */
public class d_2 {

    /** A builder holding the three texts in order. */
    public static StringBuilder a(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }
}
