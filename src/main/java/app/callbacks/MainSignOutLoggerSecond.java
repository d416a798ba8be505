/*
 * One-argument callback on the main home activity that discards its input, logs a sign-out success
 * debug message with the activity's logTag, then returns null.
 */
package app.callbacks;

import android.util.Log;

import fenralix.app.MainHomeActivity;

public final class MainSignOutLoggerSecond implements kotlin.jvm.functions.Function1 {
    public final MainHomeActivity mainActivity;

    public MainSignOutLoggerSecond(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        Log.d(mainActivity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
