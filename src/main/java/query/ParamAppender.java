/*
 * Joins url and param as given, adding no separator or encoding.
 */
package query;

public class ParamAppender {
    public static String append(String url, String param) {
        return url + param;
    }
}
