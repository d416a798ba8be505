/*
 * Uses the generic product download dialog. When that dialog closes with completed set, the
 * metal-frame design-selection screen opens and the shared photo selection is cleared; otherwise
 * the dismissal is ignored.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import product.download.ProductDownloadDialog;
import app.book.model.SelectedPhotos;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;

public class MetalFrameDismissListener implements DialogInterface.OnDismissListener {
    public final MetalFrameTask owner;

    public MetalFrameDismissListener(MetalFrameTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unlike the aluminum, diagonal and mask listeners, this one saves no local version.
        if (((ProductDownloadDialog) dialog).completed) {
            Intent designIntent = new Intent(owner.frameTasks.activity, MetalFrameDesignSelectActivity.class);
            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
