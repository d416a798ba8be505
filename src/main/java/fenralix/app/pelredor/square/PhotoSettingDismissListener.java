/*
 * Routes the user onward when the dismissed dialog reports a choice. The dismissed dialog is cast
 * to DialogResult, so it must be one, and its result picks the path. 0 opens CartActivity and
 * finishes the screen. 1 clears the photo selection and reopens SelectMainActivity for a result,
 * in change-photo mode. 2 clears the selection and returns to ProductSquareSelectActivity,
 * finishing this screen. Any other result does nothing. All navigation goes through the activity
 * reached via the owning SaveTask.
 */
package fenralix.app.pelredor.square;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;

import app.upload.DialogResult;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoSettingActivity.SaveTask owner;
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        switch (((DialogResult)dialogInterface).result) {
            case 0:
                Intent intent = new Intent( owner.activity, CartActivity.class );
                owner.activity.startActivity( intent );
                owner.activity.finish();
                // Called after finish() with zero animation ids, so the screen switch to the cart
                // runs with no transition animation.
                owner.activity.overridePendingTransition( 0, 0 );
                break;
            case 1: // change photo
                // Resets the activity's uid to 0 before the photos are picked again.
                owner.activity.uid = 0;
                SelectedPhotos.selected.clear();
                Intent intent3 = new Intent(owner.activity, SelectMainActivity.class);
                // The picker receives the current layout's frame count, so it is asked for as many
                // photos as the layout has frames.
                intent3.putExtra( "IMG_COUNT", owner.activity.bookLayout.frames.size());
                intent3.putExtra("CHANGE_PHOTO", true);
                intent3.putExtra("TYPE_PRODUCT", 3);
                // The picked photos come back to owner.activity under request code 12, because
                // startActivityForResult is used instead of finishing the screen.
                owner.activity.startActivityForResult( intent3, 12 );
                break;
            case 2: // 상품 다시 선택

                SelectedPhotos.selected.clear();
                Intent intent2 = new Intent( owner.activity, ProductSquareSelectActivity.class);
                owner.activity.startActivity( intent2 );
                owner.activity.finish();
                break;
        }
    }

    public PhotoSettingDismissListener(PhotoSettingActivity.SaveTask owner) {
        this.owner = owner;
    }
}
