package fenralix.app.gallery;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;

/**
 * Follows the photo the zoom viewer's gallery shows: it becomes the viewer's current position,
 * and the previous/next buttons show only where there is a photo to go to.
 */
public class DesignListLoader implements AdapterView.OnItemSelectedListener {
    public final ImageZoomViewerAiroActivity activity;

    public DesignListLoader(ImageZoomViewerAiroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.currentPosition = position;
        activity.findViewById(R.id.btnGoPrev).setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        activity.findViewById(R.id.btnGoNext).setVisibility(position < parent.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
