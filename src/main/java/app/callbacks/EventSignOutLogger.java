/*
 * One-argument function callback that ignores its argument, logs a sign-out success debug line
 * under the event activity's logTag, and returns null.
 */
package app.callbacks;

import android.util.Log;

import fenralix.app.EventActivity;

public final class EventSignOutLogger implements kotlin.jvm.functions.Function1 {
    public final EventActivity.LogoutHandler owner;

    public EventSignOutLogger(final EventActivity.LogoutHandler owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object o) {
        Log.d(owner.eventActivity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
