/*
 * Done button of the page management screen: returns the activity's current addedPageIndexes to
 * the caller under the "REORDER_LIST" extra with RESULT_OK, then finishes the activity.
 */
package app.ixritra.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.newphotobook.IxriTraPageManageActivity;

public class PageManageDoneListener implements View.OnClickListener
{
	public final IxriTraPageManageActivity activity;
	public PageManageDoneListener(IxriTraPageManageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		Intent data = new Intent();
		data.putExtra ("REORDER_LIST", activity.addedPageIndexes);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
