/*
 * Close button of the page management screen; it behaves like the back button, delegating to the
 * activity's back handling.
 */
package app.ixritra.ui;

import android.view.View;

import fenralix.app.newphotobook.IxriTraPageManageActivity;

public class PageManageCloseListener implements View.OnClickListener
{
	public final IxriTraPageManageActivity activity;

	public PageManageCloseListener(IxriTraPageManageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.onBackPressed();
	}
}
