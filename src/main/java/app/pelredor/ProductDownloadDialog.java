/*
 * Dialog that offers to update the cached product files and then downloads them. onCreate loads
 * the product list and shows its summed size; the confirm button sizes the progress bar and starts
 * IconDownloadTask, which downloads icon.xml and each product's XML and reports a running count.
 * When it ends, it starts ProductInfoSaveTask, which retries only cache files that are missing or
 * empty, stores the latest version and the product list as JSON preferences, then sets completed
 * and dismisses. The tasks and the UI share the products list and the counters on the dialog.
 */
package app.pelredor;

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

import app.aluminum.util.ViewTextUtil;
import app.book.model.ContentItem2;
import cache.CachePathResolver;
import app.norvevex.FormatConverter;
import app.storage.FileDownloader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

public class ProductDownloadDialog extends Dialog {
    /**
     * Set true only at the end of ProductInfoSaveTask; closing with the close button leaves it
     * false.
     */
    public boolean completed;
    public ProgressBar progressBar;
    public Context context;
    /**
     * Incremented on the download thread once per product and published as the progress value.
     */
    public int downloadedCount;
    public IconDownloadTask downloadTask;
    public String message;
    public ArrayList<ContentItem2> products;
    /**
     * Set from the product count when confirm is pressed; it is both the bar maximum and the
     * percent denominator.
     */
    public int totalCount;

    /**
     * Second stage, started from IconDownloadTask.onPostExecute.
     */
    public class ProductInfoSaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void[] voidArr) {
            File downloads_cache;
            FileDownloader.setContext(context);
            String iconXmlPath = CachePathResolver.getCachePath("https://app100.printservice.example//download/polaroid/icon/icon.xml");
            downloads_cache = new File(iconXmlPath);
            // The icon list is downloaded here only when its cache file is missing or zero length.
            if (!downloads_cache.exists() || downloads_cache.length() == 0) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://app100.printservice.example//download/polaroid/icon/icon.xml", iconXmlPath);
            }
            Iterator<ContentItem2> it = products.iterator();
            while (it.hasNext()) {
                String contentXmlUrl = it.next().xmlUrl;
                File contentXmlCache = new File(CachePathResolver.getCachePath(contentXmlUrl));
                // Same rule for each product's XML: an existing non-empty cache file is kept as it
                // is.
                if (!contentXmlCache.exists() || contentXmlCache.length() == 0) {
                    FileDownloader.download(contentXmlUrl, CachePathResolver.getCachePath(contentXmlUrl));
                }
            }
            String v = CachePathResolver.getLatestVersion(context);
            // A failure to save the version is ignored and the task still returns normally.
            try {
                FileDownloader.savePreference(context, "printPolaroid_updated_product_info_version", v);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        /**
         * Runs on the UI thread after the background downloads. Each product becomes one JSON
         * object, and the whole array is stored as a single preference string.
         */
        @Override
        public void onPostExecute(Void result) {

            try {
                JSONArray jarr = new JSONArray();

                for (ContentItem2 item : products) {
                    {
                        JSONObject jobj = new JSONObject();
                        jobj.put("category_no", item.categoryNo);
                        jobj.put("category_name", item.categoryName);
                        jobj.put("id", item.id);
                        jobj.put("name", item.name);
                        jobj.put("path", item.path);
                        jobj.put("size", item.size);
                        jobj.put("version", item.version);
                        // The stored key is "hot" although the value comes from popularity.
                        jobj.put("hot", item.popularity);
                        jobj.put("desc", item.description);
                        jobj.put("img", item.imageUrl);
                        jobj.put("xml", item.xmlUrl);
                        jarr.put(jobj);
                    }
                }

                FileDownloader.savePreference(context,
                        "printPolaroid_updated_product_info", jarr.toString());
            } catch (Exception exception) {
                // do nothing
                // when exception occurred value not stored
            }

            // Reached even when building or saving the JSON failed, so the dialog always closes
            // here.
            completed = true;
            dismiss();
        }

    }

    /**
     * First stage: unlike ProductInfoSaveTask, it downloads every file regardless of what is
     * cached.
     */
    public class IconDownloadTask extends AsyncTask<Void, Integer, Void> {
        public float progressPercent;
        public TextView percentText;
        /**
         * Created when the task is constructed in the confirm click handler, so it posts to the
         * main thread.
         */
        public Handler handler = new Handler();

        @Override
        public Void doInBackground(Void[] voidArr) {
            FileDownloader.setContext(context);
            String iconXmlPath = CachePathResolver.getCachePath("https://app100.printservice.example//download/polaroid/icon/icon.xml");
            FileDownloader.setContext(context);
            FileDownloader.download("https://app100.printservice.example//download/polaroid/icon/icon.xml", iconXmlPath);

            Iterator<ContentItem2> it = products.iterator();
            while (it.hasNext()) {
                String contentXmlUrl = it.next().xmlUrl;
                FileDownloader.download(contentXmlUrl, CachePathResolver.getCachePath(contentXmlUrl));
                downloadedCount = downloadedCount + 1;
                publishProgress(Integer.valueOf(downloadedCount));
                // Checked after each file, so a cancelled task still finishes the current download
                // and its progress update first.
                if (isCancelled()) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer[] numArr) {
            progressBar.setProgress(numArr[0].intValue());

            // Example: with 10 products totalCount is 10, so a count of 5 gives 50.
            progressPercent = numArr[0] * 100.0F / totalCount;
            // Each update starts a new thread, and that thread only posts the text change back
            // through the handler.
            Thread t = new Thread(new ProgressUpdater(this));
            t.start();
        }

        @Override
        public void onPreExecute() {

        }

        /**
         * The save stage starts only after every product was tried, or after an early return on
         * cancel.
         */
        @Override
        public void onPostExecute(Void result) {
            new ProductInfoSaveTask().execute(new Void[0]);
        }

    }

    public ProductDownloadDialog(Context context) {
        super(context);
        this.completed = false;
        this.downloadedCount = 0;
        // Title text shown by onCreate.
        this.message = "폴라로이드사진인화 서비스를\n업데이트 합니다.";
        this.products = new ArrayList<>();
        this.context = context;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A color value of 0 is fully transparent, so only the layout's own background is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the dialog do not close it, so it closes only through close or after
        // saving.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);
        // The product list is read here, before any button can start a task that reads it.
        this.products.addAll(CachePathResolver.loadProducts(this.context));
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView txtPercentValue = (TextView) findViewById(R.id.txtPercentValue);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                // A product count of 0 gives a maximum of 0 and no progress updates, so the
                // percent is never divided by zero.
                progressBar.setProgress(0);
                // Both the bar maximum and the percent denominator are the product count.
                totalCount = products.size();
                progressBar.setMax(totalCount);


                downloadTask = new IconDownloadTask();
                // Set before the task starts because ProgressUpdater writes the percent into this
                // view.
                downloadTask.percentText = (TextView) findViewById(R.id.txtPercentValue);
                // Runs on the shared thread pool instead of the default serial executor.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Sets the title text and returns a format with at most one decimal place and grouping
        // commas.
        DecimalFormat createFormat = ViewTextUtil.setTextAndCreateFormat((TextView) findViewById(R.id.txtTitle), this.message, "#,###.#");
        TextView txtDownLoadSize = (TextView) findViewById(R.id.txtDownLoadSize);
        StringBuilder builder = new StringBuilder();
        builder.append("다운로드 사이즈 - ");
        double doubleValue = 0.0d;
        // Sizes are added as doubles; for example 1.5 and 2.25 give 3.75, shown with the unit MB.
        for (int i = 0; i < this.products.size(); i++) {
            doubleValue += this.products.get(i).size;
        }
        txtDownLoadSize.setText(FormatConverter.formatAndAppend(createFormat, doubleValue, builder, "MB"));
        // The progress area stays hidden until confirm is pressed.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }
}
