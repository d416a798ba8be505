package aluminum;

/** The project's own string helper: a path or address made of builder's text and four pieces. */
public class DownloadHelper {

    /** e.g. (base, "group", "/background/", "a", ".png") -> base + "group/background/a.png". */
    public static String buildPath(StringBuilder builder, String a, String b, String c, String d) {
        return builder.append(a).append(b).append(c).append(d).toString();
    }
}
