/*
 * Concatenates url, name and value in order, with no separators added.
 */
package query;

public class ParamJoiner {
    public static String join(String url, String name, String value) {
        return url + name + value;
    }
}
