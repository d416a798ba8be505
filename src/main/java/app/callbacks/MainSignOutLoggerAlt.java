/*
 * Function callback bound to the main activity; whatever argument it gets, it writes one sign-out
 * success debug line under logTag and returns null.
 */
package app.callbacks;

import android.util.Log;

import fenralix.app.MainHomeActivity;

public final class MainSignOutLoggerAlt implements kotlin.jvm.functions.Function1 {
    public final MainHomeActivity mainActivity;

    public MainSignOutLoggerAlt(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        Log.d(mainActivity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
