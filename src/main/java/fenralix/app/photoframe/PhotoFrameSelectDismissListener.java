/*
 * Routes the user after a dialog on the frame selection screen closes, reading the choice from the
 * dialog's result field. Result 0 opens the cart, and result 2 opens PhotoFrameMainActivity; both
 * finish the selecting activity without a transition animation. Result 1 clears cartId and opens
 * PhotoFrameMainActivity in photo-change mode for a result, leaving the selecting activity open;
 * any other value does nothing.
 */
package fenralix.app.photoframe;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.CartItem2;

import app.upload.DialogResult;

import fenralix.app.CartActivity;

public class PhotoFrameSelectDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoFrameSelectActivity.CartSaver owner;
	
	public PhotoFrameSelectDismissListener(PhotoFrameSelectActivity.CartSaver cartSaver) {
		owner = cartSaver;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dialog must be a DialogResult, or this cast throws.
		switch (((DialogResult) dialog).result) {
		case 0:
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			// Called right after finish, so the screen swaps without an animation.
			owner.activity.overridePendingTransition(0, 0);
			break;
		case 1:
			// Resets cartId to 0 before the photo change starts.
			owner.activity.cartId = 0;
			
			Intent photoActivityIntent = new Intent(owner.activity, PhotoFrameMainActivity.class);	
			photoActivityIntent.putExtra("ChangePhoto",	true);
			CartItem2 item = PhotoFrameSelectActivity.cartItem;
			// The answer comes back to the selecting activity under request code 12.
			owner.activity.startActivityForResult(photoActivityIntent, 12);
			break;
		case 2:
			intent = new Intent(owner.activity, PhotoFrameMainActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
			break;
		}
	}
}
