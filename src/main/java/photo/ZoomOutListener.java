package photo;

import android.view.View;

import fenralix.app.pelredor.id.PhotoEditActivity;

/** Zooms the photo out, down to filling the frame. */
public class ZoomOutListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public ZoomOutListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.imageCell.zoomBy(1 / 1.2f);
    }
}
