package listener;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.upload.ConfirmDialog3;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.dicabook.probook.DicaBookSelectImageActivity;

/**
 * Answer to "select the photos chosen last time again?" on the DicaBook photo picker (the same rule
 * as restore.RestoreSelectionListener of the S8 calendar picker): when confirmed, each saved pick whose
 * photo still exists and whose page slot is still free is selected again, and the grid and the
 * preview (or the selected-photo strip) are redrawn.
 */
public class HistoryPromptListener implements DialogInterface.OnDismissListener {

    public final DicaBookSelectImageActivity activity;
    public final ArrayList<SelectedPhotos.SelectedPhoto> saved;

    public HistoryPromptListener(DicaBookSelectImageActivity activity, ArrayList<SelectedPhotos.SelectedPhoto> saved) {
        this.activity = activity;
        this.saved = saved;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!((ConfirmDialog3) dialog).confirmed) {
            return;
        }
        for (SelectedPhotos.SelectedPhoto pick : saved) {
            if (pick.page < 0 || pick.page >= activity.selectStatus.size()
                    || pick.slot < 0 || pick.slot >= activity.selectStatus.get(pick.page).size()
                    || activity.selectStatus.get(pick.page).get(pick.slot)) {
                continue;
            }
            if (pick.sourceType == 0) {
                PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(pick.photoId);
                if (entry == null) {
                    continue;
                }
                entry.selected = true;
            } else if (pick.sourceType >= SelectedPhotos.sources.size()
                    || SelectedPhotos.sources.elementAt(pick.sourceType).findPhoto(pick.photoId) == null) {
                continue;
            }
            SelectedPhotos.SelectedPhoto copy = new SelectedPhotos.SelectedPhoto();
            copy.sourceType = pick.sourceType;
            copy.photoId = pick.photoId;
            copy.lowResolution = pick.lowResolution;
            copy.page = pick.page;
            copy.slot = pick.slot;
            SelectedPhotos.selected.add(copy);
            activity.selectStatus.get(pick.page).set(pick.slot, Boolean.TRUE);
        }
        activity.refreshRecyclerView();
        if (activity.previewVisible) {
            activity.refreshPreviewAdapter();
        } else {
            activity.refreshSelectionStrip();
        }
    }
}
