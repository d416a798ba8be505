/*
 * Back button on the design update screen: a click hands off to the activity's own back handling.
 */
package app.ixritra.ui;

import android.view.View;

import fenralix.app.newphotobook.IxriTraDesignUpdateActivity;

public final class IxriTraDesignBackListener implements View.OnClickListener
{
	public final IxriTraDesignUpdateActivity activity;

	public IxriTraDesignBackListener(IxriTraDesignUpdateActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		IxriTraProject project = IxriTraDesignUpdateActivity.productSession;
		activity.onBackPressed();
	}
}
