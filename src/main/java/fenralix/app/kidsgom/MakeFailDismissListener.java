package fenralix.app.kidsgom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * After the "design files not found" message of a failed kids book make: back to the design
 * selection, closing the make screen (the one the task's progress bar is on).
 */
public class MakeFailDismissListener implements DialogInterface.OnDismissListener {
	public final KidsBookMakeProductActivity.MakeProductTask task;

	public MakeFailDismissListener(KidsBookMakeProductActivity.MakeProductTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Activity activity = (Activity) task.progressBar.getContext();
		activity.startActivity(new Intent(activity, KidsBookDesignSelectActivity.class));
		activity.finish();
	}
}
