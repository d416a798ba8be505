package photo;

import android.view.View;

import fenralix.app.pelredor.id.PhotoEditActivity;

/** Leaves the print photo editor without applying the edit. */
public class BackButtonListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public BackButtonListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
