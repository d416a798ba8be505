/*
 * Reacts to the dismissal of a ResultDialog. Only when the dialog's confirmed flag is set does it
 * start CartActivity from the owning task's activity, finish that activity and call
 * overridePendingTransition(0, 0) so no animation plays. Any dialog that is not a ResultDialog
 * fails the cast with a ClassCastException.
 */
package fenralix.app.cydavan;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
			
		public final CydaVanPhotoSettingActivity.SaveCartTask owner;
		public CartRedirectListener(CydaVanPhotoSettingActivity.SaveCartTask owner) {
			this.owner = owner;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			ResultDialog dlg = (ResultDialog)dialog;
			if(dlg.confirmed) {
				Intent intent = new Intent(owner.activity, CartActivity.class);
				owner.activity.startActivity(intent);
				owner.activity.finish();
				owner.activity.overridePendingTransition(0, 0);
			}
		}
		
	}
