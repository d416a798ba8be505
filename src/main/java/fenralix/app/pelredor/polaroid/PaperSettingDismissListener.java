/*
 * Routes the user after a result dialog closes, acting on the activity of the save task given to
 * the constructor. The dismissed dialog is read as a DialogResult, and its integer result picks
 * the route: 0 opens the cart, 1 restarts photo selection, and 2 returns to polaroid product
 * selection. Any other value does nothing. Routes 1 and 2 empty the shared SelectedPhotos list
 * first, so the next screen starts with no photos chosen.
 */
package fenralix.app.pelredor.polaroid;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;

import app.upload.DialogResult;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

public class PaperSettingDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoSettingActivity.SaveTask owner;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast throws ClassCastException unless the listener is attached to a DialogResult.
        DialogResult result = (DialogResult) dialog;
        if (result.result == 0) {
            Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();
            // Called after finish() with 0, 0 so the switch to the cart plays no transition
            // animation.
            owner.activity.overridePendingTransition(0, 0);
        } else if (result.result == 1) {
            owner.activity.savedId = 0L;
            SelectedPhotos.selected.clear();
            Intent selectIntent = new Intent(owner.activity, SelectMainActivity.class);
            // The photo count asked for equals the number of frames in the current template.
            selectIntent.putExtra("IMG_COUNT", owner.activity.template.frames.size());
            selectIntent.putExtra("CHANGE_PHOTO", true);
            selectIntent.putExtra("TYPE_PRODUCT", 2);
            // This activity is not finished, so it stays open to receive the result for request
            // code 12.
            owner.activity.startActivityForResult(selectIntent, 12);
        } else if (result.result == 2) {
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(owner.activity, ProductPolaroidSelectActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();
        }
    }

    public PaperSettingDismissListener(PhotoSettingActivity.SaveTask a1) {
        super();
        owner = a1;
    }

}
