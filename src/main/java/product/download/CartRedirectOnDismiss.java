/*
 * When its dialog is dismissed, opens the cart screen and finishes the photo-setting activity.
 */
package product.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;

public class CartRedirectOnDismiss
	implements DialogInterface.OnDismissListener {

	public final MetalFramePhotoSettingActivity activity;

	public CartRedirectOnDismiss(
		MetalFramePhotoSettingActivity activity
	) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent(activity, CartActivity.class);
		activity.startActivity(intent);
		activity.finish();
		// Passing 0, 0 right after finish turns off the enter and exit animations for this switch.
		activity.overridePendingTransition(0, 0);
	}
}
