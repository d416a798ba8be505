package af;

/**
 * The app's own shared helper, called under this name.
 */
public class o_2 {

    /** A builder holding the five texts in order. */
    public static StringBuilder c(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
}
