/*
 * Once the four-cut download dialog closes with its download completed, launches the four-cut
 * selection screen and empties the shared selected-photos collection. If the download did not
 * complete, the dismissal does nothing.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.fourcut.FourCutDownloadDialog;
import app.book.model.SelectedPhotos;
import fenralix.app.fourcut.FourCutSelectActivity;

public class FourCutDismissListener implements DialogInterface.OnDismissListener {
    public final FourCutTask owner;

    public FourCutDismissListener(FourCutTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((FourCutDownloadDialog) dialog).completed) {
            Intent designIntent = new Intent(owner.frameTasks.activity, FourCutSelectActivity.class);
            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
