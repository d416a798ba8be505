/*
 * Sends the user on after the dialog closes, based on the numeric choice that the dialog holds.
 * Result 0 opens the cart, result 1 picks a new photo, and result 2 goes back to ID product
 * selection. It reaches the screen only through the owning SaveImageTask's activity field.
 */
package fenralix.app.pelredor.id;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;
import app.upload.DialogResult;

import fenralix.app.CartActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener
{
	public final PhotoSettingActivity.SaveImageTask owner;
	
	public PhotoSettingDismissListener(final PhotoSettingActivity.SaveImageTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The dialog must really be a DialogResult, or this cast throws. A result other than 0, 1
		// or 2 does nothing.
		DialogResult result = (DialogResult)dialog;
		
		switch(result.result)
		{
			case 0:
				Intent i = new Intent(owner.activity, CartActivity.class);
    			owner.activity.startActivity(i);
    			owner.activity.finish();
    			// Passing 0 for both animations makes the switch to the cart instant.
    			owner.activity.overridePendingTransition(0, 0);
				break;
			case 1:
				// The order id and the shared photo selection are reset before a replacement photo
				// is chosen.
				owner.activity.orderId = 0;
				SelectedPhotos.selected.clear();
				
    			i = new Intent(owner.activity, SelectMainActivity.class);
    			i.putExtra("IMG_COUNT", owner.activity.imageCount);
    			i.putExtra("CHANGE_PHOTO", true);
    			i.putExtra("MIN_WIDTH", 200);
    			i.putExtra("MIN_HEIGHT", 300);
    			i.putExtra("TYPE_PRODUCT", 0);
    				    			
    			// The activity is not finished here, so the result for request 12 comes back to
    			// it.
    			owner.activity.startActivityForResult(i, 12);
				break;
			case 2:
				i = new Intent(owner.activity, ProductIDSelectActivity.class);
    			owner.activity.startActivity(i);
    			owner.activity.finish();
    			// The selection is cleared after leaving, so the product screen starts with no
    			// photos chosen.
    			SelectedPhotos.selected.clear();
				break;
		}		
	}
}
