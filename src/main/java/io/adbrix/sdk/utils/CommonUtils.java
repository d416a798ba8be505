package io.adbrix.sdk.utils;

/**
 * Helpers of the history store.
 */
public class CommonUtils {

    /**
     * SQLite hands a NULL column back as null, and a value stored from a null object as the text
     * "null": both come back as null, any other text unchanged.
     */
    public static String convertNullStringToNull(String value) {
        if (value == null || value.equals("null")) {
            return null;
        }
        return value;
    }
}
