/*
 * Handles the accept button on the notification banner. It stores pushNotificationFlag as true,
 * hides the banner and starts a background request that reports the new setting.
 */
package app.fcm;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import kotlinx.coroutines.BuildersKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlinx.coroutines.Dispatchers;

public final class AcceptNoticeClickListener implements View.OnClickListener {

    public final FcmMessageDialog dialog;

    public AcceptNoticeClickListener(FcmMessageDialog fcmMessageDialog) {
        this.dialog = fcmMessageDialog;
    }

    @Override
    public final void onClick(View view) {
        FcmMessageDialog fcmMessageDialog = this.dialog;
        Intrinsics.checkNotNullParameter(fcmMessageDialog, "this$0");
        SharedPreferences sharedPreferences = fcmMessageDialog.sharedPreferences;
        // sharedPreferences and notificationLayout are set in the dialog's onCreate; if either is
        // still null, the click throws UninitializedPropertyAccessException.
        if (sharedPreferences != null) {
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // coroutine launched below already reads the flag as true.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pushNotificationFlag", true);
            editor.apply();
            editor.clear();
            LinearLayout linearLayout = fcmMessageDialog.notificationLayout;
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
                // The request runs on the IO dispatcher in a new scope that is not tied to the
                // dialog, so dismissing the dialog does not cancel it.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new AlarmCheckCoroutine(fcmMessageDialog, null));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
    }
}
