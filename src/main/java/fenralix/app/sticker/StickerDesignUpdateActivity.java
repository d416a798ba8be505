/*
 * Downloads the design files that the product in the static currentSticker needs, then moves on to
 * image selection or product editing. onCreate starts a DownloadTask on a background thread and
 * runs connectionChecker on a Handler. The task reports each finished file through
 * onProgressUpdate into progressStage and progressCount. Every interval the checker compares those
 * fields with the values it saw on its previous run, and it offers a retry when nothing has
 * changed. The product type chooses the server folders, the local directories and the next screen.
 * Stored versions in the "fenralix_photo" preferences limit repeat downloads to newer or missing
 * files.
 */
package fenralix.app.sticker;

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

import app.config.UrlBuilder;

import design.DesignPackageLoader;

import text.LayoutLoadTaskToken;

import calendar.CloseClickListener;

import loader.GifLoader;

import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;

import app.aluminum.util.MathHelper;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;
import fenralix.app.widgets.LoadingView;

public class StickerDesignUpdateActivity extends PhotoActivity {
    /**
     * Static, so the caller must set it before starting this activity. onCreate calls fillLayers
     * on it, and the background task reads it while the activity is alive.
     */
    public static StickerItem2 currentSticker;
    public SharedPreferences prefs;
    /**
     * Written only by onProgressUpdate on the UI thread. The task always publishes stage 0, so
     * stall detection in practice compares progressCount alone.
     */
    public int progressStage;
    public int progressCount;
    /**
     * Snapshot of progressStage and progressCount taken by the previous connectionChecker run. It
     * is reset to -1 whenever a new task starts.
     */
    public int lastProgressStage;
    public int lastProgressCount;
    public TextView statusText;
    public LoadingView loadingView;
    public DownloadTask updateTask;
    public Handler handler;
    /**
     * True while connectionChecker should keep rescheduling itself. It stays false until onCreate
     * starts the checker.
     */
    public Boolean stopHandler = Boolean.valueOf(false);
    /**
     * 50 seconds between stall checks. A retry is offered only when the stage and count are
     * exactly the same on two checks in a row.
     */
    public int checkIntervalMillis = 50000;

    /**
     * Runs two passes on a background thread. The first pass fetches the per-design XML files, and
     * the second fetches the design package items. success becomes true only when both passes
     * finish without a cancel return.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {
        public boolean success = false;

        public DownloadTask() {
        }

        public void onPreExecute() {
            // onProgressUpdate reports whole percentages, which matches the 100 given here.
            StickerDesignUpdateActivity.this.loadingView.setRange(100, 0);
        }

        public Void doInBackground(Void... arg0) {
            String xmlUrl;
            String downloadUrl;
            SharedPreferences.Editor editor = StickerDesignUpdateActivity.this.prefs.edit();
            // The product type picks one pair of server folders: one for package files, one for
            // XML. Types 5 and 8 share a pair, and so do 9, 10 and 11. Any type not listed falls
            // through to the default sticker folders.
            if (StickerDesignUpdateActivity.currentSticker.productType == 5 || StickerDesignUpdateActivity.currentSticker.productType == 8) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/custom_sticker_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/custom_sticker_s1/xml/";
            } else if (StickerDesignUpdateActivity.currentSticker.productType == 6) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/sticker_s2/download/";
                xmlUrl = "https://app100.pelredor.example//download/sticker_s2/xml/";
            } else if (StickerDesignUpdateActivity.currentSticker.productType == 11 || StickerDesignUpdateActivity.currentSticker.productType == 10 || StickerDesignUpdateActivity.currentSticker.productType == 9) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/tincase_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/tincase_s1/xml/";
            } else if (StickerDesignUpdateActivity.currentSticker.productType == 7) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/tattoo_sticker_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/tattoo_sticker_s1/xml/";
            } else if (currentSticker.productType == 12) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/smarttok_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/smarttok_s1/xml/";
            } else if (currentSticker.productType == 13) {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/magnet_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/magnet_s1/xml/";
            } else {
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                FileDownloader.setContext(StickerDesignUpdateActivity.this);
                downloadUrl = "https://app100.pelredor.example//download/sticker_s1/download/";
                xmlUrl = "https://app100.pelredor.example//download/sticker_s1/xml/";
            }
            // Magnets (type 13) keep their XML in their own directory. All other types share the
            // sticker XML directory.
            String pxmlDir = StoragePaths.stickerPXmlDir;
            if (currentSticker.productType == 13) {
                pxmlDir = StoragePaths.magnetXmlDir;
            }
            ImageUtils.ensureDirectory(pxmlDir);
            // One pass over the design's book items. j is 0-based and i is the 1-based count used
            // for progress.
            int j = 0;
            while (j < StickerDesignUpdateActivity.currentSticker.bookItems.size()) {
                int i = j + 1;
                // The preference key combines productKey of the type with the item's code. For
                // example, productKey "K" and code "A1" give "StickerVersion_K_A1", so equal codes
                // under different product types do not collide.
                String key = "StickerVersion_" + ImageUtils.productKey(StickerDesignUpdateActivity.currentSticker.productType) + "_" + StickerDesignUpdateActivity.currentSticker.bookItems.get(j).code;
                int version = StickerDesignUpdateActivity.this.prefs.getInt(key, 0);
                // Only the first picture's XML file of each book item is fetched, so every item
                // must have at least one picture.
                String px = StickerDesignUpdateActivity.currentSticker.bookItems.get(j).pictures.get(0).xmlFile;
                File f = new File(MathHelper.concat(pxmlDir, px));
                // The stored version defaults to 0. An item at version 3 with a stored 2 is
                // fetched again. An item at version 0 is fetched only when its file is missing
                // locally.
                if (StickerDesignUpdateActivity.currentSticker.bookItems.get(j).version > version || !f.exists()) {
                    String tempUrl = MathHelper.concat(xmlUrl, px);
                    // Only spaces are escaped. Any other character in the file name goes into the
                    // URL unchanged.
                    if (tempUrl.contains(" ")) {
                        tempUrl = tempUrl.replaceAll(" ", "%20");
                    }
                    FileDownloader.download(pxmlDir, px, tempUrl);
                    // The new version is recorded right after the download call, so a later run
                    // skips this file unless the server version rises again. commit writes
                    // synchronously, which is acceptable on this background thread.
                    editor.putInt(key, StickerDesignUpdateActivity.currentSticker.bookItems.get(j).version);
                    editor.commit();
                }
                // Reports stage 0, count i, total size. For example, 3 of 10 items gives 30
                // percent in onProgressUpdate.
                publishProgress(new Integer[]{Integer.valueOf(0), Integer.valueOf(i), Integer.valueOf(StickerDesignUpdateActivity.currentSticker.bookItems.size())});
                // Checked after each file so a cancelled task stops quickly. Returning here leaves
                // success false, and AsyncTask calls onCancelled instead of onPostExecute for a
                // cancelled task.
                if (isCancelled()) {
                    return null;
                }
                j = i;
            }
            // Must run after the XML pass, because the gallery pages are loaded for the freshly
            // downloaded design. The result goes into a static field that
            // StickerSelectImageActivity reads later.
            StickerSelectImageActivity.galleryPages = StickerDesignUpdateActivity.currentSticker.loadGalleryPages(StickerDesignUpdateActivity.this);
            // Types 5, 7 and 8 all take their tab icon from the custom sticker icon folder, even
            // though type 7 takes its XML from the tattoo folder. get(0) requires at least one
            // gallery page.
            if (StickerDesignUpdateActivity.currentSticker.productType == 5 || StickerDesignUpdateActivity.currentSticker.productType == 7 || StickerDesignUpdateActivity.currentSticker.productType == 8) {
                String iconDir = StoragePaths.stickerPIconDir;
                ImageUtils.ensureDirectory(iconDir);
                if (StickerSelectImageActivity.galleryPages.get(0).objects.size() > 0) {
                    String tabImg = StickerSelectImageActivity.galleryPages.get(0).objects.get(0).fileName;
                    // Icons carry no version, so an icon is fetched only when its file is missing.
                    // Only the first object of the first page is used as the tab image.
                    if (!new File(MathHelper.concat(iconDir, tabImg)).exists()) {
                        FileDownloader.setContext(StickerDesignUpdateActivity.this);
                        String iconUrl = "https://app100.pelredor.example//download/custom_sticker_s1/icon/" + tabImg;
                        if (iconUrl.contains(" ")) {
                            iconUrl = iconUrl.replaceAll(" ", "%20");
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        FileDownloader.downloadInto(stringBuilder, iconDir, tabImg, iconUrl);
                    }
                }
            } else if (StickerDesignUpdateActivity.currentSticker.productType == 11 || StickerDesignUpdateActivity.currentSticker.productType == 10 || StickerDesignUpdateActivity.currentSticker.productType == 9) {
                String iconDir = StoragePaths.stickerPIconDir;
                ImageUtils.ensureDirectory(iconDir);
                if (StickerSelectImageActivity.galleryPages.get(0).objects.size() > 0) {
                    String tabImg = StickerSelectImageActivity.galleryPages.get(0).objects.get(0).fileName;
                    if (!new File(MathHelper.concat(iconDir, tabImg)).exists()) {
                        FileDownloader.setContext(StickerDesignUpdateActivity.this);
                        String iconUrl = "https://app100.pelredor.example//download/tincase_s1/icon/" + tabImg;
                        if (iconUrl.contains(" ")) {
                            iconUrl = iconUrl.replaceAll(" ", "%20");
                        }
                        StringBuilder stringBuilder2 = new StringBuilder();
                        FileDownloader.downloadInto(stringBuilder2, iconDir, tabImg, iconUrl);
                    }
                }
            } else if (StickerDesignUpdateActivity.currentSticker.productType == 12) {
                String iconDir = StoragePaths.stickerPIconDir;
                ImageUtils.ensureDirectory(iconDir);
                if (StickerSelectImageActivity.galleryPages.get(0).objects.size() > 0) {
                    String tabImg = StickerSelectImageActivity.galleryPages.get(0).objects.get(0).fileName;
                    if (!new File(MathHelper.concat(iconDir, tabImg)).exists()) {
                        FileDownloader.setContext(StickerDesignUpdateActivity.this);
                        String iconUrl = "https://app100.pelredor.example//download/smarttok_s1/icon/" + tabImg;
                        if (iconUrl.contains(" ")) {
                            iconUrl = iconUrl.replaceAll(" ", "%20");
                        }
                        StringBuilder stringBuilder3 = new StringBuilder();
                        FileDownloader.downloadInto(stringBuilder3, iconDir, tabImg, iconUrl);
                    }
                }
            }
            // The package's item list depends on the product type. The second pass walks that
            // list.
            DesignPackage package1 = new DesignPackageLoader(StickerDesignUpdateActivity.currentSticker.productType, StickerDesignUpdateActivity.this).designPackage;
            String downloadDir = StoragePaths.stickerPDownloadDir;
            ImageUtils.ensureDirectory(downloadDir);
            File f;
            // This reads the same "fenralix_photo" file that the field editor writes to, so versions
            // committed above are visible here.
            SharedPreferences prefs = StickerDesignUpdateActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            // The branches are tried in order. A type 5, 7 or 8 item whose name lacks "index"
            // falls through to the final versioned branch, and only the index file goes to the
            // type's fixed path.
            for (int i2 = 0; i2 < package1.items.size(); i2++) {
                // The index file is written to a single fixed path, with no version check, so it
                // is replaced on every run.
                if (StickerDesignUpdateActivity.currentSticker.productType == 5 && package1.items.get(i2).fileName.contains("index")) {
                    String filePath = MathHelper.concat(downloadUrl, package1.items.get(i2).fileName);
                    if (filePath.contains(" ")) {
                        filePath = filePath.replaceAll(" ", "%20");
                    }
                    FileDownloader.download(filePath, StoragePaths.customStickerIndexPath);
                }
                else if (StickerDesignUpdateActivity.currentSticker.productType == 11 || StickerDesignUpdateActivity.currentSticker.productType == 10 || StickerDesignUpdateActivity.currentSticker.productType == 9) {
                    String filePath1 = MathHelper.concat(downloadUrl, package1.items.get(i2).fileName);
                    if (filePath1.contains(" ")) {
                        filePath1 = filePath1.replaceAll(" ", "%20");
                    }
                    String tincaseName = package1.items.get(i2).fileName;
                    String tincasePath = StoragePaths.stickerTincaseDir + tincaseName;
                    if (tincaseName.contains("index")) {
                        tincasePath = StoragePaths.tincaseStickerIndexPath;
                    }
                    FileDownloader.download(filePath1, tincasePath);
                }
                else if (currentSticker.productType == 8 && package1.items.get(i2).fileName.contains("index")) {
                    String filePath2 = MathHelper.concat(downloadUrl, package1.items.get(i2).fileName);
                    if (filePath2.contains(" ")) {
                        filePath2 = filePath2.replaceAll(" ", "%20");
                    }
                    FileDownloader.download(filePath2, StoragePaths.cardStickerIndexPath);
                }
                else if (StickerDesignUpdateActivity.currentSticker.productType == 7 && package1.items.get(i2).fileName.contains("index")) {
                    String filePath3 = MathHelper.concat(downloadUrl, package1.items.get(i2).fileName);
                    if (filePath3.contains(" ")) {
                        filePath3 = filePath3.replaceAll(" ", "%20");
                    }
                    FileDownloader.download(filePath3, StoragePaths.tattooStickerIndexPath);
                }
                else if (currentSticker.productType == 12) {
                    f = new File(MathHelper.concat(downloadDir, "smarttok_preview.png"));
                    if (!f.exists()) {
                        FileDownloader.download(MathHelper.concat(downloadUrl, package1.items.get(i2).fileName), MathHelper.concat(downloadDir, "smarttok_preview.png"));
                    }
                }
                else {
                    f = new File(MathHelper.concat(downloadDir, package1.items.get(i2).fileName));
                    if (prefs.getInt(package1.items.get(i2).fileName, 0) < package1.items.get(i2).version || !f.exists()) {
                        String tempUrl2 = MathHelper.concat(downloadUrl, package1.items.get(i2).fileName);
                        if (tempUrl2.contains(" ")) {
                            tempUrl2 = tempUrl2.replaceAll(" ", "%20");
                        }
                        FileDownloader.download(downloadDir, package1.items.get(i2).fileName, tempUrl2);
                        editor.putInt(package1.items.get(i2).fileName, package1.items.get(i2).version);
                        editor.commit();
                    }
                }
                // The count restarts at 1 for this pass, so the progress bar runs from 0 to 100
                // percent a second time.
                publishProgress(new Integer[]{Integer.valueOf(0), Integer.valueOf(i2 + 1), Integer.valueOf(package1.items.size())});
                if (isCancelled()) {
                    return null;
                }
            }
            // Reached only after both passes have finished without a cancel return.
            success = true;
            return null;
        }

        /**
         * Only stage 0 is ever published by this task, so the other labels are never selected
         * here. The total is at least 1, because progress is published only from inside a
         * non-empty loop.
         */
        public void onProgressUpdate(Integer... progress) {
            String updateProgressType = "";
            switch (progress[0].intValue()) {
                case 0:
                    updateProgressType = "디자인템플릿 업데이트중";
                    break;
                case 1:
                    updateProgressType = "레이아웃 업데이트중";
                    break;
                case 2:
                    updateProgressType = "그리드 업데이트중";
                    break;
                case 3:
                    updateProgressType = "업데이트 완료";
                    break;
            }
            // Integer percentage: 7 of 20 gives 7*100/20 = 35.
            StickerDesignUpdateActivity.this.loadingView.setProgress((progress[1].intValue() * 100) / progress[2].intValue());
            // Writes the stage label, then the count and total, such as "label 7/20", into the
            // status text.
            LayoutLoadTaskToken.appendAndSet(UrlBuilder.concat(updateProgressType, " ").append(progress[1]).append("/"), progress[2], StickerDesignUpdateActivity.this.statusText);
            // Stores these values where connectionChecker compares them against its previous
            // snapshot.
            StickerDesignUpdateActivity.this.progressStage = progress[0].intValue();
            StickerDesignUpdateActivity.this.progressCount = progress[1].intValue();
        }

        public void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread. On success it chooses the next screen, and each
            // route passes the sticker both as an Intent extra and through the target's static
            // field.
            if (!isCancelled()) {
                if (this.success) {
                    StickerDesignUpdateActivity.this.statusText.setText("업데이트 완료");
                    StickerDesignUpdateActivity.this.loadingView.setProgress(StickerDesignUpdateActivity.this.loadingView.max);
                    // Any non-zero selectImageMode leads to image selection. Tin case types go to
                    // image selection even when the mode is 0, and all other products go straight
                    // to the product editor with empty URL and file lists.
                    if (StickerDesignUpdateActivity.currentSticker.selectImageMode != 0) {
                        Intent i = new Intent(StickerDesignUpdateActivity.this,  StickerSelectImageActivity.class);
                        i.putExtra("Sticker", StickerDesignUpdateActivity.currentSticker);
                        StickerSelectImageActivity.stickerItem = StickerDesignUpdateActivity.currentSticker;
                        StickerDesignUpdateActivity.this.startActivity(i);
                    } else if (StickerDesignUpdateActivity.currentSticker.productType == 9 || StickerDesignUpdateActivity.currentSticker.productType == 10 || StickerDesignUpdateActivity.currentSticker.productType == 11) {
                        Intent imageSelectIntent = new Intent(StickerDesignUpdateActivity.this,  StickerSelectImageActivity.class);
                        imageSelectIntent.putExtra("Sticker", StickerDesignUpdateActivity.currentSticker);
                        StickerSelectImageActivity.stickerItem = StickerDesignUpdateActivity.currentSticker;
                        StickerDesignUpdateActivity.this.startActivity(imageSelectIntent);
                    } else {
                        Intent productIntent = new Intent(StickerDesignUpdateActivity.this, StickerMakeProductActivity.class);
                        productIntent.putExtra("Sticker", StickerDesignUpdateActivity.currentSticker);
                        StickerMakeProductActivity.sticker = StickerDesignUpdateActivity.currentSticker;
                        productIntent.putExtra("Url_List", new ArrayList());
                        productIntent.putExtra("File_Path", new ArrayList());
                        StickerDesignUpdateActivity.this.startActivity(productIntent);
                    }
                    // Finishing here removes this screen from the back stack. Passing 0, 0 below
                    // suppresses the transition animation.
                    StickerDesignUpdateActivity.this.finish();
                    StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                    return;
                }
                // When success is false, the user sees a network and storage warning and returns
                // to design selection for the same product type. The photo selection is cleared so
                // the next attempt starts empty.
                Toast.makeText(StickerDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(StickerDesignUpdateActivity.this,  StickerDesignSelectActivity.class);
                intent.putExtra("Product", StickerDesignUpdateActivity.currentSticker.productType);
                StickerDesignUpdateActivity.this.startActivity(intent);
                StickerDesignUpdateActivity.this.finish();
                StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                SelectedPhotos.selected.clear();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: prefs must be set before the task starts, because doInBackground
        // reads it at once.
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.new_design_make_newcalendar);
        // The same preferences file that the task's editor writes versions into.
        this.prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        getIntent().getBooleanExtra("fromcart", false);
        StickerMakeProductActivity.cartItem = null; // a new sticker or magnet has no cart row yet
        MagnetMakeProductActivity.cartItem = null;
        currentSticker.fillLayers(); // the pictures of its design that magnets and tin cases lay over their sheets
        this.statusText = (TextView) findViewById(R.id.txtUpdateName);
        this.loadingView = (LoadingView) findViewById(R.id.loadingView);
        GifLoader.load((GifImageView) findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        // The task starts before the checker, so the checker's first run sees the initial progress
        // values.
        this.updateTask = new DownloadTask();
        this.updateTask.execute(new Void[0]);
        // Using -1 ensures that the immediate first checker run cannot match the initial stage 0
        // and count 0, so no retry is offered at startup.
        this.lastProgressStage = -1;
        this.lastProgressCount = -1;
        // Must be true before the first run, because that run's finally block reschedules the
        // checker only while the flag is set.
        this.stopHandler = Boolean.valueOf(true);
        this.handler = new Handler();
        this.connectionChecker.run();
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes any pending check. Clearing the flag keeps a later run from posting itself again
        // after the activity is gone.
        this.handler.removeCallbacks(this.connectionChecker);
        this.stopHandler = Boolean.valueOf(false);
    }

    // Offers a retry when the download has made no progress since the previous check.
    public Runnable connectionChecker = new Runnable() {
        // A stall means the stage and count are identical to the snapshot from one interval ago.
        // The snapshot is taken at the end of every run, including a run that shows the dialog.
        public void run() {
            try {
                if (StickerDesignUpdateActivity.this.lastProgressStage == StickerDesignUpdateActivity.this.progressStage) {
                    if (StickerDesignUpdateActivity.this.progressCount == StickerDesignUpdateActivity.this.lastProgressCount) {
                        // The checker is stopped while the dialog is open, so a second dialog
                        // cannot stack on top of it.
                        final ConfirmDialog3 dialog = new ConfirmDialog3(StickerDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                        dialog.show();
                        StickerDesignUpdateActivity.this.handler.removeCallbacks(StickerDesignUpdateActivity.this.connectionChecker);
                        StickerDesignUpdateActivity.this.stopHandler = Boolean.valueOf(false);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            // Retries on the UI thread. It cancels the old task if that task has
                            // not finished, starts a fresh one, resets the snapshot to -1 and
                            // restarts the checker. Files already recorded with a current version
                            // are skipped in the versioned branches, so the new task resumes
                            // cheaply.
                            class RetryRunnable implements Runnable {
                                RetryRunnable() {
                                }

                                public void run() {
                                    if (StickerDesignUpdateActivity.this.updateTask != null) {
                                        if (StickerDesignUpdateActivity.this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            StickerDesignUpdateActivity.this.updateTask.cancel(true);
                                        }
                                    }
                                    StickerDesignUpdateActivity.this.updateTask = new DownloadTask();
                                    StickerDesignUpdateActivity.this.updateTask.execute(new Void[0]);
                                    StickerDesignUpdateActivity.this.lastProgressStage = -1;
                                    StickerDesignUpdateActivity.this.lastProgressCount = -1;
                                    StickerDesignUpdateActivity.this.stopHandler = Boolean.valueOf(true);
                                    StickerDesignUpdateActivity.this.connectionChecker.run();
                                }
                            }

                            // Confirming starts a retry. Declining cancels the task: type 6 simply
                            // closes, tin case types return to tin case design selection, and all
                            // others return to the general design selection. Each declining route
                            // clears the photo selection.
                            public void onDismiss(DialogInterface d) {
                                if (dialog.confirmed) {
                                    StickerDesignUpdateActivity.this.runOnUiThread(new RetryRunnable());
                                } else {
                                    if (StickerDesignUpdateActivity.currentSticker.productType == 6) {
                                        StickerDesignUpdateActivity.this.finish();
                                        StickerDesignUpdateActivity.this.updateTask.cancel(true);
                                    } else {
                                        if (StickerDesignUpdateActivity.currentSticker.productType == 9 || StickerDesignUpdateActivity.currentSticker.productType == 10 || StickerDesignUpdateActivity.currentSticker.productType == 11) {
                                            Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerTincaseDesignSelectActivity.class);
                                            intent.putExtra("Product", StickerDesignUpdateActivity.currentSticker.productType);
                                            StickerDesignUpdateActivity.this.startActivity(intent);
                                        } else {
                                            Intent intent2 = new Intent(StickerDesignUpdateActivity.this,  StickerDesignSelectActivity.class);
                                            intent2.putExtra("Product", StickerDesignUpdateActivity.currentSticker.productType);
                                            StickerDesignUpdateActivity.this.startActivity(intent2);
                                        }
                                        StickerDesignUpdateActivity.this.finish();
                                        StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                                        StickerDesignUpdateActivity.this.updateTask.cancel(true);
                                    }
                                    SelectedPhotos.selected.clear();
                                }
                            }
                        });
                    }
                }
                StickerDesignUpdateActivity.this.lastProgressStage = StickerDesignUpdateActivity.this.progressStage;
                StickerDesignUpdateActivity.this.lastProgressCount = StickerDesignUpdateActivity.this.progressCount;
            } finally {
                if (StickerDesignUpdateActivity.this.stopHandler.booleanValue()) {
                    StickerDesignUpdateActivity.this.handler.postDelayed(StickerDesignUpdateActivity.this.connectionChecker, StickerDesignUpdateActivity.this.checkIntervalMillis);
                }
            }
        }
    };

    /**
     * Asks for confirmation before abandoning the update. On confirmation it cancels the task and
     * clears the photo selection. Type 6 just closes, tin case types go to tin case design
     * selection, and the rest go to general design selection. Declining leaves the download
     * running.
     */
    public void onBackPressed() {
        final ConfirmDialog3 dialog;
        if (currentSticker.productType == 6) {
            dialog = new ConfirmDialog3(StickerDesignUpdateActivity.this, "업데이트를 취소하고\n메인페이지로 이동하시겠습니까?", "예", "아니오");
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (((ConfirmDialog3) d).confirmed) {
                        StickerDesignUpdateActivity.this.finish();
                        StickerDesignUpdateActivity.this.updateTask.cancel(true);
                        SelectedPhotos.selected.clear();
                    }
                }
            });
        } else if (currentSticker.productType == 11 || currentSticker.productType == 10 || currentSticker.productType == 9) {
            dialog = new ConfirmDialog3(StickerDesignUpdateActivity.this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (((ConfirmDialog3) d).confirmed) {
                        Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerTincaseDesignSelectActivity.class);
                        intent.putExtra("Product", StickerDesignUpdateActivity.currentSticker.productType);
                        StickerDesignUpdateActivity.this.startActivity(intent);
                        StickerDesignUpdateActivity.this.finish();
                        StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        StickerDesignUpdateActivity.this.updateTask.cancel(true);
                        SelectedPhotos.selected.clear();
                    }
                }
            });
        } else {
            dialog = new ConfirmDialog3(StickerDesignUpdateActivity.this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (((ConfirmDialog3) d).confirmed) {
                        Intent intent = new Intent(StickerDesignUpdateActivity.this,  StickerDesignSelectActivity.class);
                        intent.putExtra("Product", StickerDesignUpdateActivity.currentSticker.productType);
                        StickerDesignUpdateActivity.this.startActivity(intent);
                        StickerDesignUpdateActivity.this.finish();
                        StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        StickerDesignUpdateActivity.this.updateTask.cancel(true);
                        SelectedPhotos.selected.clear();
                    }
                }
            });
        }
    }
}
