package fenralix.app;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.storage.FileDownloader;

/**
 * The "updating the service" dialog the main menu shows before a product whose files changed:
 * it downloads the files files() lists (url, local path), showing the progress, then saved() keeps
 * what the product's screens compare with next time, and the dialog closes with completed true.
 * Cancel closes it with completed false.
 */
public abstract class DownloadFilesDialog extends Dialog {
    public final Context context;
    public boolean completed = false;
    public String message;
    public ProgressBar progressBar;
    public TextView percentText;
    public DownloadTask downloadTask;

    public DownloadFilesDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
        setCancelable(false);
    }

    /** The files to fetch, as {url, local path} pairs; read on the download thread. */
    public abstract List<String[]> files();

    /** Keeps the downloaded version; run on the download thread after every file is fetched. */
    public abstract void saved();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_download_files);
        ((TextView) findViewById(R.id.txtDownloadMessage)).setText(message);
        progressBar = (ProgressBar) findViewById(R.id.progressDownload);
        percentText = (TextView) findViewById(R.id.txtDownloadPercent);
        findViewById(R.id.btnDownloadCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadTask.cancel(true);
                dismiss();
            }
        });
        downloadTask = new DownloadTask();
        downloadTask.execute();
    }

    /** The percent shown after done of total files, 100 when there is nothing to fetch. */
    public static int percent(int done, int total) {
        return total == 0 ? 100 : done * 100 / total;
    }

    public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            FileDownloader.setContext(context);
            List<String[]> list = new ArrayList<String[]>(files());
            for (int i = 0; i < list.size(); i++) {
                if (isCancelled()) {
                    return false;
                }
                FileDownloader.download(list.get(i)[0], list.get(i)[1]);
                publishProgress(percent(i + 1, list.size()));
            }
            if (isCancelled()) {
                return false;
            }
            saved();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            percentText.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean done) {
            completed = done;
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
