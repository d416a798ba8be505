/*
 * Back button of the page management screen; a click runs the activity's normal back handling and
 * sets no result of its own.
 */
package app.ixritra.ui;

import android.view.View;

import fenralix.app.newphotobook.IxriTraPageManageActivity;

public class PageManageBackListener implements View.OnClickListener
{
	public final IxriTraPageManageActivity activity;
	public PageManageBackListener(IxriTraPageManageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.onBackPressed();
	}
}
