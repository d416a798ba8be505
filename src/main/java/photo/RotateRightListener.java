/*
 * A click handler bound to one PhotoEditActivity; each click asks that activity to rotate by a
 * fixed 90, keeping no state between clicks.
 */
package photo;

import android.view.View;

import fenralix.app.pelredor.id.PhotoEditActivity;

/** Turns the photo by 90 degrees clockwise. */
public class RotateRightListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public RotateRightListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.rotateImage(90);
    }
}
