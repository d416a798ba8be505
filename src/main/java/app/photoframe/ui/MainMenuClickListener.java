/*
 * Click handler for the photo-frame main menu, which picks its target from the clicked view's
 * Integer tag. Tag 0 empties the shared photo selection and opens the photo picker for a single
 * image, with minimum size extras and request code 10. Any other tag opens the library screen with
 * the category name and the activity's changePhoto flag, using request code 11.
 */
package app.photoframe.ui;

import android.content.Intent;
import android.view.View;

import app.book.model.SelectedPhotos;

import fenralix.app.R;
import fenralix.app.photoframe.PhotoFrameLibraryPhotoActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

public class MainMenuClickListener implements View.OnClickListener {
    public final PhotoFrameMainActivity activity;

    public MainMenuClickListener(PhotoFrameMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The tag must be an Integer, or this cast throws.
        if (((Integer) v.getTag()).intValue() == 0) {
            // The selection is cleared before the picker opens, so it starts with no photos.
            SelectedPhotos.selected.clear();
            intent = new Intent(this.activity, SelectMainActivity.class);
            intent.putExtra("IMG_COUNT", 1);
            intent.putExtra("CHANGE_PHOTO", false);
            intent.putExtra("MIN_WIDTH", 400);
            intent.putExtra("MIN_HEIGHT", 600);
            this.activity.startActivityForResult(intent, 10);
        } else {
            intent = new Intent(this.activity, PhotoFrameLibraryPhotoActivity.class);
            intent.putExtra("catname", (String) v.getTag(R.string.KEY_PARAM_1));
            intent.putExtra("ChangePhoto", this.activity.changePhoto);
            this.activity.startActivityForResult(intent, 11);
        }
        // Turns off the transition animation for whichever screen was started.
        this.activity.overridePendingTransition(0, 0);
    }
}
