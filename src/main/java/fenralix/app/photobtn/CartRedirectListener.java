/*
 * Reacts to a ConfirmDialog closing: if it was confirmed, it may open and close the cart database,
 * then swaps the host's activity for CartActivity without a transition animation.
 */
package fenralix.app.photobtn;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fenralix.app.CartActivity;

import photo.db.UploadSession;

import app.upload.ConfirmDialog;

import util.Utils;

public class CartRedirectListener implements DialogInterface.OnDismissListener {

	public final PhotoBtnEditActivity.EditListener host;

	public CartRedirectListener(PhotoBtnEditActivity.EditListener host) {
		this.host = host;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		ConfirmDialog iDialog = (ConfirmDialog) dialog;

		// Dismissal without confirmation leaves the current screen unchanged.
		if(iDialog.confirmed) {
			// The database is touched only when the static current design has a valid designId;
			// getWritableDatabase creates or upgrades it if needed.
			if(Utils.isValid(PhotoBtnEditActivity.currentDesign.designId) == true) {
				SQLiteOpenHelper dbHelper = new UploadSession.CartDbHelper(host.activity.getApplicationContext());

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.enableWriteAheadLogging();
				dbHelper.close();
			}
			
			Intent intent = new Intent(host.activity, CartActivity.class);
			host.activity.startActivity(intent);
			host.activity.finish();
			// Passing 0, 0 after finish suppresses the enter and exit animations.
			host.activity.overridePendingTransition(0, 0);
		}
	}
}
