/*
 * Handles progress counts for the page-manage screen: each count is shown on the UI thread, and a
 * count equal to the page total moves the screen to state 2.
 */
package fenralix.app.ixritra;

import android.os.Handler;
import android.os.Message;

public class ProgressCallback implements Handler.Callback {

	public final IxriTraPageManageActivity activity;

	public ProgressCallback(IxriTraPageManageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {

		activity.runOnUiThread(new ProgressTextUpdater(this, msg.what));

		if (msg.what == IxriTraCurlActivity.pageViews.size()) {
			activity.stateHandler.sendEmptyMessage(2);
		}

		return false;
	}
}
