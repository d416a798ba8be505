/*
 * Appends the three strings to builder and returns all of its contents.
 */
package common;

public class StringAppender {
    public static String join(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }
}
