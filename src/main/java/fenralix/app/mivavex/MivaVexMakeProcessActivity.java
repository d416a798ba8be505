/*
 * Downloads each chosen post's photo in a background task, skipping any file already on disk,
 * while a progress bar and a percent label follow the count done. It then hands the list of local
 * files to MivaVexCoverActivity. photoList is read from the intent before the task starts; the
 * task fills paths in post order, and paths is read only after the task ends, in onPostExecute.
 */
package fenralix.app.mivavex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.book.model.ImageSources.Photo;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.DicaBookMakeProductActivity;

/**
 * Makes an Instagram theme book from the posts chosen on MivaVexPhotoSelectActivity ("photo_List"):
 * fetches each photo (url) into the Instagram folder as its media id + ".jpg" with progress, then opens
 * MivaVexCoverActivity with the same extras and the local paths ("File_Path").
 */
public class MivaVexMakeProcessActivity extends PhotoActivity {

    public ArrayList<Photo> photoList = new ArrayList<Photo>();
    public ArrayList<String> paths = new ArrayList<String>();
    public ProgressBar progressBar;
    public TextView loadingText;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_make_product);
        ArrayList<Photo> list = (ArrayList<Photo>) getIntent().getSerializableExtra("photo_List");
        if (list != null) photoList = list;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingText = (TextView) findViewById(R.id.txtLoading);
        progressBar.setMax(100);
        new MakeTask().execute();
    }

    /** Local file of a post's photo. */
    public static String localPath(String dir, Photo photo) {
        // The file name depends only on the media id, so a post always maps to the same file and a
        // later run finds it already there.
        return new File(dir, photo.mediaId + ".jpg").getPath();
    }

    public class MakeTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // mkdirs also makes any missing parent folders, and it does nothing when the folder
            // already exists.
            new File(StoragePaths.instagramDir).mkdirs();
            // A cancelled task stops after the current post, and AsyncTask then calls onCancelled
            // instead of onPostExecute.
            for (int i = 0; i < photoList.size() && !isCancelled(); i++) {
                String path = localPath(StoragePaths.instagramDir, photoList.get(i));
                if (!new File(path).exists()) FileDownloader.download(photoList.get(i).url, path);
                paths.add(path);
                // Progress counts the posts handled so far: with 4 posts the bar gets percent(1,
                // 4) up to percent(4, 4).
                publishProgress(DicaBookMakeProductActivity.percent(i + 1, photoList.size()));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            loadingText.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent(MivaVexMakeProcessActivity.this, MivaVexCoverActivity.class);
            // Every extra this screen received is copied, so the cover screen reads the same ones;
            // File_Path is added on top of them.
            intent.putExtras(getIntent());
            intent.putExtra("File_Path", paths);
            startActivity(intent);
            // The screen closes so that back from the cover does not return to a finished
            // download, and no transition animation plays.
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
