/*
 * Checks whether a forced design update is due, then downloads the background, layout, preview,
 * shadow and option-frame images for a simple book into local storage directories. onCreate starts
 * VersionCheckTask, which compares DesignInfoLoader's update version with the saved
 * "SimpleBookUpdateVersion" to set updateForced, and only its onPostExecute launches
 * ResourceDownloadTask. The download task publishes stage/value/total triples that drive the
 * loading view and title and are also written to progressStage and progressValue.
 * connectionChecker polls those two fields every pollIntervalMs and, when neither has moved,
 * offers a retry or a return to design selection. On success the saved versions are committed and
 * image selection opens, or RESULT_OK goes back to the caller when started from the cart.
 */
package fenralix.app.dicabook.simplebook;

import app.config.SizeCalculator;

import android.app.Activity;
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

import app.aluminum.util.MathHelper;

import app.book.model.SelectedPhotos;

import java.io.File;
import java.util.ArrayList;

import app.storage.ContextHelper;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;
import app.upload.ProgressDialog;

import book.DicaBookData;

import oh.CalendarData;
import oh.CloseButtonListener;
import oh.DesignInfoLoader;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.dicabook.OptionLayoutSet.OptionDecoFrame;
import fenralix.app.dicabook.OptionLayoutSet.OptionLayoutFrame;
import fenralix.app.dicabook.BookItem.BackgroundItem;
import fenralix.app.widgets.LoadingView;

import templates.LayoutInfo;
import templates.LayoutInfo.LayoutElement;
import templates.LayoutInfo.LayoutPage;

public class DicaBookDesignUpdateActivity extends PhotoActivity {
    /**
     * Book received through the "DicaBook" extra; its product code, bookItem and pageLayouts
     * decide which files the download task fetches.
     */
    public DicaBookData dicaBook;
    /**
     * Filled in the background task from CalendarData.layoutInfo and passed on as the "Layout"
     * extra after a successful update.
     */
    public LayoutInfo layoutData;
    /**
     * Version string from DesignInfoLoader.updateVersion; both tasks parse it as an int and
     * quietly ignore a parse failure.
     */
    public String latestVersion;
    public TextView titleText;
    public DesignPackage designResources;
    public LoadingView loadingView;
    public SharedPreferences preferences;
    /**
     * Chooses the ending: true returns a result to the caller, false starts the next or previous
     * screen itself.
     */
    public boolean fromCart = false;
    /**
     * Set by VersionCheckTask before downloads begin; when true, the existence and version checks
     * are bypassed for every file group except the shadow items.
     */
    public boolean updateForced = false;
    /**
     * Replaced by a fresh task on each retry; cancelled when the user leaves.
     */
    public ResourceDownloadTask downloadTask;

    /**
     * Tells connectionChecker's finally block whether to post itself again.
     */
    public Boolean isChecking = false;
    /**
     * The last pair is the snapshot from the previous poll; the other pair is written by
     * onProgressUpdate on each published step.
     */
    public int lastProgressStage, lastProgressValue, progressStage, progressValue;
    public Handler handler;
    /**
     * 50000 ms, so a stall is declared when no progress step is published for 50 seconds between
     * two polls.
     */
    public int pollIntervalMs = 50000;

    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so the window has no background of its own.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.new_design_make_newcalendar);

        // Holds the saved design, layout and update versions plus one version entry per downloaded
        // shadow or option-frame file name.
        preferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        dicaBook = (DicaBookData)getIntent().getSerializableExtra("DicaBook");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        titleText = (TextView)findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView)findViewById(R.id.loadingView);
        GifLoader.load((GifImageView)findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new CloseButtonListener(this));
        // The download is started from this task's onPostExecute, so updateForced is decided
        // before any file is checked.
        new VersionCheckTask().execute();

        // Starting the snapshot at -1 means the immediate first poll cannot match progressStage
        // and progressValue, which both start at 0, so no stall dialog appears at launch.
        lastProgressStage = -1;
        lastProgressValue = -1;
        isChecking = true;
        // Must exist before connectionChecker runs below, because its finally block posts to this
        // handler.
        handler = new Handler();

        isChecking = true;
        // The first run only records the snapshot; its finally block schedules the next check 50
        // seconds later.
        connectionChecker.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending poll, and clearing isChecking stops a run already in progress from
        // posting again.
        handler.removeCallbacks(connectionChecker);
        isChecking = false;
    }

    public Runnable connectionChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Stall test: same stage and same step count as at the previous poll, e.g. stage 1
                // at 12/40 both now and 50 seconds ago.
                if (lastProgressStage == progressStage && progressValue == lastProgressValue) {
                    final ConfirmDialog3 dialog = new ConfirmDialog3(DicaBookDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");

                    dialog.show();
                    // Polling stops while the dialog is open; with isChecking false the finally
                    // block does not repost.
                    handler.removeCallbacks(connectionChecker);
                    isChecking = false;

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog2) {
                            // The dialog's confirmed flag picks retry or leaving.
                            boolean returnValue = dialog.confirmed;
                            if (returnValue) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An unfinished task is cancelled first so the old and new
                                        // tasks do not both publish progress and write the same
                                        // files.
                                        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            downloadTask.cancel(true);
                                        }

                                        // The new task restarts the whole pass; files already on
                                        // disk are skipped unless a version change or updateForced
                                        // requires them again.
                                        downloadTask = new ResourceDownloadTask();
                                        downloadTask.execute();

                                        // Resetting the snapshot to -1 keeps the restarted poll
                                        // from seeing an immediate stall.
                                        lastProgressStage = -1;
                                        lastProgressValue = -1;
                                        isChecking = true;
                                        connectionChecker.run();
                                    }
                                });
                            } else {
                                // Declining returns to design selection for the same product,
                                // stops the download and clears the shared photo selection.
                                Intent intent = new Intent(DicaBookDesignUpdateActivity.this, DicaBookDesignSelectActivity.class);
                                intent.putExtra("Product", dicaBook.productCode);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(0, 0);
                                if (downloadTask != null) downloadTask.cancel(true);
                                SelectedPhotos.selected.clear();
                            }
                        }
                    });
                }

                // The snapshot is taken on every run, including the one that opened the dialog.
                lastProgressStage = progressStage;
                lastProgressValue = progressValue;
            } finally {
                // Posting in finally keeps the poll alive even if the check above throws.
                if (isChecking) {
                    handler.postDelayed(connectionChecker, pollIntervalMs);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Leaving is only allowed after confirmation, since it abandons the running download.
        final ConfirmDialog3 dialog =new ConfirmDialog3(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");

        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // The dismissed dialog is cast back to read its confirmed flag.
                if(((ConfirmDialog3) arg0).confirmed) {
                    Intent intent = new Intent(DicaBookDesignUpdateActivity.this, DicaBookDesignSelectActivity.class);
                    intent.putExtra("Product", dicaBook.productCode);
                    startActivity(intent);
                    finish();
                    overridePendingTransition( 0, 0);
                    downloadTask.cancel(true);
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    /**
     * Downloads every resource the book needs, in order: background items, page layouts, layout
     * elements, shadow items, option frames, then four fixed cover images.
     */
    public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Set only at the very end of doInBackground; any failed download or cancellation returns
         * early and leaves it false, which onPostExecute reports as failure.
         */
        public boolean succeeded = false;
        public boolean designChanged = false;
        public boolean layoutChanged = false;

        @Override
        public void onPreExecute() {
            // onProgressUpdate feeds this view percentages, so its range is set to 100 and 0.
            loadingView.setRange(100, 0);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            // Supplies layoutInfo and designPackage for the download lists below.
            CalendarData calendarData = new CalendarData(DicaBookDesignUpdateActivity.this, dicaBook.productCode, "11");
            // Preference keys for the saved design version (per category and code) and the saved
            // layout version (per code).
            String b2 = "SimpleBookDesignVersion_" + dicaBook.bookItem.categoryCode + "_" + dicaBook.bookItem.code;
            String c = "SimpleBookLayoutVersion_" + dicaBook.bookItem.code;
            String backgroundDir = StoragePaths.dicaBookV2BackgroundDir;
            String layoutDir = StoragePaths.dicaBookV2LayoutDir;
            String decoDir = StoragePaths.dicaBookV2DecoDir;
            String shadowDir = StoragePaths.dicaBookV2ShadowDir;
            String previewDir = StoragePaths.dicaBookV2PreviewDir;

            // Target directories are created before any download writes into them.
            ImageUtils.ensureDirectory(backgroundDir);
            ImageUtils.ensureDirectory(layoutDir);
            ImageUtils.ensureDirectory(decoDir);
            ImageUtils.ensureDirectory(shadowDir);
            ImageUtils.ensureDirectory(previewDir);

            // The saved design version is 0 when never stored, so a first run with a positive item
            // version marks the design as changed.
            int k = preferences.getInt(b2, 0);

            int layoutVersion = preferences.getInt(c, 0);
            layoutData = calendarData.layoutInfo;
            designResources = calendarData.designPackage;

            if(k < dicaBook.bookItem.version) designChanged = true;

            boolean isPass;

            ContextHelper.prepare(DicaBookDesignUpdateActivity.this);
            ContextHelper.prepare(DicaBookDesignUpdateActivity.this);
            ContextHelper.prepare(DicaBookDesignUpdateActivity.this);
            ContextHelper.prepare(DicaBookDesignUpdateActivity.this);

            // Names already fetched in this pass, so background items sharing a file download it
            // only once.
            ArrayList<String> backgroundDownloadItem = new ArrayList<String>();
            ArrayList<String> layoutDownloadItem = new ArrayList<String>();
            backgroundDownloadItem.clear();
            layoutDownloadItem.clear();

            String k2 = "";
            // Each background item adds 5 to the total and each page layout 2; a new file advances
            // j by 1 and a repeated one by 2, so with 2 items and all-new files j ends at 6 of 10.
            int total = dicaBook.bookItem.backgroundItems.size() * 5;
            if (dicaBook.pageLayouts != null) total += dicaBook.pageLayouts.size() * 2;
            int j = 0;

            for (BackgroundItem backgroundItem : dicaBook.bookItem.backgroundItems) {
                /* 백그라운드 다운로드 */
                isPass = false;
                // Linear scan; a match means the same background file was handled earlier in this
                // loop.
                for (String s : backgroundDownloadItem) {
                    if (s.equals(backgroundItem.backgroundFile)) {
                        isPass = true;
                        break;
                    }
                }
                if (isPass) {
                    j += 2;
                    publishProgress(1, j, total);
                } else {
                    String filename = backgroundItem.backgroundFile;
                    String fullPath = backgroundDir;

                    fullPath = MathHelper.concat(fullPath, filename);

                    File downloadCheck = new File(fullPath);

                    // Fetched when the design version rose, the file is missing, or the update is
                    // forced; a false return from FileDownloader ends the task unsuccessfully.
                    if (designChanged || !downloadCheck.exists() || updateForced)  {
                        if (!FileDownloader.download(backgroundDir, filename, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/background/", filename))) return null;
                    }

                    j++;
                    publishProgress(1, j, total);

                    // Cancellation is checked after each file so a cancelled task stops between
                    // downloads.
                    if (isCancelled()) return null;

                    backgroundDownloadItem.add(backgroundItem.backgroundFile);
                }

                /* 레이아웃 다운로드 */
                isPass = false;
                for (String s : layoutDownloadItem) {
                    if (s.equals(backgroundItem.layoutFile)) {
                        isPass = true;
                        break;
                    }
                }

                if(isPass) {
                    j += 2;
                    publishProgress(1, j, total);
                } else {
                    String filename = backgroundItem.layoutFile;
                    String fullPath = layoutDir;

                    fullPath = MathHelper.concat(fullPath, filename);

                    File downloadCheck = new File(fullPath);
                    if (designChanged || !downloadCheck.exists() || updateForced) {
                        if (!FileDownloader.download(layoutDir, filename, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", filename))) return null;
                    }

                    j++;
                    publishProgress(1, j, total);

                    if (isCancelled()) return null;

                    layoutDownloadItem.add(backgroundItem.layoutFile);
                }

                // Previews get no duplicate check; k2 keeps the last file name handled here.
                k2 = backgroundItem.previewFile;
                String fullPath = previewDir;

                fullPath = MathHelper.concat(fullPath, k2);

                File downloadCheck = new File(fullPath);

                if (designChanged || !downloadCheck.exists() || updateForced) {
                    if (!FileDownloader.download(previewDir, k2, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/preview/", k2))) return null;
                }

                j++;
                publishProgress(1, j, total);

                if (isCancelled()) return null;
            }

            // Page layout images use only the existence and forced checks, not designChanged.
            if (dicaBook.pageLayouts != null) {
                for (BackgroundItem pageLayout : dicaBook.pageLayouts) {
                    String pageBg = pageLayout.backgroundFile;
                    boolean pageBgExists = new File(MathHelper.concat(backgroundDir, pageBg)).exists();
                    if (!pageBgExists || updateForced) {
                        if (!FileDownloader.download(backgroundDir, pageBg, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/background/", pageBg))) return null;
                    }

                    j++;
                    publishProgress(1, j, total);

                    String layoutImageName = k2 = pageLayout.layoutFile;
                    boolean layoutImageExists = new File(MathHelper.concat(layoutDir, layoutImageName)).exists();
                    if (!layoutImageExists || updateForced) {
                        if (!FileDownloader.download(layoutDir, layoutImageName, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", layoutImageName))) return null;
                    }

                    j++;
                    publishProgress(1, j, total);
                }
            }

            /* 레이아웃 다운로드 */
            if(layoutVersion < layoutData.version) layoutChanged = true;

            int layoutTotal = 0;
            int layoutJ = 0;

            // layoutTotal is the denominator for stage 2; it is built page by page with
            // SizeCalculator.accumulate, and the loop below advances layoutJ twice per element.
            for (LayoutPage item : layoutData.pages) {
                layoutTotal = SizeCalculator.accumulate(item.elements, 2, layoutTotal);
            }

            // Each element needs two files in the layout directory: its image and its thumbnail.
            for(LayoutPage item : layoutData.pages) {
                for (LayoutElement element : item.elements) {
                    /* 리소스 다운로드 및 다음 행동 */
                    String filename = element.name;
                    String fullPath = layoutDir;

                    fullPath = MathHelper.concat(fullPath, filename);

                    File downloadCheck = new File(fullPath);

                    if (layoutChanged || !downloadCheck.exists() || updateForced) {
                        if (!FileDownloader.download(layoutDir, filename, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", filename))) return null;
                    }

                    layoutJ++;
                    publishProgress(2, layoutJ, layoutTotal);

                    if (isCancelled()) return null;

                    filename = k2 = element.thumb;
                    fullPath = layoutDir;

                    fullPath = MathHelper.concat(fullPath, filename);

                    downloadCheck = new File(fullPath);

                    if (layoutChanged || !downloadCheck.exists() || updateForced) {
                        if (!FileDownloader.download(layoutDir, filename, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", filename))) return null;
                    }

                    layoutJ++;
                    publishProgress(2, layoutJ, layoutTotal);

                    if (isCancelled()) return null;
                }
            }

            // Shadow items keep their own version under a preference key equal to the file name;
            // updateForced is not consulted here.
            int shadowTotal = designResources.items.size();
            int shadowJ = 0;
            for(int l = 0; l < shadowTotal; l++){
                String filename = k2 = designResources.items.get(l).fileName;

                String fullPath = shadowDir;

                fullPath = MathHelper.concat(fullPath, filename);

                File downloadCheck = new File(fullPath);

                // The file's version is saved right after its download succeeds, so a later run
                // skips it even if a later step fails.
                if(preferences.getInt(filename, 0) < designResources.items.get(l).version || !downloadCheck.exists()){
                    if (!FileDownloader.download(shadowDir, filename, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/download/", filename))) return null;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt(filename, designResources.items.get(l).version);
                    edit.commit();
                }

                shadowJ++;
                publishProgress(4, shadowJ, shadowTotal);

                if(isCancelled()) return null;
            }

            // A separate loader supplies the option layout frames and their shared version.
            DesignInfoLoader loader = new DesignInfoLoader(DicaBookDesignUpdateActivity.this, dicaBook.productCode);
            // Each frame contributes a front and a back image, hence two steps per frame.
            int layoutTotal2 = loader.optionLayouts.frames.size() * 2;
            int k3 = 0;

            for (int index = 0; index < loader.optionLayouts.frames.size(); ++index) {
                OptionLayoutFrame layoutFrame = loader.optionLayouts.frames.get(index);

                // Takes the front image of the first deco frame whose sizeCodes contain this
                // product's key; if none match, k2 keeps the file name from the previous step.
                for (OptionDecoFrame decoFrame : layoutFrame.decoFrames) {
                    if (decoFrame.sizeCodes.contains(ImageUtils.productKey(dicaBook.productCode))) {
                        k2 = decoFrame.frontImage;
                        break;
                    }
                }

                String fullPath = backgroundDir;

                fullPath = MathHelper.concat(fullPath, k2);

                File downloadCheck = new File(fullPath);

                // Option images are fetched from the layout path but stored in the background
                // directory, and stamped with the option layouts' version under their file name.
                if (preferences.getInt(k2, 0) < loader.optionLayouts.version || !downloadCheck.exists() || updateForced) {
                    if (!FileDownloader.download(backgroundDir, k2, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", k2))) return null;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt(k2, loader.optionLayouts.version);
                    edit.commit();
                }

                k3++;
                publishProgress(4, k3, layoutTotal2);

                if (isCancelled()) return null;

                // Same selection as above, for the back image of the matching deco frame.
                for (OptionDecoFrame decoFrame2 : layoutFrame.decoFrames) {
                    if (decoFrame2.sizeCodes.contains(ImageUtils.productKey(dicaBook.productCode))) {
                        k2 = decoFrame2.backImage;
                        break;
                    }
                }

                fullPath = backgroundDir;

                fullPath = MathHelper.concat(fullPath, k2);

                downloadCheck = new File(fullPath);

                if (preferences.getInt(k2, 0) < loader.optionLayouts.version || !downloadCheck.exists() || updateForced) {
                    if (!FileDownloader.download(backgroundDir, k2, MathHelper.concat("https://app100.ixritra.example/download/simplebook_v2/layout/", k2))) return null;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt(k2, loader.optionLayouts.version);
                    edit.commit();
                }

                k3++;
                publishProgress(4, k3, layoutTotal2);

                if (isCancelled()) return null;
            }

            // Four fixed cover images are fetched only when missing or forced; no version is kept
            // for them.
            String filename = "basket_simplebook_cover_soft_4x6.png";
            String fullPath = shadowDir;
            fullPath = MathHelper.concat(fullPath, filename);
            File downloadCheck = new File(fullPath);

            if(!downloadCheck.exists() || updateForced)
                if (!FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_4x6.png", "https://app100.ixritra.example/download/simplebook_v2/download/basket_simplebook_cover_soft_4x6.png")) return null;

            filename = "basket_simplebook_cover_soft_5x7.png";
            fullPath = shadowDir;
            fullPath = MathHelper.concat(fullPath, filename);
            downloadCheck = new File(fullPath);

            if(!downloadCheck.exists() || updateForced)
                if (!FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_5x7.png", "https://app100.ixritra.example/download/simplebook_v2/download/basket_simplebook_cover_soft_5x7.png")) return null;

            filename = "basket_simplebook_cover_soft_B5.png";
            fullPath = shadowDir;
            fullPath = MathHelper.concat(fullPath, filename);
            downloadCheck = new File(fullPath);

            if(!downloadCheck.exists() || updateForced)
                if (!FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_B5.png", "https://app100.ixritra.example/download/simplebook_v2/download/basket_simplebook_cover_soft_B5.png")) return null;

            filename = "basket_simplebook_cover_soft_A4.png";
            fullPath = shadowDir;
            fullPath = MathHelper.concat(fullPath, filename);
            downloadCheck = new File(fullPath);

            if(!downloadCheck.exists() || updateForced)
                if (!FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_A4.png", "https://app100.ixritra.example/download/simplebook_v2/download/basket_simplebook_cover_soft_A4.png")) return null;

            /* 레이아웃 및 디자인버전 저장 */
            SharedPreferences.Editor edit = preferences.edit();
            // Versions are saved only after every download has succeeded, so a failed run is
            // checked again in full next time.
            if(designChanged){
                edit.putInt(b2, dicaBook.bookItem.version);
            }
            if(layoutChanged){
                edit.putInt(c, layoutData.version);
            }

            // Saving the latest update version ends the forced state; if parsing fails the save is
            // skipped and the next launch forces again.
            try {
                if (updateForced)
                    edit.putInt("SimpleBookUpdateVersion", Integer.parseInt(latestVersion));
            } catch (Exception e) {

            }

            // Committed before succeeded is set, so a success report always follows saved
            // versions.
            edit.commit();

            /* 여기까지 성공했다면 true 입력 */
            succeeded = true;

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task leaves navigation to whoever cancelled it.
            if(isCancelled()) return;

            if(succeeded){
                titleText.setText("업데이트 완료");
                // Fills the bar completely, since the last published step may not have reached 100
                // percent.
                loadingView.setProgress(loadingView.max);
                if (!fromCart) {
                    // The static page list is filled before image selection starts, which reads
                    // it.
                    DicaBookSelectImageActivity.pageList = dicaBook.getPages(DicaBookDesignUpdateActivity.this, true);

                    Intent intent = new Intent(DicaBookDesignUpdateActivity.this, DicaBookSelectImageActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    intent.putExtra("Layout", layoutData);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } else {
                // On failure the user is sent back to design selection, or the caller gets
                // RESULT_CANCELED when opened from the cart.
                Toast.makeText(DicaBookDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                if (!fromCart) {
                    Intent intent = new Intent(DicaBookDesignUpdateActivity.this, DicaBookDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    SelectedPhotos.selected.clear();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            String tag = "";
            // progress[0] picks the stage label; this task publishes stages 1, 2 and 4.
            switch (progress[0]) {
                case 0: tag = "커버레이아웃 업데이트중";break;
                case 1: tag = "디자인템플릿 업데이트중";break;
                case 2: tag = "레이아웃 업데이트중";break;
                case 3: tag = "그리드 업데이트중";break;
                case 4: tag = "썸네일 업데이트중";break;
                case 5: tag = "업데이트 완료";break;
            }
            // Integer division, e.g. step 12 of 40 gives 30 percent.
            int percent = progress[1] * 100 / progress[2];
            loadingView.setProgress(percent);
            titleText.setText(tag + " " + progress[1] + "/" + progress[2]);

            // These are the values connectionChecker compares against its snapshot.
            progressStage = progress[0];
            progressValue = progress[1];
        }
    }

    /**
     * Decides updateForced before any download runs, while a non-cancelable dialog blocks input.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(DicaBookDesignUpdateActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            DesignInfoLoader loader = new DesignInfoLoader(DicaBookDesignUpdateActivity.this, dicaBook.productCode);
            // Kept so the download task can save it as the new update version on success.
            latestVersion = loader.updateVersion;

            int version = preferences.getInt("SimpleBookUpdateVersion", 0);

            try {
                // Forced when the saved version (0 if never saved) is below the latest; a parse
                // failure leaves updateForced as it was.
                updateForced = version < Integer.parseInt(latestVersion);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isCancelled()) return;
            // The dialog is closed before the download starts, so only the loading view shows
            // progress from here on.
            progressDialog.dismiss();

            downloadTask = new ResourceDownloadTask();
            downloadTask.execute();
        }
    }
}
