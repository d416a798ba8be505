/*
 * Opens the photo-frame main screen with the owner's frame type only when the download dialog
 * reports downloaded and the loader no longer needs a download. The shared photo selection is
 * cleared just before the launch.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.cydavan.PhotoFrameLoader;
import app.book.model.SelectedPhotos;
import app.photoframe.ui.PhotoFrameDownloadDialog;
import fenralix.app.photoframe.PhotoFrameMainActivity;

public class PhotoFrameDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoFrameTask owner;

    public PhotoFrameDismissListener(PhotoFrameTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both conditions must hold. A finished dialog while needsDownload is still true opens
        // nothing.
        if (((PhotoFrameDownloadDialog) dialog).downloaded && !PhotoFrameLoader.needsDownload) {
            Intent intent = new Intent(owner.frameTasks.activity, PhotoFrameMainActivity.class);
            intent.putExtra("FRAME_TYPE", owner.frameType);
            SelectedPhotos.selected.clear();
            owner.frameTasks.activity.startActivity(intent);
        }
    }
}
