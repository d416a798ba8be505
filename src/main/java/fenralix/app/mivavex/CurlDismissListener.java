/*
 * Opens the cart and finishes the curl activity, with no transition, when a ResultDialog closes
 * confirmed; otherwise the activity is left as it is.
 */
package fenralix.app.mivavex;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CurlDismissListener implements DialogInterface.OnDismissListener {

	public final MivaVexCurlActivity.CurlActivityListener host;

	public CurlDismissListener(MivaVexCurlActivity.CurlActivityListener cal) {
		host = cal;
	}

	@Override
	public void onDismiss(DialogInterface d) {
		boolean isConfirmed = ((ResultDialog) d).confirmed;

		if (isConfirmed) {

			Intent i = new Intent(host.activity, CartActivity.class);
			host.activity.startActivity(i);
			host.activity.finish();
			host.activity.overridePendingTransition(0, 0);
		}
	}
}
