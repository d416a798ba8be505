package util;

/** Joins two texts. */
public class Strings {

    public static String concat(String first, String second) {
        return first + second;
    }
}
