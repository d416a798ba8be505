// Stand-in for Google Play services' Preconditions, known in the decompiled code only as p8.p (not
// served by Maven Central): e(s) checks that a string is not empty, b(ok, message) an argument.
package p8;

public final class p {
    public static String e(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    public static void b(boolean ok, Object message) {
        if (!ok) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
