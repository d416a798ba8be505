/*
 * Runs on the UI thread after the photo fetch and copies the task's five parallel lists, read by
 * the same index, into source slot 3 of SelectedPhotos, replacing what it held. It then sets a
 * preference flag, returns RESULT_OK and finishes the activity before dismissing the task's
 * progress dialog.
 */
package fenralix.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import java.util.Vector;

public class PhotoListUpdater implements Runnable {

    public PhotoListUpdater(FacebookLoginActivity.FetchPhotosTask task) {
        this.task = task;
    }

    public final FacebookLoginActivity.FetchPhotosTask task;

    @Override
    public void run() {
        Vector<ImageSources.Photo> photos = new Vector<ImageSources.Photo>();

        // Old photos are cleared first, so slot 3 holds only this fetch, and photoCount equals
        // photoUrls.size().
        SelectedPhotos.sources.elementAt(3).photos.clear();
        SelectedPhotos.sources.elementAt(3).photoCount = task.photoUrls.size();

        for (int i = 0; i < task.photoUrls.size(); i++)
        {
            Log.e("log", task.photoUrls.get(i));
            ImageSources.Photo photo = new ImageSources.Photo();

            // The id is the list position, so ids run 0 to count-1.
            photo.id = i;
            photo.url = task.photoUrls.get(i);
            photo.thumbnailUrl = task.pictureUrls.get(i);
            photo.previewUrl = task.pictureUrls.get(i);
            photo.date = task.createdDates.get(i);
            photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
            // Takes the text after the last dot, e.g. "jpg"; with no dot, lastIndexOf gives -1, so
            // the whole path is kept.
            photo.extension = photo.url.split("\\?")[0].substring(photo.url.split("\\?")[0].lastIndexOf(".") + 1);
            photo.width = task.photoWidths.get(i);
            photo.height = task.photoHeights.get(i);

            SelectedPhotos.sources.elementAt(3).photos.add(photo);
        }

        SharedPreferences sharedata;
        SharedPreferences.Editor editor;
        // remember that the photos were selected from facebook
        sharedata = task.activity.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
        editor = sharedata.edit();
        editor.putBoolean("selphotofromfacebook", true);
        editor.commit();

        // accept and exit
        Intent intent = new Intent();
        task.activity.setResult(Activity.RESULT_OK, intent);
        task.activity.finish();
        task.activity.overridePendingTransition(0, 0);

        if (task.progressDialog != null && task.progressDialog.isShowing()) {
            // dismiss may throw IllegalArgumentException, which is caught here so run ends
            // normally.
            try {
                task.progressDialog.dismiss();
                task.progressDialog = null;
            } catch (final IllegalArgumentException e) {
                // Do nothing.
            }
        }

    }
}
