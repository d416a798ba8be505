package fenralix.app.photopack;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

/**
 * After "saved to the cart": the cart is opened in place of the photo pack setting screen,
 * without a transition.
 */
public class CartSaveDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoPackPhotoSettingActivity.CartSaveTask task;

    public CartSaveDismissListener(PhotoPackPhotoSettingActivity.CartSaveTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PhotoPackPhotoSettingActivity activity = task.activity();
        activity.startActivity(new Intent(activity, CartActivity.class));
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
