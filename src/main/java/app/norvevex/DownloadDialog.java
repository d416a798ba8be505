/*
 * A dialog that shows the total size of a product list and, when confirmed, downloads an icon XML
 * plus one XML per product. `IconDownloadTask` downloads and reports progress, then starts
 * `SaveProductInfoTask`. That task downloads again any file that is missing or empty, stores a
 * version and a JSON copy of the list in preferences, sets `downloadDone` and dismisses. Both
 * tasks share `items`, `downloadedCount`, `maxProgress` and `progressBar` with the dialog.
 */
package app.norvevex;

import app.aluminum.util.ViewTextUtil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.book.model.ContentItem2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.norvevex.PageExporter;
import app.storage.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

public class DownloadDialog extends Dialog {

    /**
     * Filled in `onCreate`; the size total, both tasks and the saved JSON all read this one list.
     */
    public ArrayList<ContentItem2> items = new ArrayList();
    public String message = "지갑사진인화 서비스를\n업데이트 합니다.";
    /**
     * Becomes true only after `SaveProductInfoTask` finishes. Closing with the close button leaves
     * it false.
     */
    public boolean downloadDone = false;
    /**
     * Incremented on the background thread, once per product XML; the icon download does not
     * count.
     */
    public int downloadedCount = 0;
    /**
     * Set on confirm to the item count. It is the divisor for `percent`, and it is never used when
     * the list is empty, because no progress is then published.
     */
    public int maxProgress;
    public ProgressBar progressBar;
    public Context context;

    public DownloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Only the buttons close it; touching outside the dialog does nothing.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        items.addAll(PageExporter.loadProductList(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View arg0) {

                // Hiding the buttons also keeps the confirm button from being pressed twice.
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                progressBar.setProgress(0);
                // Each item advances the bar by one step, so three items give a max of 3, reached
                // after the last XML.
                maxProgress = items.size();
                progressBar.setMax(maxProgress);
                // Runs on the shared thread pool instead of the default serial executor.
                new IconDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        // The returned format is used to write the total size below.
        DecimalFormat df = ViewTextUtil.setTextAndCreateFormat((TextView) findViewById(R.id.txtTitle), message, "#,###.#");

        TextView txtDownLoadSize = (TextView) findViewById(R.id.txtDownLoadSize);
        // Sums item sizes, and the label shows the total as MB; an empty list shows zero.
        double d = 0;
        for(int i = 0; i < items.size(); i++)
            d += items.get(i).size;
        txtDownLoadSize.setText(FormatConverter.formatAndAppend(df, d, new StringBuilder("다운로드 사이즈 - "), "MB"));

        // The progress layout stays hidden until confirm swaps it in.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);

    }

    public class IconDownloadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created when the task is constructed in the click handler on the main thread, so work
         * posted to it runs on the main thread.
         */
        public Handler handler = new Handler();
        /**
         * Written in `onProgressUpdate` and read by `ProgressTextUpdater`.
         */
        public float percent;
        // outer dialog, read by ProgressTextUpdater
        final DownloadDialog dialog = DownloadDialog.this;

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(Void... arg0) {
            FileDownloader.setContext(context);

            // icon download
            String saveFile = PageExporter.localPath("https://app100.ixritra.example//download/wallet/icon/icon.xml");
            FileDownloader.setContext(context);
            // The icon file is fetched first, before any product XML.
            FileDownloader.download("https://app100.ixritra.example//download/wallet/icon/icon.xml", saveFile);

            // product info xml download
            for (ContentItem2 item : items) {
                FileDownloader.download(item.xmlUrl, PageExporter.localPath(item.xmlUrl));

                // The pre-increment publishes 1, 2, …, n, so three items publish 1, 2 and 3.
                publishProgress(++downloadedCount);

                // Cancellation is checked only after each download, so the current one always
                // finishes.
                if (isCancelled())
                    break;
            };

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... downloadedCount) {
            progressBar.setProgress(downloadedCount[0]);
            // Float arithmetic: two of five gives 40.0. With `maxProgress` set on confirm, this
            // stays within 0 to 100.
            percent = (downloadedCount[0] * 100.0f / maxProgress);
            // The text update goes through a new thread that posts back to `handler`.
            new Thread(new ProgressTextUpdater(this)).start();

        }

        @Override
        public void onPostExecute(Void result) {
            // `AsyncTask` skips `onPostExecute` after a cancel, so the save step runs only when
            // the task was not cancelled.
            new SaveProductInfoTask().execute();
        }
    }

    public class SaveProductInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(Void... arg0) {
            FileDownloader.setContext(context);
            String saveFile = PageExporter.localPath("https://app100.ixritra.example//download/wallet/icon/icon.xml");
            File iconFile = new File(saveFile);
            // A file that is absent or zero bytes long is downloaded again; files already present
            // are left alone.
            if (!iconFile.exists() || iconFile.length() == 0) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://app100.ixritra.example//download/wallet/icon/icon.xml", saveFile);
            }

            for (ContentItem2 item : items) {
                File xmlFile = new File(PageExporter.localPath(item.xmlUrl));
                if (!xmlFile.exists() || xmlFile.length() == 0) {
                    // 파일 없다면
                    FileDownloader.download(item.xmlUrl, PageExporter.localPath(item.xmlUrl));
                }
            }

            // version을 저장해둔다
            String version = PageExporter.getVersion(context);
            try {
                // The version is saved even if some downloads failed; any exception is ignored.
                FileDownloader.savePreference(context, "norveVex_updated_product_info_version", version);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // 갱신된 정보를 저장한다
            try {
                // Stores each item as a JSON object; `popularity` is saved under "hot" and
                // `description` under "desc".
                JSONArray array = new JSONArray();
                for (ContentItem2 item : items) {
                    JSONObject object = new JSONObject();
                    object.put("id", item.id);
                    object.put("name", item.name);
                    object.put("path", item.path);
                    object.put("size", item.size);
                    object.put("version", item.version);
                    object.put("hot", item.popularity);
                    object.put("desc", item.description);
                    object.put("img", item.imageUrl);
                    object.put("xml", item.xmlUrl);
                    array.put(object);
                }
                // If building or saving the JSON throws, nothing is stored, but the dialog is
                // still marked done and dismissed.
                FileDownloader.savePreference(context, "norveVex_updated_product_info", array.toString());
            } catch (Exception e) {
            }

            downloadDone = true;
            dismiss();
        }
    }
}
