package util;

import android.content.Context;

/**
 * The storage helper each photo screen creates for itself in onCreate; it keeps the screen's
 * context.
 */
public class StorageHelper {

    public StorageHelper(Context context) {
    }
}
