/*
 * Routes the user onward from the photo setting screen when a result dialog closes after a save,
 * choosing the target screen by the dialog's integer result. The dismissed dialog must be a
 * DialogResult, since it is cast without a check. Results other than 0, 1 or 2 do nothing.
 */
package fenralix.app.pelredor.wallet;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;

import app.upload.DialogResult;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

public class NavigationDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoSettingActivity.SaveTask outer;

	public NavigationDismissListener(PhotoSettingActivity.SaveTask outer) {
		this.outer = outer;
	}

	public void onDismiss(DialogInterface dialog) {
		switch (((DialogResult) dialog).result) {
		case 0:
			// go to the cart
			Intent intent = new Intent(outer.outer, CartActivity.class);
			outer.outer.startActivity(intent);
			outer.outer.finish();
			// Zero-duration animations make the switch to the cart appear instant.
			outer.outer.overridePendingTransition(0, 0);
			break;
		case 1:
			// pick the photos again
			outer.outer.cartId = 0;
			SelectedPhotos.selected.clear();
			intent = new Intent(outer.outer, SelectMainActivity.class);
			// The picker is asked for one photo per frame of the current product.
			intent.putExtra("IMG_COUNT", outer.outer.product.frames.size());
			intent.putExtra("CHANGE_PHOTO", true);
			intent.putExtra("TYPE_PRODUCT", 1);
			outer.outer.startActivityForResult(intent, 12);
			break;
		case 2:
			// choose another design
			SelectedPhotos.selected.clear();
			intent = new Intent(outer.outer, ProductWalletSelectActivity.class);
			outer.outer.startActivity(intent);
			outer.outer.finish();
			break;
		}
	}
}
