package restore;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.upload.ConfirmDialog3;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_SelectImageActivity;
import fenralix.app.pelredor.PhotoStore;

/**
 * Answer to "select the photos chosen last time again?" on the S8 calendar picker: when
 * confirmed, each saved pick whose photo still exists and whose page slot is still free is
 * selected again, and the grid and previews are redrawn.
 */
public class RestoreSelectionListener implements DialogInterface.OnDismissListener {

    public final CalendarS8_SelectImageActivity activity;
    public final ArrayList<SelectedPhotos.SelectedPhoto> saved;

    public RestoreSelectionListener(CalendarS8_SelectImageActivity activity, ArrayList<SelectedPhotos.SelectedPhoto> saved) {
        this.activity = activity;
        this.saved = saved;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!((ConfirmDialog3) dialog).confirmed) {
            return;
        }
        restoreInto(saved, activity.selectStatus);
        activity.refreshAdapter();
        if (activity.previewShow) {
            activity.bindPageAdapter();
        } else {
            activity.updateSheetInfo();
        }
    }

    /** Selects again each saved pick whose photo still exists and whose page slot is still free. */
    public static void restoreInto(ArrayList<SelectedPhotos.SelectedPhoto> saved, ArrayList<ArrayList<Boolean>> selectStatus) {
        for (SelectedPhotos.SelectedPhoto pick : saved) {
            if (pick.page < 0 || pick.page >= selectStatus.size()
                    || pick.slot < 0 || pick.slot >= selectStatus.get(pick.page).size()
                    || selectStatus.get(pick.page).get(pick.slot)) {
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
            selectStatus.get(pick.page).set(pick.slot, Boolean.TRUE);
        }
    }
}
