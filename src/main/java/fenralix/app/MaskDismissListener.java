/*
 * After the mask download dialog reports completion, saves both the config and the layout remote
 * versions as the local ones. It then opens the mask image-selection screen with the owner's
 * product code and clears the shared photo selection.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;
import fenralix.app.mask.MaskDownloadDialog;
import fenralix.app.mask.MaskSelectImageActivity;
import util.Constant;

public class MaskDismissListener implements DialogInterface.OnDismissListener {
    public final MaskTask owner;

    public MaskDismissListener(MaskTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((MaskDownloadDialog) dialog).completed) {
            // Config and layout use separate keys, so each keeps its own version number.
            Constant.putValue(owner.frameTasks.activity, "mask_config_local_version", owner.remoteVersion);
            Constant.putValue(owner.frameTasks.activity, "mask_layout_local_version", owner.layoutVersion);
            Intent designIntent = new Intent(owner.frameTasks.activity, MaskSelectImageActivity.class);
            designIntent.putExtra("ProductCode", owner.productCode);
            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
