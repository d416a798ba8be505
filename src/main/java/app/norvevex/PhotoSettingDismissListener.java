/*
 * When the dialog it is attached to is dismissed, opens `CartActivity` from the stored
 * `PhotoSettingActivity`, finishes that activity, and turns off the switch animation.
 */
package app.norvevex;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.wallet.PhotoSettingActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoSettingActivity activity;

    public PhotoSettingDismissListener(PhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // Zero for both the enter and exit animation ids means no transition animation is played.
        activity.overridePendingTransition(0, 0);
    }
}
