/*
 * Drives the edit screen's auto-advance. Each message moves to the next page, updates the page
 * number shown and loads that page. Auto-advance stops when it is off, not ready, or already on
 * the last page.
 */
package app.ixritra.ui;

import android.os.Handler;
import android.os.Message;

import fenralix.app.newphotobook.IxriTraEditActivity;

public class IxriTraEditHandler extends Handler
{
	public final IxriTraEditActivity activity;

	public IxriTraEditHandler(IxriTraEditActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (! activity.autoNext || ! activity.autoNextReady)
		{
			activity.stopAutoNext(100);
		}
		else if (activity.pageIndex < IxriTraEditActivity.pages.size() - 1) {
			activity.pageIndex += 1; activity.pageOffset = 0;
			// The page number shown is one-based, so index 0 displays "1".
			activity.View_Scroll.setText (String.valueOf (activity.pageIndex + 1));
			IxriTraProject project = IxriTraEditActivity.project;
			activity.loadPage(1);
		}
		else {
			activity.stopAutoNext(100);
		}
	}
}
