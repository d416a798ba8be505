package af;

/**
 * The project's own string helper, known in the decompiled code only as af.o_2: c starts a
 * builder with five pieces in order.
 */
public final class o_2 {
    public static StringBuilder c(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
}
