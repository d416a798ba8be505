// Stand-in for the Adbrix analytics SDK's log helper io.adbrix.sdk.component.AbxLog (SDK not served by
// a registry). Writes to android.util.Log.
package io.adbrix.sdk.component;

import android.util.Log;

public final class AbxLog {

    public static void d(String message, boolean toLogcat) {
        if (toLogcat) {
            Log.d("AbxLog", message);
        }
    }

    public static void e(Exception e, boolean toLogcat) {
        if (toLogcat) {
            Log.e("AbxLog", String.valueOf(e), e);
        }
    }
}
