package fenralix.app.photopack;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

/**
 * After the notice that a photo of the photo pack opened from the cart was deleted or moved: the
 * cart is opened in place of this screen, without a transition, so the pack can be deleted there.
 */
public class PhotoPackDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoPackPhotoSettingActivity.PhotoPreloadTask task;

    public PhotoPackDismissListener(PhotoPackPhotoSettingActivity.PhotoPreloadTask task) {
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
