/*
 * Downloads and refreshes the design assets for an IxriTra project held in the static
 * productSession, then opens image selection or returns a result to the caller. onCreate starts a
 * ContentUpdateTask and the pollRunnable watchdog together. The task works through ordered phases:
 * background templates with their thumbnails, then layout files with their thumbnails, then design
 * package files. For each step it publishes a (phase, count, total) triple, which onProgressUpdate
 * shows and stores in currentPhase and currentProgress. The watchdog compares those fields with
 * the values it saw on its previous run and, when nothing changed, stops polling and asks whether
 * to retry. Stored versions in SharedPreferences decide whether existing files are fetched again,
 * and the fromCart and fromAiro extras change both the setup and where the screen goes when the
 * task ends.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;


import app.storage.FileDownloader;
import loader.GifLoader;

import app.book.model.SelectedPhotos;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import app.ixritra.ui.IxriTraDesignBackListener;
import app.ixritra.ui.IxriTraPage;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.IxritraLoader;

import app.upload.ConfirmDialog3;

import app.storage.ImageUtils;
import app.storage.StoragePaths;

import text.StringUtils;

import app.config.SizeCalculator;
import app.config.UrlBuilder;

import text.LayoutLoadTaskToken;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.PhotoActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.widgets.LoadingView;

import templates.LayoutInfo;
import text.TextBuilder;
import util.ListFactory;

/**
 * This screen updates the design files a ixritra needs before opening the next step. A watchdog
 * checks every pollDelay milliseconds and offers a retry when progress stops.
 */
public class IxriTraDesignUpdateActivity extends PhotoActivity {
    /**
     * Current download task; on retry it is replaced by a new instance, since an AsyncTask
     * instance can be executed only once.
     */
    public IxriTraDesignUpdateActivity.ContentUpdateTask updateTask;
    /**
     * Preference store opened in onCreate; it holds the per-product version keys and also per-file
     * versions keyed by the bare file name.
     */
    public SharedPreferences prefs;
    /**
     * Set from the "fromcart" extra; makes doInBackground resolve coverDesign and backDesign from
     * builder data, and on finish the screen returns a result instead of opening image selection.
     */
    public boolean fromCart;
    /**
     * Set from the "fromairo" extra; rebuilds builder data before loading, and on finish the
     * screen only sets a result and closes, with no failure toast.
     */
    public boolean fromAiro;
    public TextView statusText;
    public LoadingView loadingView;
    /**
     * Boxed flag read at the end of each watchdog run; only while it is true does the watchdog
     * reschedule itself.
     */
    public Boolean isRunning;
    /**
     * Layout description taken from the loader in doInBackground; its version and pages drive the
     * layout phase, and it is passed on to image selection.
     */
    public LayoutInfo layout;
    /**
     * Phase code and count from the latest onProgressUpdate, compared by the watchdog.
     */
    public int currentPhase;
    public int currentProgress;
    /**
     * Values the watchdog saw on its previous run; set to -1 before a first check so that check
     * cannot match a real phase.
     */
    public int lastPhase;
    public int lastProgress;
    /**
     * Delay between watchdog checks in milliseconds; 50000 means 50 seconds without a new progress
     * update brings up the retry prompt.
     */
    public int pollDelay;
    /**
     * Created in onCreate on the main thread, so posted watchdog runs execute there and may show
     * dialogs.
     */
    public Handler handler;
    /**
     * Package item list from the loader; each item's file name and version drive the final
     * download phase.
     */
    public DesignPackage designPackage;
    /**
     * Static project shared with other screens; it must be set before this screen starts, because
     * the task and both navigation paths dereference it.
     */
    public static IxriTraProject productSession;
    public String productName;
    /**
     * Watchdog that reposts itself through handler, so this same instance is what onDestroy and
     * the stall branch remove.
     */
    public Runnable pollRunnable;

    public IxriTraDesignUpdateActivity() {
        this.productName = "";
        this.isRunning = false;
        this.pollDelay = 50000;
        // Offers a retry when no progress was reported since the previous check.
        this.pollRunnable = new Runnable() {
            public void run() {
                try {
                    // Stall check: if the last update was phase 1 at count 7 and none has arrived
                    // since, both pairs are still (1, 7) and the prompt appears; any published
                    // step changes the count and skips it.
                    if(IxriTraDesignUpdateActivity.this.lastPhase == IxriTraDesignUpdateActivity.this.currentPhase && IxriTraDesignUpdateActivity.this.currentProgress == IxriTraDesignUpdateActivity.this.lastProgress) {
                        final ConfirmDialog3 dialog = new ConfirmDialog3(IxriTraDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                        dialog.show();
                        // Polling stops while the dialog is open; clearing isRunning also prevents
                        // the repost at the end of this run.
                        IxriTraDesignUpdateActivity.this.handler.removeCallbacks(IxriTraDesignUpdateActivity.this.pollRunnable);
                        IxriTraDesignUpdateActivity.this.isRunning = Boolean.valueOf(false);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Confirm: cancel any unfinished task with interruption and start
                                // a fresh one. Files already on disk are skipped by its existence
                                // checks unless the stored versions are older.
                                if(dialog.confirmed) {
                                    IxriTraDesignUpdateActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(IxriTraDesignUpdateActivity.this.updateTask != null && IxriTraDesignUpdateActivity.this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                                                IxriTraDesignUpdateActivity.this.updateTask.cancel(true);
                                            }

                                            IxriTraDesignUpdateActivity.this.updateTask = IxriTraDesignUpdateActivity.this.new ContentUpdateTask();
                                            IxriTraDesignUpdateActivity.this.updateTask.execute(new Void[0]);
                                            // Resetting to -1 and rerunning the watchdog at once
                                            // records the current values and restarts the
                                            // 50-second cycle; with -1 this immediate check cannot
                                            // report a stall.
                                            IxriTraDesignUpdateActivity.this.lastPhase = -1;
                                            IxriTraDesignUpdateActivity.this.lastProgress = -1;
                                            IxriTraDesignUpdateActivity.this.isRunning = Boolean.valueOf(true);
                                            IxriTraDesignUpdateActivity.this.pollRunnable.run();
                                        }
                                    });
                                } else {
                                    // Decline: go to design selection for the same product, cancel
                                    // the task and clear the shared photo selection, the same path
                                    // as a confirmed back press.
                                    Intent intent = new Intent(IxriTraDesignUpdateActivity.this, IxriTraDesignSelectActivity.class);
                                    intent.putExtra("Product", IxriTraDesignUpdateActivity.productSession.pageSpacing);
                                    intent.putExtra("Product_Name", IxriTraDesignUpdateActivity.this.productName);
                                    IxriTraDesignUpdateActivity.this.startActivity(intent);
                                    IxriTraDesignUpdateActivity.this.finish();
                                    IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                                    IxriTraDesignUpdateActivity.this.updateTask.cancel(true);
                                    SelectedPhotos.selected.clear();
                                }

                            }
                        });
                    }

                    // Remember this check's values for the next comparison.
                    IxriTraDesignUpdateActivity.this.lastPhase = IxriTraDesignUpdateActivity.this.currentPhase;
                    IxriTraDesignUpdateActivity.this.lastProgress = IxriTraDesignUpdateActivity.this.currentProgress;
                } catch (Throwable throwable) {
                    if(IxriTraDesignUpdateActivity.this.isRunning) {
                        IxriTraDesignUpdateActivity.this.handler.postDelayed(this, (long)IxriTraDesignUpdateActivity.this.pollDelay);
                    }

                    throw throwable;
                }

                // Normal path: reschedule only while isRunning, which the stall branch has just
                // cleared.
                if(IxriTraDesignUpdateActivity.this.isRunning) {
                    IxriTraDesignUpdateActivity.this.handler.postDelayed(this, (long)IxriTraDesignUpdateActivity.this.pollDelay);
                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background (color 0).
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(fenralix.app.R.layout.new_design_make_newcalendar);
        this.prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        this.productName = this.getIntent().getStringExtra("Product_Name");
        this.fromCart = this.getIntent().getBooleanExtra("fromcart", false);
        this.fromAiro = this.getIntent().getBooleanExtra("fromairo", false);
        this.statusText = (TextView)this.findViewById(fenralix.app.R.id.txtUpdateName);
        this.loadingView = (LoadingView)this.findViewById(fenralix.app.R.id.loadingView);
        GifLoader.load((GifImageView)this.findViewById(fenralix.app.R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        this.findViewById(fenralix.app.R.id.imClose).setOnClickListener(new IxriTraDesignBackListener(this));
        // The task may start before handler exists, because only the watchdog uses handler and its
        // first run happens after handler is assigned below.
        this.updateTask = new IxriTraDesignUpdateActivity.ContentUpdateTask();
        this.updateTask.execute(new Void[0]);
        // -1 ensures the first watchdog run records values instead of reporting a stall.
        this.lastPhase = -1;
        this.lastProgress = -1;
        this.isRunning = true;
        this.handler = new Handler();
        this.isRunning = true;
        // First check runs synchronously; it stores the current values and schedules the next
        // check 50 seconds later.
        this.pollRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending watchdog runs so no retry dialog appears for a destroyed activity;
        // clearing isRunning stops a run already in progress from reposting.
        this.handler.removeCallbacks(this.pollRunnable);
        this.isRunning = false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the screen until the dialog is confirmed;
        // declining leaves the screen and the task as they are.
        Dialog dialog = new ConfirmDialog3(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if(((ConfirmDialog3)dialogInterface).confirmed) {
                    Intent intent = new Intent(IxriTraDesignUpdateActivity.this, IxriTraDesignSelectActivity.class);
                    intent.putExtra("Product", IxriTraDesignUpdateActivity.productSession.pageSpacing);
                    intent.putExtra("Product_Name", IxriTraDesignUpdateActivity.this.productName);
                    IxriTraDesignUpdateActivity.this.startActivity(intent);
                    IxriTraDesignUpdateActivity.this.finish();
                    IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                    // cancel(true) interrupts the background thread; doInBackground also checks
                    // isCancelled between files and returns early.
                    IxriTraDesignUpdateActivity.this.updateTask.cancel(true);
                    SelectedPhotos.selected.clear();
                }

            }
        });
    }

    /**
     * Background worker that downloads missing or outdated files phase by phase. It publishes
     * phase 1 for backgrounds, 2 for layouts and 4 for design package files. Any failed download
     * returns null with succeeded still false, which onPostExecute treats as failure.
     */
    public class ContentUpdateTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Set true only as the last step of doInBackground.
         */
        public boolean succeeded = false;
        /**
         * True when the stored background version is below the cover design's version; then every
         * background file and thumbnail is downloaded again even if present.
         */
        public boolean backgroundOutdated = false;
        /**
         * True when the stored layout version is below layout.version; then every matching layout
         * file and thumbnail is downloaded again.
         */
        public boolean layoutOutdated = false;

        public ContentUpdateTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Coming from the cart: resolve coverDesign by matching note to a book code and copy
            // its memo, then resolve backDesign by matching extraText.
            if(IxriTraDesignUpdateActivity.this.fromCart) {
                IxritraBuilder builder = new IxritraBuilder(IxriTraDesignUpdateActivity.this, IxriTraDesignUpdateActivity.productSession.pageSpacing);
                for (BookItem book : builder.bookItems) {
                    if(IxriTraDesignUpdateActivity.productSession.note.equals(book.code)) {
                        IxriTraDesignUpdateActivity.productSession.coverDesign = book;
                        IxriTraDesignUpdateActivity.productSession.memo = book.memo;
                        break;
                    }
                }

                for (BookItem book : builder.bookItems) {
                    String extraText = IxriTraDesignUpdateActivity.productSession.extraText;
                    // A null or empty extraText defaults the back design to the cover design and
                    // sets extraText to its code, so the match below finds that same book if it is
                    // in the list.
                    if(extraText == null || extraText.equals("")) {
                        BookItem coverDesign;
                        IxriTraDesignUpdateActivity.productSession.backDesign = coverDesign = IxriTraDesignUpdateActivity.productSession.coverDesign;
                        IxriTraDesignUpdateActivity.productSession.extraText = coverDesign.code;
                    }

                    if(IxriTraDesignUpdateActivity.productSession.extraText.equals(book.code)) {
                        IxriTraDesignUpdateActivity.productSession.backDesign = book;
                        break;
                    }
                }
            }

            if(IxriTraDesignUpdateActivity.this.fromAiro) {
                // The builder is constructed and then discarded; no reference to it is kept.
                new IxritraBuilder(IxriTraDesignUpdateActivity.this, IxriTraDesignUpdateActivity.productSession.pageSpacing);
            }

            // The loader supplies layoutInfo and designPackage for this product.
            IxritraLoader loader = new IxritraLoader(IxriTraDesignUpdateActivity.this, IxriTraDesignUpdateActivity.productSession.pageSpacing, "11");
            // The background key combines note and product key, so each cover design tracks its
            // own version; the layout key below depends on the product key alone.
            String backgroundVersionKey = TextBuilder.startingWith("IxriTraBackgroundVersion_")
                    .append(IxriTraDesignUpdateActivity.productSession.note).append("_")
                    .append(ImageUtils.productKey(IxriTraDesignUpdateActivity.productSession.pageSpacing)).toString();
            String layoutVersionKey = TextBuilder.startingWith("IxriTraLayoutVersion_")
                    .append(ImageUtils.productKey(IxriTraDesignUpdateActivity.productSession.pageSpacing)).toString();
            String coverVersionKey = TextBuilder.startingWith("IxriTraCoverVersion_")
                    .append(IxriTraDesignUpdateActivity.productSession.note).append("_")
                    .append(ImageUtils.productKey(IxriTraDesignUpdateActivity.productSession.pageSpacing)).toString();
            String backgroundDir = StoragePaths.ixritraBackgroundDir;
            String layoutDir = StoragePaths.ixritraLayoutDir;
            String decoDir = StoragePaths.ixritraDecoDir;
            String previewDir = StoragePaths.ixritraPreviewDir;
            String shadowDir = StoragePaths.ixritraShadowDir;
            // Make sure every target directory exists before any download writes into it.
            ImageUtils.ensureDirectory(backgroundDir);
            ImageUtils.ensureDirectory(layoutDir);
            ImageUtils.ensureDirectory(decoDir);
            ImageUtils.ensureDirectory(previewDir);
            ImageUtils.ensureDirectory(shadowDir);
            // Missing keys read as 0, so on a first run any positive remote version counts as
            // newer.
            int backgroundVersion = IxriTraDesignUpdateActivity.this.prefs.getInt(backgroundVersionKey, 0);
            int layoutVersion = IxriTraDesignUpdateActivity.this.prefs.getInt(layoutVersionKey, 0);
            LayoutInfo layoutInfo = IxriTraDesignUpdateActivity.this.layout = loader.layoutInfo;
            IxriTraDesignUpdateActivity.this.designPackage = loader.designPackage;
            if(backgroundVersion < IxriTraDesignUpdateActivity.productSession.coverDesign.version) {
                this.backgroundOutdated = true;
            }

            if(layoutVersion < layoutInfo.version) {
                this.layoutOutdated = true;
            }

            IxriTraDesignUpdateActivity.this.prefs.getInt(coverVersionKey, 0);
            // File names handled in this run; a background item whose file name repeats is not
            // downloaded twice but still adds 2 to the count, so the total is reached.
            ArrayList doneFiles = ListFactory.newList();
            // Background total is two steps per item (file plus thumbnail) plus one per project
            // page; for example, 3 items and 4 pages give 10.
            int backgroundTotal = IxriTraDesignUpdateActivity.productSession.coverDesign.backgroundItems.size() * 2;
            Vector<IxriTraPage> pageList = IxriTraDesignUpdateActivity.productSession.pageList;
            if(pageList != null) {
                backgroundTotal += pageList.size();
            }

            int backgroundCount = 0;
            for (BookItem.BackgroundItem background : IxriTraDesignUpdateActivity.productSession.coverDesign.backgroundItems) {
                boolean alreadyDone = false;
                Iterator iterator = doneFiles.iterator();

                while(iterator.hasNext()) {
                    if((((String)iterator.next()).equals(background.fileName))) {
                        alreadyDone = true;
                        break;
                    }
                }

                if(alreadyDone) {
                    backgroundCount += 2;
                    this.publishProgress(new Integer[]{Integer.valueOf(1), Integer.valueOf(backgroundCount), Integer.valueOf(backgroundTotal)});
                } else {
                    String fileName = background.fileName;
                    File file = new File(StringUtils.concat(backgroundDir, fileName));
                    String url;
                    StringBuilder builder;
                    // When outdated, download unconditionally; otherwise download only when the
                    // file is missing.
                    if(this.backgroundOutdated) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        url = "https://files.ixritra.example//download/ixritra_s8/background/" + fileName;
                        builder = new StringBuilder();
                        // A downloadInto failure ends the task without success; files already
                        // fetched stay on disk.
                        if (!FileDownloader.downloadInto(builder, backgroundDir, fileName, url)) return null;
                    } else if(!file.exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        url = "https://files.ixritra.example//download/ixritra_s8/background/" + fileName;
                        builder = new StringBuilder();
                        if (!FileDownloader.downloadInto(builder, backgroundDir, fileName, url)) return null;
                    }

                    backgroundCount++;
                    this.publishProgress(new Integer[]{Integer.valueOf(1), Integer.valueOf(backgroundCount), Integer.valueOf(backgroundTotal)});
                    if(this.isCancelled()) {
                        return null;
                    }

                    // The thumbnail name replaces ".xml", so bg01.xml becomes bg01_thumb.jpg; a
                    // name without ".xml" is left unchanged.
                    String thumbName = fileName.replace(".xml", "_thumb.jpg");
                    File thumbFile = new File(StringUtils.concat(backgroundDir, thumbName));
                    String thumbUrl;
                    StringBuilder thumbBuilder;
                    if(this.backgroundOutdated) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        thumbUrl = "https://files.ixritra.example//download/ixritra_s8/background/" + thumbName;
                        thumbBuilder = new StringBuilder();
                        if (!FileDownloader.downloadInto(thumbBuilder, backgroundDir, thumbName, thumbUrl)) return null;
                    } else if(!thumbFile.exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        thumbUrl = "https://files.ixritra.example//download/ixritra_s8/background/" + thumbName;
                        thumbBuilder = new StringBuilder();
                        if (!FileDownloader.downloadInto(thumbBuilder, backgroundDir, thumbName, thumbUrl)) return null;
                    }

                    backgroundCount++;
                    this.publishProgress(new Integer[]{Integer.valueOf(1), Integer.valueOf(backgroundCount), Integer.valueOf(backgroundTotal)});
                    if(this.isCancelled()) {
                        return null;
                    }

                    // Recorded only after both the file and its thumbnail are in place.
                    doneFiles.add(background.fileName);
                }
            }

            Vector<IxriTraPage> backgroundPages = IxriTraDesignUpdateActivity.productSession.pageList;
            if(backgroundPages != null) {
                // Each project page's title names a background file, which is fetched only when
                // missing, regardless of backgroundOutdated.
                for (IxriTraPage page : backgroundPages) {
                    String title = page.title;
                    if(!new File(StringUtils.concat(backgroundDir, title)).exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        if (!FileDownloader.download(backgroundDir, title, "https://files.ixritra.example//download/ixritra_s8/background/" + title)) return null;
                    }

                    ++backgroundCount;
                    this.publishProgress(new Integer[]{Integer.valueOf(1), Integer.valueOf(backgroundCount), Integer.valueOf(backgroundTotal)});
                }
            }

            int layoutTotal = 0;
            // Layout total counts the elements of pages whose name contains the product's theme
            // key, passing factor 2 for file plus thumbnail, then adds one per project page; the
            // loops below advance layoutCount in the same steps.
            for (LayoutInfo.LayoutPage page : IxriTraDesignUpdateActivity.this.layout.pages) {
                if(page.name.contains(ImageUtils.themeKey(IxriTraDesignUpdateActivity.productSession.pageSpacing))) {
                    layoutTotal = SizeCalculator.accumulateCount(page.elements, 2, layoutTotal);
                }
            }

            Vector<IxriTraPage> countedPages = IxriTraDesignUpdateActivity.productSession.pageList;
            if(countedPages != null) {
                layoutTotal += countedPages.size();
            }

            int layoutCount = 0;
            for (LayoutInfo.LayoutPage page : IxriTraDesignUpdateActivity.this.layout.pages) {
                // Pages for other themes are skipped, using the same filter as the layoutTotal
                // count.
                if(!page.name.contains(ImageUtils.themeKey(IxriTraDesignUpdateActivity.productSession.pageSpacing))) {
                    continue;
                }

                for (LayoutInfo.LayoutElement element : page.elements) {
                    String name = element.name;
                    File file = new File(StringUtils.concat(layoutDir, name));
                    // Downloaded again when the layout version is newer, or fetched when the file
                    // is missing.
                    if(this.layoutOutdated || !file.exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        if (!FileDownloader.download(layoutDir, name, "https://files.ixritra.example//download/ixritra_s8/layout/" + name)) return null;
                    }

                    ++layoutCount;
                    this.publishProgress(new Integer[]{Integer.valueOf(2), Integer.valueOf(layoutCount), Integer.valueOf(layoutTotal)});
                    if(this.isCancelled()) {
                        return null;
                    }

                    String thumb = element.thumb;
                    File thumbFile = new File(StringUtils.concat(layoutDir, thumb));
                    if(this.layoutOutdated || !thumbFile.exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        if (!FileDownloader.download(layoutDir, thumb, "https://files.ixritra.example//download/ixritra_s8/layout/" + thumb)) return null;
                    }

                    ++layoutCount;
                    this.publishProgress(new Integer[]{Integer.valueOf(2), Integer.valueOf(layoutCount), Integer.valueOf(layoutTotal)});
                    if(this.isCancelled()) {
                        return null;
                    }
                }
            }

            Vector<IxriTraPage> layoutPages = IxriTraDesignUpdateActivity.productSession.pageList;
            if(layoutPages != null) {
                // Each page's memo names a layout file, which is fetched only when missing.
                for (IxriTraPage page : layoutPages) {
                    String memo = page.memo;
                    if(!new File(StringUtils.concat(layoutDir, memo)).exists()) {
                        FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                        if (!FileDownloader.download(layoutDir, memo, "https://files.ixritra.example//download/ixritra_s8/layout/" + memo)) return null;
                    }

                    ++layoutCount;
                    this.publishProgress(new Integer[]{Integer.valueOf(2), Integer.valueOf(layoutCount), Integer.valueOf(layoutTotal)});
                }
            }

            // Design package files are versioned one by one: the version stored under the file
            // name is compared with the item's version.
            int entryCount = IxriTraDesignUpdateActivity.this.designPackage.items.size();
            int downloadCount = 0;
            for (int i = 0; i < entryCount; i++) {
                String fileName = IxriTraDesignUpdateActivity.this.designPackage.items.get(i).fileName;
                File file = new File(StringUtils.concat(shadowDir, fileName));
                if(IxriTraDesignUpdateActivity.this.prefs.getInt(fileName, 0) < IxriTraDesignUpdateActivity.this.designPackage.items.get(i).version || !file.exists()) {
                    FileDownloader.setContext(IxriTraDesignUpdateActivity.this);
                    if (!FileDownloader.download(shadowDir, fileName, "https://files.ixritra.example//download/ixritra_s8/download/" + fileName)) return null;
                    // The version is committed right after each download, so a later failure keeps
                    // earlier files current, unlike the phase versions written at the end.
                    SharedPreferences.Editor editor = IxriTraDesignUpdateActivity.this.prefs.edit();
                    editor.putInt(fileName, IxriTraDesignUpdateActivity.this.designPackage.items.get(i).version);
                    editor.commit();
                }

                ++downloadCount;
                // Phase 4 progress counts items, whether downloaded or already current, out of the
                // item total.
                this.publishProgress(new Integer[]{Integer.valueOf(4), Integer.valueOf(downloadCount), Integer.valueOf(entryCount)});
                if(this.isCancelled()) {
                    return null;
                }
            }

            // For type "H" products, copy pageHeight and marginLeft from the cover entry whose key
            // equals the product path, with "^LF" appended when the session name is "LF"; without
            // a match the session keeps its values.
            if(ImageUtils.productType(IxriTraDesignUpdateActivity.productSession.pageSpacing).equals("H")) {
                IxritraBuilder builder = new IxritraBuilder(IxriTraDesignUpdateActivity.this, IxriTraDesignUpdateActivity.productSession.pageSpacing);
                for (CoverItem cover : builder.coverItems) {
                    String productPath = ImageUtils.productPath(IxriTraDesignUpdateActivity.productSession.pageSpacing);
                    if(IxriTraDesignUpdateActivity.productSession.name.equals("LF")) {
                        productPath = StringUtils.concat(productPath, "^LF");
                    }

                    if(productPath.equals(cover.key)) {
                        IxriTraDesignUpdateActivity.productSession.pageHeight = cover.pageHeight;
                        IxriTraDesignUpdateActivity.productSession.marginLeft = cover.marginLeft;
                        break;
                    }
                }
            }

            // Versions are stored only after every phase has finished. A cancelled or failed run returns
            // early and never gets here, so the stored versions stay old and the next run
            // downloads again.
            SharedPreferences.Editor editor = IxriTraDesignUpdateActivity.this.prefs.edit();
            if(this.backgroundOutdated) {
                editor.putInt(backgroundVersionKey, IxriTraDesignUpdateActivity.productSession.coverDesign.version);
            }

            if(this.layoutOutdated) {
                editor.putInt(layoutVersionKey, IxriTraDesignUpdateActivity.this.layout.version);
            }

            editor.commit();
            // Success is flagged only after the versions are committed.
            this.succeeded = true;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task does nothing here; the paths that cancel it either navigate away
            // themselves or start a new task.
            if(!this.isCancelled()) {
                if(this.succeeded) {
                    IxriTraDesignUpdateActivity.this.statusText.setText("업데이트 완료");
                    IxriTraDesignUpdateActivity.this.loadingView.setProgress(IxriTraDesignUpdateActivity.this.loadingView.progress);
                    // Callers from the cart or the fromAiro path get RESULT_OK and the screen
                    // closes without opening image selection.
                    if(IxriTraDesignUpdateActivity.this.fromAiro || IxriTraDesignUpdateActivity.this.fromCart) {
                        IxriTraDesignUpdateActivity.this.setResult(RESULT_OK);
                        IxriTraDesignUpdateActivity.this.finish();
                        IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        return;
                    }

                    // Image selection reads its pages and project from static fields, so these are
                    // set before the activity starts.
                    IxriTraSelectImageActivity.pageList = IxriTraDesignUpdateActivity.productSession.createPagesIndexed(IxriTraDesignUpdateActivity.this, true);
                    Intent intent = new Intent(IxriTraDesignUpdateActivity.this, IxriTraSelectImageActivity.class);
                    IxriTraSelectImageActivity.project = IxriTraDesignUpdateActivity.productSession;
                    intent.putExtra("Layout", IxriTraDesignUpdateActivity.this.layout);
                    intent.putExtra("Product_Name", IxriTraDesignUpdateActivity.this.productName);
                    IxriTraDesignUpdateActivity.this.startActivity(intent);
                    IxriTraDesignUpdateActivity.this.finish();
                    IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                    return;
                }

                // Failure outside fromAiro: show a toast, then either return RESULT_CANCELED to
                // the cart caller or go back to design selection and clear the shared photo
                // selection.
                if(!IxriTraDesignUpdateActivity.this.fromAiro) {
                    Toast.makeText(IxriTraDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                    if(IxriTraDesignUpdateActivity.this.fromCart) {
                        IxriTraDesignUpdateActivity.this.setResult(RESULT_CANCELED);
                        IxriTraDesignUpdateActivity.this.finish();
                        return;
                    }

                    Intent intent = new Intent(IxriTraDesignUpdateActivity.this, IxriTraDesignSelectActivity.class);
                    intent.putExtra("Product", IxriTraDesignUpdateActivity.productSession.pageSpacing);
                    intent.putExtra("Product_Name", IxriTraDesignUpdateActivity.this.productName);
                    IxriTraDesignUpdateActivity.this.startActivity(intent);
                    IxriTraDesignUpdateActivity.this.finish();
                    IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                    SelectedPhotos.selected.clear();
                } else {
                    // fromAiro failure: close with RESULT_CANCELED and no toast.
                    IxriTraDesignUpdateActivity.this.setResult(RESULT_CANCELED);
                    IxriTraDesignUpdateActivity.this.finish();
                    IxriTraDesignUpdateActivity.this.overridePendingTransition(0, 0);
                }
            }

        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Called with the total first and the count second, the same order as the (100, 0) in
            // onPreExecute.
            IxriTraDesignUpdateActivity.this.loadingView.setRange(values[2].intValue(), values[1].intValue());
            String phaseText;
            // Maps phase codes to labels; doInBackground publishes only 1, 2 and 4, and an unknown
            // code gives an empty label.
            switch(values[0].intValue()) {
                case 0:
                    phaseText = "커버레이아웃 업데이트중";
                    break;
                case 1:
                    phaseText = "배경템플릿 업데이트중";
                    break;
                case 2:
                    phaseText = "레이아웃 업데이트중";
                    break;
                case 3:
                    phaseText = "그리드 업데이트중";
                    break;
                case 4:
                    phaseText = "썸네일 업데이트중";
                    break;
                case 5:
                    phaseText = "업데이트 완료";
                    break;
                default:
                    phaseText = "";
            }

            // Status text is the label, a space, then count/total; for count 3 of 10 it reads the
            // label followed by 3/10.
            LayoutLoadTaskToken.appendAndSet(UrlBuilder.concat(phaseText, " ").append(values[1]).append("/"), values[2], IxriTraDesignUpdateActivity.this.statusText);
            // Saved for the watchdog's stall check.
            IxriTraDesignUpdateActivity.this.currentPhase = values[0].intValue();
            IxriTraDesignUpdateActivity.this.currentProgress = values[1].intValue();
        }

        @Override
        public void onPreExecute() {
            // Starts the bar at 0 of 100 until the first real total arrives.
            IxriTraDesignUpdateActivity.this.loadingView.setRange(100, 0);
        }
    }
}
