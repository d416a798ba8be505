// Stand-in for Google Play services' com.google.android.gms.common.internal.Preconditions (not
// served by Maven Central): checkNotEmpty(s) checks that a string is not empty,
// checkArgument(ok, message) an argument.
package com.google.android.gms.common.internal;

public final class Preconditions {
    public static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    public static void checkArgument(boolean ok, Object message) {
        if (!ok) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
