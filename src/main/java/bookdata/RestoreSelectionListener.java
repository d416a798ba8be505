package bookdata;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.upload.ConfirmDialog3;
import fenralix.app.dicabook.DicaBookSelectImageActivity;

/**
 * Answer to "select the photos chosen last time again?" on the DicaBook photo picker (the same rule
 * as restore.RestoreSelectionListener of the S8 calendar picker): when confirmed, each saved pick whose
 * photo still exists and whose page slot is still free is selected again, and the grid and the
 * preview (or the selected-photo strip) are redrawn.
 */
public class RestoreSelectionListener implements DialogInterface.OnDismissListener {

    public final DicaBookSelectImageActivity activity;
    public final ArrayList<SelectedPhotos.SelectedPhoto> saved;

    public RestoreSelectionListener(DicaBookSelectImageActivity activity, ArrayList<SelectedPhotos.SelectedPhoto> saved) {
        this.activity = activity;
        this.saved = saved;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!((ConfirmDialog3) dialog).confirmed) {
            return;
        }
        restore.RestoreSelectionListener.restoreInto(saved, activity.selectStatus);
        activity.refreshPhotoGrid();
        if (activity.previewVisible) {
            activity.refreshPreview();
        } else {
            activity.refreshSelectedBar();
        }
    }
}
