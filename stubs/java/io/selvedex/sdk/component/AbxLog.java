// Stand-in for the analytics SDK's log helper io.selvedex.sdk.component.AbxLog (SDK not served by
// a registry). Writes to android.util.Log.
package io.selvedex.sdk.component;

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
