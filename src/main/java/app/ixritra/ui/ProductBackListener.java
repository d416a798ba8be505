/*
 * Back button of the product making screen; a click hands control to the activity's own back
 * handling.
 */
package app.ixritra.ui;

import android.view.View;

import fenralix.app.newphotobook.IxriTraMakeProductActivity;

public final class ProductBackListener implements View.OnClickListener
{
	public final IxriTraMakeProductActivity activity;

	public ProductBackListener(IxriTraMakeProductActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view)
	{
		IxriTraProject project = IxriTraMakeProductActivity.product;
		activity.onBackPressed();
	}
}
