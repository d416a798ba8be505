/*
 * Fetches a calendar's photos in the background, then hands the calendar to an editor. onCreate
 * reads the intent extras into fields and starts MakeTask. MakeTask downloads each URL to its
 * paired path and reports percent progress to the loading view. On success it forwards the
 * calendar, layout and cart flag to whatever editorClass returns, so a subclass can pick a
 * different editor.
 */
package fenralix.app.newcalendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import app.storage.FileDownloader;
import calendar.CalendarProduct;
import calendar.CloseClickListener;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

/**
 * Makes a portrait calendar ready to edit: the SNS photos of "Url_List" are fetched to the paths
 * of "File_Path", then the editor opens with the "Calendar" (and "Layout", "fromcart") extras.
 */
public class CalendarMakeProductActivity extends PhotoActivity {

    public CalendarProduct calendar;
    public Serializable layout;
    public boolean fromCart;
    public ArrayList<String> urls;
    public ArrayList<String> filePaths;
    public TextView statusText;
    public LoadingView loadingView;
    public MakeTask makeTask;

    /** The editor this screen hands the calendar to. */
    public Class<?> editorClass() {
        // Overriding this is the only change needed to open another editor after the same download
        // flow.
        return CalendarEditActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_design_make_newcalendar);
        calendar = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
        layout = getIntent().getSerializableExtra("Layout");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        urls = getIntent().getStringArrayListExtra("Url_List");
        filePaths = getIntent().getStringArrayListExtra("File_Path");
        // If either list is missing, both are emptied, so total becomes 0. No download runs and
        // the task succeeds straight away.
        if (urls == null || filePaths == null) {
            urls = new ArrayList<>();
            filePaths = new ArrayList<>();
        }
        statusText = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        makeTask = new MakeTask();
        makeTask.execute();
    }

    @Override
    public void onBackPressed() {
        // cancel(true) stops the loop at its next isCancelled check; a cancelled AsyncTask skips
        // onPostExecute, so no editor opens.
        if (makeTask != null) {
            makeTask.cancel(true);
        }
        finish();
    }

    public class MakeTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            loadingView.setRange(100, 0);
            statusText.setText("달력 만드는 중");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileDownloader.setContext(CalendarMakeProductActivity.this);
            // Pairs URLs with paths by index; extra entries in the longer list are ignored.
            int total = Math.min(urls.size(), filePaths.size());
            for (int i = 0; i < total; i++) {
                if (isCancelled()) {
                    return false;
                }
                // Files already on disk are kept and not fetched again.
                if (!new File(filePaths.get(i)).exists()) {
                    FileDownloader.download(urls.get(i), filePaths.get(i));
                }
                // Integer division: with total 3 this publishes 33, 66, then 100.
                publishProgress((i + 1) * 100 / total);
            }
            // Success rests on every target file existing after the downloads, not on anything
            // download returns.
            for (int i = 0; i < total; i++) {
                if (!new File(filePaths.get(i)).exists()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            loadingView.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // When the photos can't be fetched, a message is shown and the screen closes without
            // opening the editor.
            if (!ok) {
                Toast.makeText(CalendarMakeProductActivity.this, "사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            loadingView.setProgress(loadingView.max);
            Intent intent = new Intent(CalendarMakeProductActivity.this, editorClass());
            intent.putExtra("Calendar", calendar);
            intent.putExtra("Layout", layout);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
