/*
 * A dialog that refreshes the split-photo-print product files. When it is created it loads the
 * product and icon lists and shows an estimated download size. On confirm it starts
 * XmlDownloadTask and ImageDownloadTask in parallel. Both tasks bump the shared doneCount under
 * the dialog's lock and drive one progress bar. Each task sets its own flag, productsDone or
 * imagesDone. When both flags are set, either task's onPostExecute starts ProductDownloadTask.
 * That task re-fetches missing or empty files, stores the product list as JSON and dismisses the
 * dialog with completed set.
 */
package app.elbetia.download;

import app.aluminum.util.ViewTextUtil;

import app.config.SizeCalculator;

import app.norvevex.FormatConverter;
import app.norvevex.SqlHelper;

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

import app.book.model.BookInfo;
import app.book.model.ContentItem2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;
import text.TextBuilder;

public class ProductDownloadDialog extends Dialog {
    /**
     * Becomes true only just before the dismiss in ProductDownloadTask.onPostExecute. The close
     * button leaves it false, so a dismiss listener can tell a finished update from a cancel.
     */
    public boolean completed = false;
    /**
     * Shared by both download tasks. Every increment happens under a lock on this dialog, so
     * increments from the two threads are not lost.
     */
    public int doneCount = 0;
    public ProgressBar progressBar;
    public String message = "분할사진인화 서비스를\n업데이트 합니다.";
    /**
     * Set by XmlDownloadTask and by ProductDownloadTask once all their files are done.
     * ProductDownloadTask's onPreExecute resets it to false.
     */
    public boolean productsDone = false;
    public Context context;
    public boolean imagesDone = false;
    /**
     * The progress bar's maximum and the divisor for both tasks' percent values. It stays 0 until
     * confirm is pressed.
     */
    public int totalSteps;
    public ArrayList<ContentItem2> productList;
    public ArrayList<BookInfo> iconList;

    public ProductDownloadDialog(Context context) {
        super(context);
        productList = new ArrayList<>();
        iconList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);
        // Loaded once here. The size estimate and all three tasks iterate these lists.
        productList.addAll(FileHelper.loadProducts(context));
        iconList.addAll(FileHelper.loadIcons(context));
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // The max is the SizeCalculator result for the product list plus one step per
                // icon.
                int productCount = SizeCalculator.calculate(productList, 2, 2);
                totalSteps = productCount + iconList.size();
                progressBar.setMax(totalSteps);
                // Both tasks run side by side on the thread pool instead of AsyncTask's default
                // serial executor. The constructor argument is ignored.
                XmlDownloadTask xmlTask = new XmlDownloadTask(null);
                xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                ImageDownloadTask imageTask = new ImageDownloadTask(null);
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Sets the title text and returns the formatter, with pattern "#,###.#", that is used for
        // the size line below.
        DecimalFormat decimalFormat = ViewTextUtil.setTextAndCreateFormat((TextView) findViewById(R.id.txtTitle), message, "#,###.#");
        TextView downloadSizeText = (TextView) findViewById(R.id.txtDownLoadSize);
        // Each product or icon is counted as 0.05 MB. For example, 12 products and 8 icons give 20
        // × 0.05 = 1.0.
        float totalSize = (iconList.size() + productList.size()) * 0.05f;
        downloadSizeText.setText(FormatConverter.formatAndAppend(decimalFormat, totalSize, TextBuilder.startingWith("다운로드 사이즈 - "), "MB"));
        // The download area stays hidden until confirm swaps it in for the buttons.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    // Re-checks every file, fetches whatever is still missing and stores the product list
    public class ProductDownloadTask extends AsyncTask<Void, Void, Void> {
        public ProductDownloadTask(DownloadTaskTag tag) {
        }

        @Override
        public void onPreExecute() {
            // Both flags are cleared so the dismiss check in onPostExecute passes only after this
            // task's own doInBackground has set them again.
            imagesDone = false;
            productsDone = false;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the UI thread. It writes each product's fields under fixed JSON keys and
            // stores the whole array as one preference string. Any exception during this is
            // ignored, and the dismiss check still runs.
            ArrayList<ContentItem2> products = productList;
            Context context = ProductDownloadDialog.this.context;
            try {
                JSONArray array = new JSONArray();
                for (ContentItem2 item : products) {
                    JSONObject obj = new JSONObject();
                    obj.put("category_no", item.categoryNo);
                    obj.put("category_name", item.categoryName);
                    obj.put("id", item.id);
                    obj.put("name", item.name);
                    obj.put("path", item.path);
                    obj.put("size", item.size);
                    obj.put("version", item.version);
                    obj.put("hot", item.popularity);
                    obj.put("desc", item.description);
                    obj.put("img", item.imageUrl);
                    obj.put("xml", item.xmlUrl);
                    array.put(obj);
                }
                FileDownloader.savePreference(context, "elbeTia_updated_product_info", array.toString());
            } catch (Exception ignored) {
            }
            if (productsDone && imagesDone) {
                completed = true;
                dismiss();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            Context context = ProductDownloadDialog.this.context;
            for (ContentItem2 item : productList) {
                // A file that exists with a non-zero length is skipped. A missing or empty file is
                // downloaded again.
                File file = new File(FileHelper.getImagePath(FileDownloader.getFileName(item.imageUrl)));
                if (file.exists() && file.length() != 0) {
                    continue;
                }
                String imgUrl = item.imageUrl;
                FileDownloader.download(imgUrl, FileHelper.getImagePath(FileDownloader.getFileName(imgUrl)));
            }
            // Product images are done, so imagesDone is set before the XML and icon passes start.
            imagesDone = true;
            FileDownloader.setContext(context);
            // The shared icon and frame XML files are fetched only when they are missing or empty
            // locally.
            String iconPath = FileHelper.getXmlPath("https://downloads.ixritra.example//download/partition/icon/icon.xml");
            File iconFile = new File(iconPath);
            if (!iconFile.exists() || iconFile.length() == 0) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://downloads.ixritra.example//download/partition/icon/icon.xml", iconPath);
            }
            FileDownloader.setContext(context);
            String framePath = FileHelper.getXmlPath("https://downloads.ixritra.example//download/partition/frame.xml");
            File frameFile = new File(framePath);
            if (!frameFile.exists() || frameFile.length() == 0) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://downloads.ixritra.example//download/partition/frame.xml", framePath);
            }
            // Each product's XML is re-fetched under the same missing-or-empty rule.
            for (ContentItem2 item : productList) {
                File xmlFile = new File(FileHelper.getXmlPath(item.xmlUrl));
                if (xmlFile.exists() && xmlFile.length() != 0) {
                    continue;
                }
                String xmlUrl = item.xmlUrl;
                FileDownloader.download(xmlUrl, FileHelper.getXmlPath(xmlUrl));
            }

            // Icon images are stored in the image directory, named by the file name taken from the
            // icon path.
            for (BookInfo iconInfo : iconList) {
                File imgFile = new File(FileHelper.getImagePath(FileDownloader.getFileName(iconInfo.path)));
                if (imgFile.exists() && imgFile.length() != 0) {
                    continue;
                }
                String path = iconInfo.path;
                FileDownloader.download(path, FileHelper.getImagePath(FileDownloader.getFileName(path)));
            }
            // The current product version is saved as a preference. A failure to save is ignored.
            String version = FileHelper.getProductVersion(context);
            try {
                FileDownloader.savePreference(context, "elbeTia_updated_product_info_version", version);
            } catch (Exception ignored) {
            }
            // Set last, so onPostExecute sees both flags true only after every pass above has run.
            productsDone = true;
            return null;
        }
    }

    public class ImageDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Created with the thread that builds the task. Here that is the UI thread in the confirm
         * handler, so posted runnables update views there.
         */
        public Handler handler = new Handler();
        /**
         * Written in onProgressUpdate and read later by PercentUpdateRunnable2 on its own thread.
         */
        public float percent;

        public ImageDownloadTask(DownloadTaskTag tag) {
        }

        // Gives the percent runnables access to the enclosing dialog
        public ProductDownloadDialog getDialog() {
            return ProductDownloadDialog.this;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // Downloads every product image unconditionally, even if it is already on disk, and
            // publishes one progress step per image.
            if (!isCancelled()) {
                for (ContentItem2 item : productList) {
                    String imageUrl = item.imageUrl;
                    FileDownloader.download(imageUrl, FileHelper.getImagePath(FileDownloader.getFileName(imageUrl)));
                    Integer[] progress = new Integer[1];
                    synchronized (ProductDownloadDialog.this) {
                    doneCount++;
                    progress[0] = doneCount;
                    }
                    publishProgress(progress);
                    // Cancelling returns here with imagesDone still false. A cancelled AsyncTask
                    // gets onCancelled instead of onPostExecute, so no follow-up task starts.
                    if (isCancelled()) {
                        return null;
                    }
                }
                imagesDone = true;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Whichever of the two parallel tasks finishes second normally sees both flags set and
            // starts the final pass.
            if (productsDone && imagesDone) {
                new ProductDownloadTask(null).execute(new Void[0]);
            }
        }

        @Override
        public void onProgressUpdate(Integer[] values) {
            progressBar.setProgress(values[0]);
            // Progress value 3 with totalSteps 12 gives 3 × 100 / 12 = 25.0.
            percent = (values[0] * 100.0f) / totalSteps;
            // The label update goes through a new thread that posts back to this task's Handler.
            new Thread(new PercentUpdateRunnable2(this)).start();
        }
    }

    public class XmlDownloadTask extends AsyncTask<Void, Integer, Void> {
        public Handler handler = new Handler();
        public float percent;

        public XmlDownloadTask(SqlHelper tag) {
        }

        // Gives the percent runnables access to the enclosing dialog
        public ProductDownloadDialog getDialog() {
            return ProductDownloadDialog.this;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // Downloads the shared icon XML, the frame XML, every product XML and every icon
            // image, in that order. It skips no files and publishes one progress step after each.
            FileDownloader.setContext(context);
            String iconXmlPath = FileHelper.getXmlPath("https://downloads.ixritra.example//download/partition/icon/icon.xml");
            FileDownloader.setContext(context);
            FileDownloader.download("https://downloads.ixritra.example//download/partition/icon/icon.xml", iconXmlPath);
            Integer[] progress1 = new Integer[1];
            synchronized (ProductDownloadDialog.this) {
            doneCount++;
            progress1[0] = doneCount;
            }
            publishProgress(progress1);
            // A cancel after either shared file stops the task before the per-product files,
            // leaving productsDone false.
            if (!isCancelled()) {
                FileDownloader.setContext(context);
                String framePath = FileHelper.getXmlPath("https://downloads.ixritra.example//download/partition/frame.xml");
                FileDownloader.setContext(context);
                FileDownloader.download("https://downloads.ixritra.example//download/partition/frame.xml", framePath);
                Integer[] progress2 = new Integer[1];
                synchronized (ProductDownloadDialog.this) {
                doneCount++;
                progress2[0] = doneCount;
                }
                publishProgress(progress2);
                if (!isCancelled()) {
                    // A cancel inside either loop returns at once, so productsDone is set only
                    // when every file was attempted.
                    for (ContentItem2 item : productList) {
                        String xmlUrl = item.xmlUrl;
                        FileDownloader.download(xmlUrl, FileHelper.getXmlPath(xmlUrl));
                        Integer[] progress3 = new Integer[1];
                        synchronized (ProductDownloadDialog.this) {
                        doneCount++;
                        progress3[0] = doneCount;
                        }
                        publishProgress(progress3);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    for (BookInfo iconInfo : iconList) {
                        String path = iconInfo.path;
                        FileDownloader.download(path, FileHelper.getImagePath(FileDownloader.getFileName(path)));
                        Integer[] progress4 = new Integer[1];
                        synchronized (ProductDownloadDialog.this) {
                        doneCount++;
                        progress4[0] = doneCount;
                        }
                        publishProgress(progress4);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    // Only this task sets productsDone during the parallel phase. The image task
                    // sets imagesDone.
                    productsDone = true;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The same check as in ImageDownloadTask: whichever task finishes second normally
            // starts ProductDownloadTask.
            if (productsDone && imagesDone) {
                new ProductDownloadTask(null).execute(new Void[0]);
            }
        }

        @Override
        public void onProgressUpdate(Integer[] values) {
            progressBar.setProgress(values[0]);
            // Uses the same formula as the image task. Both tasks share totalSteps and doneCount,
            // so the two can publish interleaved values.
            percent = (values[0] * 100.0f) / totalSteps;
            new Thread(new PercentUpdateRunnable(this)).start();
        }
    }
}
