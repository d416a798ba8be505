package util;

/** Appends the rest of a text to a started one and gives the whole text. */
public class BuilderHelper {
    public static String appendAll(StringBuilder start, String a, String b, String c) {
        return start.append(a).append(b).append(c).toString();
    }
}
