/*
 * Reacts to the aluminum download dialog closing. Only when the dialog reports completion does it
 * save the remote version as the local one, open the design-selection screen and empty the shared
 * photo selection. Any other dismissal changes nothing.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.aluminum.util.AluminumDownloadDialog;
import app.book.model.SelectedPhotos;
import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;
import util.Constant;

public class AluminumFrameDismissListener implements DialogInterface.OnDismissListener {
    public final AluminumFrameTask owner;

    public AluminumFrameDismissListener(AluminumFrameTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog passed in must be an AluminumDownloadDialog, or this cast throws.
        if (((AluminumDownloadDialog) dialog).completed) {
            Constant.putValue(owner.frameTasks.activity, "aluminum_local_version", owner.remoteVersion);

            Intent designIntent = new Intent(owner.frameTasks.activity, AluminumFrameDesignSelectActivity.class);
            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
