/*
 * A click handler bound to one PhotoEditActivity; each click hands the work to that activity's
 * image cell, keeping no state of its own.
 */
package photo;

import android.view.View;

import fenralix.app.pelredor.id.PhotoEditActivity;

/** Fits the photo to the frame again, centred. */
public class FormatButtonListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public FormatButtonListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.imageCell.refresh();
    }
}
