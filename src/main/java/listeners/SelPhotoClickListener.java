package listeners;

import android.view.View;

import app.book.model.SelectedPhotos;
import fenralix.app.airophotobook.AiroSelectImageActivity;

/**
 * The delete button of a photo in the selected-photo strip (tagged with its position): the photo
 * is taken out of the selection and the lists are shown again.
 */
public class SelPhotoClickListener implements View.OnClickListener {

    public final AiroSelectImageActivity activity;

    public SelPhotoClickListener(AiroSelectImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (position < 0 || position >= SelectedPhotos.selected.size()) return;
        SelectedPhotos.selected.remove(position);
        activity.refreshPhotoList();
    }
}
