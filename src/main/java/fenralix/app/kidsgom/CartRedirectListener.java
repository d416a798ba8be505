/*
 * Opens the cart screen when a result dialog is dismissed with confirmation, replacing the owner's
 * activity; an unconfirmed dismissal does nothing.
 */
package fenralix.app.kidsgom;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
	public final KidsBookEditActivity.CartResultHandler owner;
	public CartRedirectListener(KidsBookEditActivity.CartResultHandler inOwner) {
		owner = inOwner;
		
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast assumes the listener is only attached to a ResultDialog; any other dialog type
		// throws ClassCastException.
		if(((ResultDialog)dialog).confirmed){
			Intent cartIntent = new Intent(owner.activity, CartActivity.class);
	        owner.activity.startActivity(cartIntent);
	        owner.activity.finish();
		    owner.activity.overridePendingTransition(0, 0);
		}
		
	}

}
