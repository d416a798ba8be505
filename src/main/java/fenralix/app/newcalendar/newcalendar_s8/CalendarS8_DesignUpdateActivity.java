/*
 * Shows a progress screen while an AsyncTask downloads every file a chosen calendar design needs,
 * builds the calendar's pages, and then opens the next editing screen. onCreate starts
 * DesignDownloadTask and the pollRunnable watchdog together. The task's onProgressUpdate writes
 * the stage and progress fields. The watchdog reposts itself through the Handler every retryDelay
 * milliseconds and compares those fields with its previous snapshot; when nothing has moved
 * between two checks, it offers a retry that replaces the task, or a return to design selection.
 * Version numbers kept in SharedPreferences decide whether cached backgrounds and layouts are
 * fetched again.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import app.config.SizeCalculator;
import app.config.UrlBuilder;
import app.book.model.SelectedPhotos;
import app.storage.ImageUtils;
import common.CalendarUtils;
import app.storage.StoragePaths;
import calendar.CloseClickListener;
import app.upload.ConfirmDialog3;
import app.storage.FileDownloader;
import loader.GifLoader;
import helper.PathUtils;
import text.LayoutLoadTaskToken;
import calendar.CalendarBackground;
import calendar.CalendarProduct;
import products.LayoutLoader;
import products.ProductMatch;
import products.ProductRepository;
import calendarlayout.LayoutInfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;


import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.widgets.LoadingView;
import util.ListFactory;

public class CalendarS8_DesignUpdateActivity extends PhotoActivity {

    public static final int NO_STAGE = 0;

    /**
     * Arrives as the "Calendar" intent extra. The task fills in its design, product option and
     * pages, and then passes it to the next screen as an extra.
     */
    public CalendarProduct calendar;
    /**
     * Set by the task from LayoutLoader and sent to the image selection screen as the "Layout"
     * extra.
     */
    public LayoutInfo layout;
    /**
     * Set only on the non-cart path, to the first product whose keys contain this calendar's
     * product key. It is read only when the calendar has no backgrounds yet.
     */
    public ProductMatch matchedProduct;

    /**
     * Latest stage and step count written by onProgressUpdate. Both start at 0, and these are the
     * values the watchdog compares.
     */
    public int stage;
    public int progress;

    /**
     * Snapshot taken by the previous watchdog run. Setting both to -1 before a run means that run
     * cannot match; it only records a fresh snapshot.
     */
    public int lastStage;
    public int lastProgress;
    /**
     * Replaced on each retry. The back and decline paths cancel whichever instance is current.
     */
    public DesignDownloadTask downloadTask;

    /**
     * Read from the "fromcart" extra. It chooses how the design is looked up, whether saved
     * backgrounds are kept when pages are built, and which screen comes next.
     */
    public boolean fromCart;

    /**
     * Holds the stored background and layout version numbers under the keys built in
     * doInBackground.
     */
    public SharedPreferences prefs;
    public TextView statusText;

    public LoadingView loadingView;

    /**
     * Created in onCreate before the first watchdog run, because that run's finally block posts
     * through it.
     */
    public Handler handler;
    /**
     * While true, the watchdog reposts itself. The stall dialog and onDestroy set it to false to
     * stop the chain.
     */
    public Boolean retrying = false;
    /**
     * Interval between watchdog checks in milliseconds. The task must publish at least one
     * progress step within this window, or the retry prompt appears.
     */
    public int retryDelay = 50000;// 50 seconds

    /**
     * Watchdog example: the first run sees stage 0 and progress 0 against the -1 snapshot, records
     * (0, 0) and reposts. If no progress arrives in the next 50 seconds, the second run finds (0,
     * 0) again and shows the dialog.
     */
    public Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Both values must equal the snapshot, meaning no progress step was published
                // since the last check.
                if (lastStage == stage && progress == lastProgress) {
                    final ConfirmDialog3 confirm = new ConfirmDialog3(CalendarS8_DesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    confirm.show();

                    // Pending posts are removed and retrying is cleared, so the finally block does
                    // not repost while the dialog is open. The download task keeps running in the
                    // meantime.
                    handler.removeCallbacks(pollRunnable);
                    retrying = false;

                    confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // confirmed is read only after the dialog is dismissed, so it reflects
                            // the button the user chose.
                            if (confirm.confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An unfinished previous task is cancelled before the new
                                        // one starts. Its isCancelled checks then end it early,
                                        // and a cancelled AsyncTask does not receive
                                        // onPostExecute.
                                        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            downloadTask.cancel(true);
                                        }

                                        downloadTask = new DesignDownloadTask();
                                        downloadTask.execute();

                                        // Same reset as in onCreate, so the direct run below
                                        // records a new snapshot and, with retrying true, reposts
                                        // itself.
                                        lastStage = -1;
                                        lastProgress = -1;

                                        retrying = true;

                                        pollRunnable.run();
                                    }
                                });
                            } else {
                                // Declining leaves for design selection with the product code,
                                // cancels the download and clears the shared photo selection.
                                Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
                                intent.putExtra("Product", calendar.productCode);
                                startActivity(intent);
                                finish();
                                CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0, 0);

                                downloadTask.cancel(true);
                                SelectedPhotos.selected.clear();
                            }

                        }

                    });

                }

                // Runs whether or not the dialog was shown; the next check compares against these
                // values.
                lastStage = stage;
                lastProgress = progress;
            } finally {
                // Because this is in finally, the runnable reposts even if the body throws, as
                // long as retrying is still true.
                if (retrying) {
                    handler.postDelayed(pollRunnable, retryDelay);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android throws when a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.new_design_make_newcalendar);

        prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        calendar = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        statusText = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);

        GifImageView gifDownload = (GifImageView) findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifDownload, this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));

        // The task and watchdog start together. lastStage and lastProgress at -1 keep the first
        // check from reporting a stall.
        downloadTask = new DesignDownloadTask();
        downloadTask.execute();

        lastStage = -1;
        lastProgress = -1;

        retrying = true;

        // The Handler is created on the UI thread. Every watchdog run and its dialog therefore
        // execute on the same thread where onProgressUpdate writes stage and progress.
        handler = new Handler();

        // Direct first run. It records the snapshot and, because retrying is true, schedules the
        // next check.
        pollRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the watchdog chain. The download task is not cancelled here.
        handler.removeCallbacks(pollRunnable);
        retrying = false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only leaves this screen through this confirm
        // dialog.
        Dialog dialog = new ConfirmDialog3(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // On decline nothing happens, and the task and watchdog keep running.
                if (((ConfirmDialog3) dialog).confirmed) {
                    Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
                    intent.putExtra("Product", calendar.productCode);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);

                    downloadTask.cancel(true);
                    SelectedPhotos.selected.clear();
                }

            }

        });

    }

    /**
     * Downloads every file the chosen calendar design needs, then builds its pages. completed
     * becomes true only after the last step. Every cancellation check or failed download returns early and leaves it
     * false.
     */
    public class DesignDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * completed is set only as the final step. The two flags record that a stored version is
         * lower than the design's or the layout's version, which forces cached files to be fetched
         * again and the new version to be saved.
         */
        public boolean completed = false, backgroundOutdated = false, layoutOutdated = false;

        @Override
        public void onPreExecute() {
            // The range is set before any progress arrives; onProgressUpdate passes a whole-number
            // percentage.
            loadingView.setRange(100, 0);
        }

        @Override
        public Void doInBackground(Void... params) {
            // All three directories are created before any download writes into them.
            String backgroundDir = StoragePaths.calendarBackgroundDir;
            ImageUtils.ensureDirectory(backgroundDir);

            String layoutDir = StoragePaths.calendarLayoutDir;
            ImageUtils.ensureDirectory(layoutDir);

            String gridDir = StoragePaths.calendarGridDir;
            ImageUtils.ensureDirectory(gridDir);

            // From the cart, the calendar already has backgrounds. Its design object is looked up
            // again, and each background's background and layout files are fetched only when
            // missing.
            if (fromCart) {
                // First template whose product keys contain this product's layout key and whose
                // design id matches wins. If none matches, calendar.design is left as it was.
                for (CalendarDesign template : new ProductRepository(CalendarS8_DesignUpdateActivity.this).templates) {
                    if (template.productKeys.contains(CalendarUtils.productKey(calendar.productCode)) && calendar.designId.equals(template.designId)) {
                        calendar.design = template;
                        break;
                    }
                }

                for (CalendarBackground cb : calendar.backgrounds) {
                    String path = StoragePaths.calendarBackgroundDir;
                    String fileName = cb.backgroundFile;
                    String uri = "https://app100.ixritra.example/download/calendar_s9/background/" + fileName;
                    File file = new File(PathUtils.join(path, fileName));
                    if (!file.exists()) {
                        FileDownloader.setContext(CalendarS8_DesignUpdateActivity.this);
                        // A failed download returns null with completed still false, which
                        // onPostExecute reports as a failure.
                        if (!FileDownloader.download(path, fileName, uri)) return null;
                    }

                    path = StoragePaths.calendarLayoutDir;
                    fileName = cb.layoutFile;
                    uri = "https://app100.ixritra.example/download/calendar_s9/layout/" + fileName;
                    file = new File(PathUtils.join(path, fileName));
                    if (!file.exists()) {
                        FileDownloader.setContext(CalendarS8_DesignUpdateActivity.this);
                        if (!FileDownloader.download(path, fileName, uri)) return null;
                    }
                }
            } else {
                // The first product containing the key wins. If none matches, matchedProduct keeps
                // its earlier value.
                for (ProductMatch pm : new ProductRepository(CalendarS8_DesignUpdateActivity.this).products) {
                    if (pm.productKeys.contains(CalendarUtils.productKey(calendar.productCode))) {
                        matchedProduct = pm;
                        break;
                    }
                }
            }

            // Constructed here; its layoutInfo is read after the background stage.
            LayoutLoader layoutLoader = new LayoutLoader(CalendarS8_DesignUpdateActivity.this);

            // Background versions are tracked per design id and product keys, and layout versions
            // per product keys only. Several designs on the same product keys therefore share one
            // stored layout version.
            String bgVersionKey = "CalendarBackgroundVersion_" + calendar.designId + "_" + calendar.design.productKeys;
            String layoutVersionKey = "CalendarLayoutVersion_" + calendar.design.productKeys;

            // A missing key reads as 0, so on the first run any design version above 0 counts as
            // outdated and forces the backgrounds to be downloaded again.
            if (calendar.design.version > prefs.getInt(bgVersionKey, 0)) {
                backgroundOutdated = true;
            }

            // Background files already handled in this loop, so pages that share a background are
            // counted without a second download.
            ArrayList<String> downloadedPage = ListFactory.newList();
            int count = 0;
            // Two stage 1 steps per page: the background and its thumbnail. For example, 13 pages
            // give a total of 26, and each page adds 2 whether it downloads or skips, so count
            // ends at 26.
            int total = calendar.design.pages.size() * 2;
            for (CalendarDesign.Page calendarPage : calendar.design.pages) {
                // Pages whose label lacks "page" get their layout, layout thumbnail and grid here.
                // These files are fetched only when missing and publish no progress.
                if (!calendarPage.label.contains("page")) {
                    String fileName = calendarPage.layoutFile;
                    File file = new File(PathUtils.join(layoutDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(layoutDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName))) return null;
                    }
                    if (isCancelled()) return null;

                    // The thumbnail name is derived from the layout name; for example, "m01.xml"
                    // becomes "m01_thumb.jpg".
                    fileName = fileName.replace(".xml", "_thumb.jpg");
                    file = new File(PathUtils.join(layoutDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(layoutDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName))) return null;
                    }
                    if (isCancelled()) return null;

                    // grid image download
                    fileName = calendarPage.gridFile;
                    file = new File(PathUtils.join(gridDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(gridDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/grid/", fileName))) return null;
                    }
                    if (isCancelled()) return null;
                }

                // Linear scan that sets pass when this page's background was already handled
                // earlier in the loop.
                boolean pass = false;
                for (String s : downloadedPage) {
                    if (s.equals(calendarPage.backgroundFile)) {
                        pass = true;
                    }
                }

                // A shared background still adds its two steps, so count still reaches total.
                if (pass) {
                    count += 2;
                    publishProgress(1, count, total);
                } else {
                    String fileName = calendarPage.backgroundFile;
                    File file = new File(PathUtils.join(backgroundDir, fileName));
                    // An outdated version forces a download even over an existing file; otherwise
                    // only missing files are fetched.
                    if (backgroundOutdated) {
                        String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName);
                        if (!FileDownloader.downloadInto(new StringBuilder(), backgroundDir, fileName, uri)) return null;
                    } else if (!file.exists()) {
                        String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName);
                        if (!FileDownloader.downloadInto(new StringBuilder(), backgroundDir, fileName, uri)) return null;
                    }
                    publishProgress(1, ++count, total);
                    if (isCancelled()) return null;

                    // Same naming rule as for layout thumbnails. A name without ".xml" is left
                    // unchanged.
                    fileName = fileName.replace(".xml", "_thumb.jpg");
                    file = new File(PathUtils.join(backgroundDir, fileName));
                    if (backgroundOutdated) {
                        String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName);
                        if (!FileDownloader.downloadInto(new StringBuilder(), backgroundDir, fileName, uri)) return null;
                    } else if (!file.exists()) {
                        String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName);
                        if (!FileDownloader.downloadInto(new StringBuilder(), backgroundDir, fileName, uri)) return null;
                    }
                    publishProgress(1, ++count, total);
                    if (isCancelled()) return null;

                    // Recorded only after both the background and its thumbnail succeeded.
                    downloadedPage.add(calendarPage.backgroundFile);
                }
            }

            layout = layoutLoader.layoutInfo;
            // Same stored-version rule as for backgrounds, keyed by product keys only.
            if (layout.version > prefs.getInt(layoutVersionKey, 0)) {
                layoutOutdated = true;
            }

            // The stage 2 loops below publish two steps per item in each matching group and two
            // per design page. The total is accumulated from those same collections, with 2 passed
            // to SizeCalculator.addSize.
            int layoutTotal = 0;
            int layoutCount = 0;

            for (int i = 0; i < layout.groups.size(); i++) {
                if (layout.groups.get(i).productKeys.contains(CalendarUtils.productKey(calendar.productCode))) {
                    layoutTotal = SizeCalculator.addSize(layout.groups.get(i).items, 2, layoutTotal);
                }
            }

            layoutTotal = SizeCalculator.addSize(calendar.design.pages, 2, layoutTotal);

            // For every group whose product keys include this calendar's key, each item's layout
            // file and then its thumbnail are fetched; when layoutOutdated is set, this happens
            // even if the files already exist.
            for (int i = 0; i < layout.groups.size(); i++) {
                if (layout.groups.get(i).productKeys.contains(CalendarUtils.productKey(calendar.productCode))) {
                    for (int j = 0; j < layout.groups.get(i).items.size(); j++) {
                        String fileName = layout.groups.get(i).items.get(j).layoutFile;
                        File file = new File(PathUtils.join(layoutDir, fileName));
                        if (layoutOutdated) {
                            String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName);
                            if (!FileDownloader.downloadInto(new StringBuilder(), layoutDir, fileName, uri)) return null;
                        } else if (!file.exists()) {
                            String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName);
                            if (!FileDownloader.downloadInto(new StringBuilder(), layoutDir, fileName, uri)) return null;
                        }
                        publishProgress(2, ++layoutCount, layoutTotal);
                        if (isCancelled()) return null;

                        fileName = layout.groups.get(i).items.get(j).thumbFile;
                        file = new File(PathUtils.join(layoutDir, fileName));
                        if (layoutOutdated) {
                            String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName);
                            if (!FileDownloader.downloadInto(new StringBuilder(), layoutDir, fileName, uri)) return null;
                        } else if (!file.exists()) {
                            String uri = UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName);
                            if (!FileDownloader.downloadInto(new StringBuilder(), layoutDir, fileName, uri)) return null;
                        }
                        publishProgress(2, ++layoutCount, layoutTotal);
                        if (isCancelled()) return null;
                    }
                }
            }

            // Each design page's layout and background are fetched only when missing. The grid
            // publishes no step, which keeps the count at two per page as in the total.
            for (int i = 0; i < calendar.design.pages.size(); i++) {
                String fileName = calendar.design.pages.get(i).layoutFile;
                File file = new File(PathUtils.join(layoutDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(layoutDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName))) return null;
                }
                publishProgress(2, ++layoutCount, layoutTotal);
                if (isCancelled()) return null;

                fileName = calendar.design.pages.get(i).backgroundFile;
                file = new File(PathUtils.join(backgroundDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(backgroundDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName))) return null;
                }
                publishProgress(2, ++layoutCount, layoutTotal);
                if (isCancelled()) return null;

                // grid image download
                fileName = calendar.design.pages.get(i).gridFile;
                file = new File(PathUtils.join(gridDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(gridDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/grid/", fileName))) return null;
                }
                if (isCancelled()) return null;
            }

            // Saving the versions last means they are stored only when every download above has
            // completed without cancellation or failure.
            SharedPreferences.Editor editor = prefs.edit();
            if (backgroundOutdated) {
                editor.putInt(bgVersionKey, calendar.design.version);
            }
            if (layoutOutdated) {
                editor.putInt(layoutVersionKey, layout.version);
            }
            // commit writes synchronously on this background thread; its boolean result is not
            // checked.
            editor.commit();

            // When the calendar has no backgrounds yet, the matched product's option is set first,
            // so it is in place when buildPages runs.
            if (calendar.backgrounds.size() == 0) {
                calendar.productOption = matchedProduct.productOption;
                calendar.buildPages(CalendarS8_DesignUpdateActivity.this, true);
            }

            // Three stage 3 steps per background: background, layout and grid. For example, 12
            // backgrounds give a total of 36.
            int total1 = calendar.backgrounds.size() * 3;
            int count1 = 0;
            for (int i = 0; i < calendar.backgrounds.size(); i++) {
                String fileName = calendar.backgrounds.get(i).backgroundFile;
                File file = new File(PathUtils.join(backgroundDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(backgroundDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName))) return null;
                }
                publishProgress(3, ++count1, total1);
                if (isCancelled()) return null;

                fileName = calendar.backgrounds.get(i).layoutFile;
                file = new File(PathUtils.join(layoutDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(layoutDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/layout/", fileName))) return null;
                }
                publishProgress(3, ++count1, total1);
                if (isCancelled()) return null;

                fileName = calendar.backgrounds.get(i).gridFile;
                // An empty grid name skips the download, but the step is still published, so
                // count1 reaches total1.
                if (!fileName.isEmpty()) {
                    file = new File(PathUtils.join(gridDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(gridDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/grid/", fileName))) return null;
                    }
                }
                publishProgress(3, ++count1, total1);
                if (isCancelled()) return null;
            }

            String stickerDir = StoragePaths.calendarIconDir;
            Vector<CalendarPage> duplicatePage = null;
            // On the non-cart path, backgrounds are cleared and pages are built with true. From
            // the cart, pages are built with false and the existing backgrounds are kept. The
            // returned pages drive the last download loop.
            if(!fromCart) {
                calendar.backgrounds.clear();
                duplicatePage = calendar.buildPages(CalendarS8_DesignUpdateActivity.this, true);
            }
            else{
                duplicatePage = calendar.buildPages(CalendarS8_DesignUpdateActivity.this, false);
            }
            ImageUtils.ensureDirectory(stickerDir);
            // This loop publishes no progress and checks no cancellation, so while its downloads
            // run, the watchdog sees unchanged values.
            for (int i = 0; i < duplicatePage.size(); i++) {
                CalendarPage p = duplicatePage.get(i);
                String fileName = p.getBackgroundFile();
                File file = new File(PathUtils.join(backgroundDir, fileName));
                if (!file.exists()) {
                    if (!FileDownloader.download(backgroundDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/background/", fileName))) return null;
                }

                // Each sticker is fetched from the icon folder into stickerDir.
                for (int j = 0; j < p.stickers.size(); j++) {
                    fileName = p.stickers.get(j).fileName;
                    file = new File(PathUtils.join(stickerDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(stickerDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/icon/", fileName))) return null;
                    }
                }
                // This is the same directory as gridDir; page icons are fetched from the grid
                // folder.
                String frameDir = StoragePaths.calendarGridDir;
                ImageUtils.ensureDirectory(frameDir);

                for (int k = 0; k < p.icons.size(); k++) {
                    fileName = p.icons.get(k).fileName;
                    file = new File(PathUtils.join(frameDir, fileName));
                    if (!file.exists()) {
                        if (!FileDownloader.download(frameDir, fileName, UrlBuilder.build(CalendarS8_DesignUpdateActivity.this, new StringBuilder(), "https://app100.ixritra.example/", "download/calendar_s9/grid/", fileName))) return null;
                    }
                }
            }

            // Static hand-off to the image selection screen. It is set before completed, so the
            // pages are in place whenever completed is true.
            CalendarS8_SelectImageActivity.calendarPages = duplicatePage;

            completed = true;
            return null;
        }


        @Override
        public void onProgressUpdate(Integer... values) {
            // values holds the stage, the step count and the step total. The shown publishProgress
            // calls pass stages 1, 2 and 3 only.
            int stage = values[0];
            String s = null;

            switch (stage) {
                case 0:
                    s = "커버레이아웃 업데이트중";
                    break;
                case 1:
                    s = "배경템플릿 업데이트중";
                    break;
                case 2:
                    s = "레이아웃 업데이트중";
                    break;
                case 3:
                    s = "그리드 업데이트중";
                    break;
                case 4:
                    s = "썸네일 업데이트중";
                    break;
                case 5:
                    s = "업데이트 완료";
                    break;
                default:
                    s = "";
                    break;
            }

            // Integer percentage; for example, step 5 of 26 gives 500 / 26 = 19.
            int p = (values[1] * 100 / values[2]);
            loadingView.setProgress(p);
            // The status text is the stage label, a space, the count and "/"; appendAndSet
            // receives that text, the total and the view.
            LayoutLoadTaskToken.appendAndSet(UrlBuilder.concat(s, " ").append(values[1]).append("/"), values[2], statusText);

            // Written on the UI thread, which is also where the watchdog reads these values.
            CalendarS8_DesignUpdateActivity.this.stage = values[0];
            CalendarS8_DesignUpdateActivity.this.progress = values[1];

        }

        @Override
        public void onPostExecute(Void result) {

            // Only a task that was not cancelled navigates; a replaced or abandoned task leaves
            // the screen alone.
            if (!isCancelled()) {

                if (this.completed) {
                    statusText.setText("업데이트 완료");
                    loadingView.setProgress(loadingView.max);
                    Intent intent;
                    if (fromCart) {
                        // An orientation of "portrait" opens the portrait editor; any other value
                        // opens the landscape one.
                        String s = CalendarUtils.orientation(calendar.productCode);
                        if (s.equals("portrait")) {
                            intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_MakeProductActivity.class);
                        } else {
                            intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_MakeProductLandscapeActivity.class);
                        }
                        intent.putExtra("Calendar", calendar);
                        intent.putExtra("fromcart", true);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        // On the non-cart path, the calendar and layout go as extras, and the page
                        // list goes through the static field set in doInBackground.
                        intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_SelectImageActivity.class);
                        intent.putExtra("Calendar", calendar);
                        intent.putExtra("Layout", layout);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                } else {
                    // This branch covers any early return from doInBackground. The user goes back
                    // to design selection, and the shared photo selection is cleared.
                    Toast.makeText(CalendarS8_DesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
                    intent.putExtra("Product", calendar.productCode);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);

                    SelectedPhotos.selected.clear();
                }
            }
        }

    }
}
