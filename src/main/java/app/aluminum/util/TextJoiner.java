package app.aluminum.util;

/** R8 string outline: finishes a text from a start and three more pieces. */
public final class TextJoiner {
    public static String append(StringBuilder start, String a, String b, String c) {
        return start.append(a).append(b).append(c).toString();
    }

    public static String join(String start, String a, String b, String c) {
        return start + a + b + c;
    }
}
