package app.aluminum.util;

/** R8 string outline: two pieces joined. */
public final class StringHelper {

    private StringHelper() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
