package fenralix.app.dicabook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.storage.FileDownloader;
import book.DicaBookData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Makes a DicaBook before editing: fetches each file of extra "Url_List" to the path at the same
 * index of "File_Path" (files already there are kept), showing the progress, then opens
 * DicaBookEditActivity with the book ("DicaBook") and "fromcart". The probook and simplebook
 * screens of the same name extend this one.
 */
public class DicaBookMakeProductActivity extends PhotoActivity {

    public DicaBookData dicaBook;
    public boolean fromCart;
    public ArrayList<String> urls = new ArrayList<String>();
    public ArrayList<String> paths = new ArrayList<String>();
    public ProgressBar progressBar;
    public TextView loadingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_make_product);
        dicaBook = (DicaBookData) getIntent().getSerializableExtra("DicaBook");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        urls = toStrings(getIntent().getSerializableExtra("Url_List"));
        paths = toStrings(getIntent().getSerializableExtra("File_Path"));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingText = (TextView) findViewById(R.id.txtLoading);
        progressBar.setMax(100);
        new MakeTask().execute();
    }

    /** The entries of a list extra as strings (none when it is missing). */
    public static ArrayList<String> toStrings(Serializable extra) {
        ArrayList<String> list = new ArrayList<String>();
        if (extra instanceof List) {
            for (Object o : (List<?>) extra) list.add(String.valueOf(o));
        }
        return list;
    }

    /** Percent done after done of total files; an empty job is complete. */
    public static int percent(int done, int total) {
        return total == 0 ? 100 : done * 100 / total;
    }

    public class MakeTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int total = Math.min(urls.size(), paths.size());
            for (int i = 0; i < total && !isCancelled(); i++) {
                if (!new File(paths.get(i)).exists()) {
                    FileDownloader.download(urls.get(i), paths.get(i));
                }
                publishProgress(percent(i + 1, total));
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
            if (isFinishing()) return; // left while the photos were fetched
            Intent intent = new Intent(DicaBookMakeProductActivity.this, DicaBookEditActivity.class);
            intent.putExtra("DicaBook", dicaBook);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
