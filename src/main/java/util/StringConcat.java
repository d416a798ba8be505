/*
 * Plain concatenation in argument order; a null argument becomes "null".
 */
package util;

/** Joins four texts. */
public class StringConcat {
    public static String join(String a, String b, String c, String d) {
        return a + b + c + d;
    }
}
