/*
 * Hides the notification banner when the reject button is tapped. It does not write
 * pushNotificationFlag, so the banner shows again the next time onCreate runs or a settings-change
 * broadcast arrives while the flag is still unset.
 */
package app.fcm;

import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

public final class RejectNoticeClickListener implements View.OnClickListener {

    public final FcmMessageDialog dialog;

    public RejectNoticeClickListener(FcmMessageDialog fcmMessageDialog) {
        this.dialog = fcmMessageDialog;
    }

    @Override
    public final void onClick(View view) {
        FcmMessageDialog fcmMessageDialog = this.dialog;
        Intrinsics.checkNotNullParameter(fcmMessageDialog, "this$0");
        LinearLayout linearLayout = fcmMessageDialog.notificationLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("notificationLayout");
            throw null;
        }
    }
}
