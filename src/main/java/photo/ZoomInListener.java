package photo;

import android.view.View;

import fenralix.app.pelredor.id.PhotoEditActivity;

/** Zooms the photo in, up to the editor's limit. */
public class ZoomInListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public ZoomInListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.imageCell.zoomBy(1.2f);
    }
}
