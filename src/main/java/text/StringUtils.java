package text;

/** String building step of the design updater: two strings joined. */
public class StringUtils {
    public static String concat(String first, String second) {
        return first + second;
    }
}
