package fenralix.app.mugcup;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;
import fenralix.app.CartActivity;

/** After the mug cup is saved: a confirmed result dialog opens the cart and closes the editor. */
public class SaveCompleteDismissListener implements DialogInterface.OnDismissListener {
    public final MugCupEditActivity.SaveDesignTask task;

    public SaveCompleteDismissListener(MugCupEditActivity.SaveDesignTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((ResultDialog) dialog).confirmed) {
            MugCupEditActivity activity = task.activity();
            activity.startActivity(new Intent(activity, CartActivity.class));
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }
}
