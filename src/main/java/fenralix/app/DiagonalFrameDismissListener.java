/*
 * When the diagonal-frame download dialog closes with its download completed, stores the owner's
 * remote version under the diagonal local-version key, launches the design-selection screen and
 * clears the shared photo selection. An incomplete download does nothing.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.diagonal.util.DiagonalDownloadDialog;
import app.book.model.SelectedPhotos;
import fenralix.app.diagonal.DiagonalFrameDesignSelectActivity;
import util.Constant;

public class DiagonalFrameDismissListener implements DialogInterface.OnDismissListener {
    public final DiagonalFrameTask owner;

    public DiagonalFrameDismissListener(DiagonalFrameTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((DiagonalDownloadDialog) dialog).completed) {
            // The version is written before the launch, so it is already recorded even if
            // startActivity throws.
            Constant.putValue(owner.frameTasks.activity, "diagonal_local_version", owner.remoteVersion);
            Intent designIntent = new Intent(owner.frameTasks.activity, DiagonalFrameDesignSelectActivity.class);
            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
