/*
 * Small static helpers: a float difference, string joining, an iterator over one coroutine
 * dispatcher factory, and appending a builder's text to a list.
 */
package app.aluminum.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;

public final class CoreMathUtil {
    public static float remainingSpace(float a, float b, float c, float d) {
        // With a 2, b 3, c 1 and d 10 the result is 10 - (5 - 1) = 6.
        return d - ((a + b) - c);
    }

    public static String concatIndex(String text, int index) {
        return text + index;
    }

    public static Iterator loadDispatcherFactories() {
        try {
            // The iterator covers one AndroidDispatcherFactory. Any Throwable while building it is
            // rethrown as ServiceConfigurationError, the error type ServiceLoader reports.
            return Arrays.asList(new kotlinx.coroutines.internal.MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable error) {
            throw new ServiceConfigurationError(error.getMessage(), error);
        }
    }

    public static void appendAndAdd(StringBuilder builder, String text, ArrayList list) {
        builder.append(text);
        // The list gets the builder's whole text, including anything it held before.
        list.add(builder.toString());
    }
}
