/*
 * Sends the user on after a dialog raised by PhotoSettingActivity's save task closes, chosen by
 * the dialog's result code: 0 opens the cart, 1 starts photo selection again for the same
 * partition layout, and 2 goes back to the partition product picker; any other code does nothing.
 */
package fenralix.app.pelredor.partition;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;

import app.upload.DialogResult;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

public class PartitionDismissListener implements DialogInterface.OnDismissListener
{


	public final PhotoSettingActivity.SaveCompositeTask owner;


	public PartitionDismissListener(PhotoSettingActivity.SaveCompositeTask owner)
	{
		super();
		this.owner = owner;
	}


	@Override
	public void onDismiss(DialogInterface dialog)
	{

		// The cast needs every dialog given this listener to be a DialogResult, or a
		// ClassCastException is thrown.
		DialogResult dialogResult = (DialogResult) dialog;
		switch (dialogResult.result)
		{
			case 0:
				Intent intent = new Intent(owner.activity, CartActivity.class);
				owner.activity.startActivity(intent);

				if (!owner.activity.isDestroyed())
				{
					owner.activity.finish();
				}
				// Passing 0 for both animations switches to the cart with no transition.
				owner.activity.overridePendingTransition(0, 0);
				break;
			case 1:
				owner.activity.cartId = 0L;
				SelectedPhotos.selected.clear();

				intent = new Intent(owner.activity, SelectMainActivity.class);
				intent.putExtra("IMG_COUNT", owner.activity.partitionLayout.frames.size());
				intent.putExtra("CHANGE_PHOTO", true);
				intent.putExtra("TYPE_PRODUCT", 4); // 분할 인쇄면
				owner.activity.startActivityForResult(intent, 12);
				break;
			case 2:
				SelectedPhotos.selected.clear();
				intent = new Intent(owner.activity, ProductPartitionSelectActivity.class);
				owner.activity.startActivity(intent);
				if (!owner.activity.isDestroyed())
				{
					owner.activity.finish();
				}
				break;
		}
	}
}
