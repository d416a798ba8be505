/*
 * Brings the local calendar design files up to date before the user moves on to building a
 * calendar, then hands the chosen product to the next screen. onCreate reads the CalendarProduct
 * and the cart flag from the intent and starts DesignUpdateTask. That AsyncTask downloads
 * background, layout, thumbnail and grid files in stages and reports each stage's count to
 * onProgressUpdate, which drives the loading bar and label. Version numbers kept in
 * SharedPreferences decide whether existing files are fetched again or only missing ones are
 * fetched. onPostExecute moves on to the next screen on success or back to design selection on
 * failure, and pressing back asks for confirmation, cancels the task and returns to design
 * selection.
 */
package fenralix.app.newcalendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import calendar.CalendarBackground;
import calendar.CalendarProduct;
import calendar.CloseClickListener;
import calendar.LayoutLoader;

import common.CalendarUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;

import helper.PathUtils;
import app.config.UrlBuilder;

import java.io.File;
import java.util.ArrayList;

import calendarlayout.LayoutInfo;

import app.storage.FileDownloader;
import loader.GifLoader;

import app.config.SizeCalculator;

import app.book.model.SelectedPhotos;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

import text.LayoutLoadTaskToken;
import util.ListFactory;

/**
 * The public fields are shared with the inner task: the task reads selectedCalendar, fromCart and
 * prefs, fills layoutData, and writes to the two views from its UI-thread callbacks.
 */
public class CalendarDesignUpdateActivity extends PhotoActivity {

    public static final int NO_FLAG = 0x0;

    public TextView updateNameView;
    public LoadingView loadingView;

    /**
     * Private preference store holding the last applied design and layout version numbers under
     * the keys built in doInBackground; a missing key reads as 0, so the first run counts as
     * changed for any version above 0.
     */
    public SharedPreferences prefs;

    /**
     * Deserialized from the "Calendar" extra; doInBackground may replace its design field on the
     * cart path, and the same object is forwarded to the next screen.
     */
    public CalendarProduct selectedCalendar;
    /**
     * Set from the LayoutLoader in doInBackground and forwarded as the "Layout" extra on the
     * non-cart path.
     */
    public LayoutInfo layoutData;

    /**
     * True when opened with the "fromcart" extra; it turns on the design lookup and extra
     * downloads at the start of doInBackground and picks the next screen in onPostExecute.
     */
    public boolean fromCart;

    /**
     * Kept so the back-press dialog can cancel it; created and started only in onCreate.
     */
    public DesignUpdateTask updateTask;

    /**
     * Replaces the default back action with a yes/no dialog; the listener reads the dialog's
     * confirmed flag on dismiss, so dismissing without confirming leaves the update running.
     */
    @Override
    public void onBackPressed() {
        ConfirmDialog3 dialog = new ConfirmDialog3(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (((ConfirmDialog3)dialog).confirmed) {
                    Intent intent = new Intent(CalendarDesignUpdateActivity.this, CalendarDesignSelectActivity.class);
                    intent.putExtra("Product", selectedCalendar.productCode);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);

                    // cancel(true) may interrupt the worker thread, and doInBackground also stops
                    // at its next isCancelled check; a cancelled AsyncTask does not run
                    // onPostExecute, so the failure toast and navigation there are not triggered
                    // by this path.
                    updateTask.cancel(true);
                    // Clears the shared photo selection, as the failure path in onPostExecute also
                    // does.
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView or Android throws; the zero-color
        // drawable makes the window background transparent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.new_design_make_newcalendar);

        prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

        selectedCalendar = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        updateNameView = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);

        GifLoader.load(
                (GifImageView) findViewById(R.id.gifDownloadImage),this,
                "gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));

        // Started last, after the views are bound, because onPreExecute and onProgressUpdate use
        // loadingView and updateNameView.
        updateTask = new DesignUpdateTask();
        updateTask.execute();
    }

    /**
     * Runs its phases on a background thread: a cart-only lookup and download pass, then
     * backgrounds (stage 1), layouts (stage 2) and grids (stage 3). A failed download returns
     * early with success still false, which onPostExecute reports as a failure.
     */
    public class DesignUpdateTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Set only at the very end of doInBackground, so it is true only when every phase
         * completed.
         */
        public boolean success = false;

        /**
         * Set when the design version exceeds the stored one; it makes page backgrounds and their
         * thumbnails download again even when a local copy exists.
         */
        public boolean backgroundChanged = false;

        /**
         * Set when the layout data's version exceeds the stored one; it makes group layouts and
         * thumbnails download again even when present.
         */
        public boolean layoutChanged = false;

        @Override
        public void onPreExecute() {
            // Prepares the loading bar for the 0–100 percentages computed in onProgressUpdate.
            loadingView.setRange(100, 0);
        }


        @Override
        public Void doInBackground(Void... params) {

            String bgVersionKey, layoutVersionKey, localBgDir, localLayoutDir, localGridDir, bgUrl, layoutUrl, gridUrl, localBgFile, localLayoutFile, localGridFile;

            if (fromCart) {
                // 장바구니에서 왔다면 디자인 리스트 정보에서 선택한 달력 상품 데이터를 업데이트합니다
                DesignList designList = new DesignList(CalendarDesignUpdateActivity.this);
                // Picks the first design whose productKeys contain this product's key and whose
                // designId matches; with no match, the design that arrived in the intent stays in
                // place.
                for (CalendarDesign design : designList.designs) {
                    if (design.productKeys.contains(CalendarUtils.productKey(selectedCalendar.productCode)) &&
                            selectedCalendar.designId.equals(design.designId)) {
                        selectedCalendar.design = design;
                        break;
                    }
                }

                localBgDir = StoragePaths.calendarBackgroundDir;
                localLayoutDir = StoragePaths.calendarLayoutDir;

                // For each of the product's backgrounds, the background and layout files are
                // fetched only if missing; these steps publish no progress.
                for (CalendarBackground background : selectedCalendar.backgrounds) {

                    localBgFile = background.backgroundFile;
                    if (!new File(PathUtils.join(localBgDir, localBgFile)).exists()) {
                        FileDownloader.setContext(CalendarDesignUpdateActivity.this);

                        bgUrl = "https://files.photoapp.example/download/2018_carlendar_s2/background/" + localBgFile;
                        // A failed download returns here with success false, sending onPostExecute
                        // to the failure path.
                        if (!FileDownloader.download(localBgDir, localBgFile, bgUrl)) return null;

                    }

                    localLayoutFile = background.layoutFile;
                    if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                        FileDownloader.setContext(CalendarDesignUpdateActivity.this);

                        layoutUrl = "https://files.photoapp.example/download/2018_carlendar_s2/layout/" + localLayoutFile;
                        if (!FileDownloader.download(localLayoutDir, localLayoutFile, layoutUrl)) return null;

                    }

                }

            }

            // The loader's layoutInfo supplies the layout groups and version used in the layout
            // phase.
            LayoutLoader layoutLoader = new LayoutLoader(CalendarDesignUpdateActivity.this);
            // The background key includes the design id and the string form of productKeys, while
            // the layout key uses only productKeys, so designs with the same product keys share
            // one layout version. Example: stored 3 and design.version 4 sets backgroundChanged,
            // and after a full pass 4 is stored.
            bgVersionKey = "CalendarBackgroundVersion_" + selectedCalendar.designId +
                    "_" + selectedCalendar.design.productKeys;
            layoutVersionKey = "CalendarLayoutVersion_" + selectedCalendar.design.productKeys;
            // Directories are created before the downloads below write into them.
            localBgDir = StoragePaths.calendarBackgroundDir; CalendarUtils.makeDirs(localBgDir);
            localLayoutDir = StoragePaths.calendarLayoutDir; CalendarUtils.makeDirs(localLayoutDir);
            localGridDir = StoragePaths.calendarGridDir; CalendarUtils.makeDirs(localGridDir);

            // 커버디자인 업데이트
            if (selectedCalendar.design.version > prefs.getInt(bgVersionKey, 0)) {
                backgroundChanged = true;
            }

            ArrayList<String> tmpBgList = ListFactory.newList();
            // Every page adds exactly 2 to presentBG whichever branch it takes, so the count ends
            // at totalBG. Example: three pages where the second reuses the first's background give
            // 1+1, then +2 for the reuse, then 1+1, reaching 6 of 6.
            int totalBG = selectedCalendar.design.pages.size() * 2;
            int presentBG = 0;
            for (CalendarDesign.Page page : selectedCalendar.design.pages) {

                // Only pages whose label lacks "page" get a layout file and its thumbnail here;
                // both are fetched only when missing, and these steps publish no progress.
                if (!page.label.contains("page")) {
                    // 'page'가 아닌 항목의 레이아웃과 썸네일 다운로드
                    localLayoutFile = page.layoutFile;
                    if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                        layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                        if (!FileDownloader.download(localLayoutDir, localLayoutFile, layoutUrl)) return null;
                    }
                    // Cancellation is checked after each file step, so a cancel takes effect
                    // between downloads rather than during one.
                    if (isCancelled()) return null;

                    // Thumbnail names come from the layout name, e.g. "a.xml" becomes
                    // "a_thumb.jpg".
                    localLayoutFile = localLayoutFile.replace(".xml", "_thumb.jpg");
                    if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                        layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                        if (!FileDownloader.download(localLayoutDir, localLayoutFile, layoutUrl)) return null;
                    }
                    if (isCancelled()) return null;
                }

                boolean bgIsTmp = false;
                // tmpBgList holds background names already handled in this pass, so a background
                // shared by several pages is fetched once.
                for (String tmpBg : tmpBgList) {
                    if (tmpBg.equals(page.backgroundFile)) {
                        bgIsTmp = true;
                        break;
                    }
                }
                if (bgIsTmp) {
                    presentBG = presentBG + 2;
                    publishProgress(1, presentBG, totalBG);
                }
                else {
                    localBgFile = page.backgroundFile;

                    // With a newer design version the background is fetched through downloadInto
                    // whether or not it exists; otherwise only a missing file is fetched.
                    if (backgroundChanged) {
                        bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                        if (!FileDownloader.downloadInto(new StringBuilder(), localBgDir, localBgFile, bgUrl)) return null;
                    }
                    else {
                        if (!new File(PathUtils.join(localBgDir, localBgFile)).exists()) {
                            bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                            if (!FileDownloader.downloadInto(new StringBuilder(), localBgDir, localBgFile, bgUrl)) return null;
                        }
                    }

                    presentBG = presentBG + 1;
                    publishProgress(1, presentBG, totalBG);

                    if (isCancelled()) return null;

                    // The background thumbnail name is derived by the same ".xml" to "_thumb.jpg"
                    // rename and follows the same forced-or-missing rule.
                    localBgFile = localBgFile.replace(".xml", "_thumb.jpg");
                    if (backgroundChanged) {
                        bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                        if (!FileDownloader.downloadInto(new StringBuilder(), localBgDir, localBgFile, bgUrl)) return null;
                    }
                    else {
                        if (!new File(PathUtils.join(localBgDir, localBgFile)).exists()) {
                            bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                            if (!FileDownloader.downloadInto(new StringBuilder(), localBgDir, localBgFile, bgUrl)) return null;
                        }
                    }
                    presentBG = presentBG + 1;
                    publishProgress(1, presentBG, totalBG);

                    if (isCancelled()) return null;

                    // Recorded only after both files succeed, so a later page with the same
                    // background takes the skip branch.
                    tmpBgList.add(page.backgroundFile);
                }
            }

            // 레이아웃 업데이트
            layoutData = layoutLoader.layoutInfo;
            // Same rule as for backgrounds: a layout version above the stored one (0 when absent)
            // forces every group file below to be fetched again.
            if (layoutData.version > prefs.getInt(layoutVersionKey, 0)) {
                layoutChanged = true;
            }

            // The loops below advance presentLayout by two for each item of each matching group
            // and two for each design page; the total built here with SizeCalculator.add is the
            // denominator for those counts.
            int totalLayout = 0;
            int presentLayout = 0;
            for (int i = 0 ; i < layoutData.groups.size() ; i++) {
                // A group applies when its productKeys contain the key derived from the product
                // code, the same test used in the cart lookup.
                if (layoutData.groups.get(i).productKeys.contains(CalendarUtils.productKey(selectedCalendar.productCode))) {
                    totalLayout = SizeCalculator.add(layoutData.groups.get(i).items, 2, totalLayout);
                }
            }
            totalLayout = SizeCalculator.add(selectedCalendar.design.pages, 2, totalLayout);

            for (int i = 0 ; i < layoutData.groups.size() ; i++) {
                if (layoutData.groups.get(i).productKeys.contains(CalendarUtils.productKey(selectedCalendar.productCode))) {
                    for (int j = 0 ; j < layoutData.groups.get(i).items.size() ; j++) {

                        localLayoutFile = layoutData.groups.get(i).items.get(j).layoutFile;

                        // Forced download when the layout version changed; otherwise only a
                        // missing file is fetched.
                        if (layoutChanged) {
                            layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                            if (!FileDownloader.downloadInto(new StringBuilder(), localLayoutDir, localLayoutFile, layoutUrl)) return null;
                        } else {
                            if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                                layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                                if (!FileDownloader.downloadInto(new StringBuilder(), localLayoutDir, localLayoutFile, layoutUrl)) return null;
                            }
                        }

                        presentLayout = presentLayout + 1;
                        publishProgress(2, presentLayout, totalLayout);

                        if (isCancelled()) return null;

                        // thumbFile comes from the item itself, unlike the page thumbnails above,
                        // which are derived by renaming.
                        localLayoutFile = layoutData.groups.get(i).items.get(j).thumbFile;
                        if (layoutChanged) {
                            layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                            if (!FileDownloader.downloadInto(new StringBuilder(), localLayoutDir, localLayoutFile, layoutUrl)) return null;
                        } else {
                            if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                                layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                                if (!FileDownloader.downloadInto(new StringBuilder(), localLayoutDir, localLayoutFile, layoutUrl)) return null;
                            }
                        }

                        presentLayout = presentLayout + 1;
                        publishProgress(2, presentLayout, totalLayout);

                        if (isCancelled()) return null;

                    }
                }
            }

            // Every design page, whatever its label, has its layout and background checked here;
            // only missing files are fetched, so files written in the background phase are not
            // fetched twice.
            for (int i = 0 ; i < selectedCalendar.design.pages.size() ; i++) {
                localLayoutFile = selectedCalendar.design.pages.get(i).layoutFile;

                if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                    layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                    if (!FileDownloader.download(localLayoutDir, localLayoutFile, layoutUrl)) return null;
                }

                presentLayout = presentLayout + 1;
                publishProgress(2, presentLayout, totalLayout);

                if (isCancelled()) return null;

                localBgFile = selectedCalendar.design.pages.get(i).backgroundFile;
                if (!new File(PathUtils.join(localBgDir, localBgFile)).exists()) {
                    bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                    if (!FileDownloader.download(localBgDir, localBgFile, bgUrl)) return null;
                }


                presentLayout = presentLayout + 1;
                publishProgress(2, presentLayout, totalLayout);

                if (isCancelled()) return null;

            }

            SharedPreferences.Editor editor = prefs.edit();
            if (backgroundChanged) {
                editor.putInt(bgVersionKey, selectedCalendar.design.version);
            }
            if (layoutChanged) {
                editor.putInt(layoutVersionKey, layoutData.version);
            }
            // The stored versions are written only here, after every background and layout step
            // has run without cancellation or failure. An early return leaves the old numbers in place, so
            // the next run still treats the design as changed and forces the downloads again.
            editor.commit();

            // The grid phase runs after the version commit, so its outcome does not change the
            // stored versions, and it only fetches missing files. Each background is three steps,
            // so 4 backgrounds give totalGrid 12.
            int totalGrid = selectedCalendar.backgrounds.size() * 3;
            int presentGrid = 0;
            for (int i = 0 ; i < selectedCalendar.backgrounds.size() ; i++) {
                localBgFile = selectedCalendar.backgrounds.get(i).backgroundFile;
                if (!new File(PathUtils.join(localBgDir, localBgFile)).exists()) {
                    bgUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/background/", localBgFile);
                    if (!FileDownloader.download(localBgDir, localBgFile, bgUrl)) return null;
                }

                presentGrid = presentGrid + 1;
                publishProgress(3, presentGrid, totalGrid);

                if (isCancelled()) return null;

                localLayoutFile = selectedCalendar.backgrounds.get(i).layoutFile;
                if (!new File(PathUtils.join(localLayoutDir, localLayoutFile)).exists()) {
                    layoutUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/layout/", localLayoutFile);
                    if (!FileDownloader.download(localLayoutDir, localLayoutFile, layoutUrl)) return null;
                }

                presentGrid = presentGrid + 1;
                publishProgress(3, presentGrid, totalGrid);

                if (isCancelled()) return null;

                localGridFile = selectedCalendar.backgrounds.get(i).gridFile;
                // An empty gridFile means no grid for that background; the step still counts
                // toward presentGrid so the three-per-background total holds.
                if (!localGridFile.isEmpty()) {
                    if (!new File(PathUtils.join(localGridDir, localGridFile)).exists()) {
                        gridUrl = UrlBuilder.build(CalendarDesignUpdateActivity.this, new StringBuilder(), "https://files.photoapp.example/", "download/2018_carlendar_s2/grid/", localGridFile);
                        if (!FileDownloader.download(localGridDir, localGridFile, gridUrl)) return null;
                    }
                }

                presentGrid = presentGrid + 1;
                publishProgress(3, presentGrid, totalGrid);

                if (isCancelled()) return null;

            }
            success = true;

            return null;
        }


        /**
         * Runs only when the task was not cancelled; success decides between moving on and
         * returning to design selection.
         */
        @Override
        public void onPostExecute(Void result) {

            String message;
            if (success) {
                updateNameView.setText("업데이트 완료");
                // Stage counts restart in each phase, so the bar is set to its maximum explicitly
                // on completion.
                int val = loadingView.max;
                loadingView.setProgress(val);

                if (fromCart) {
                    Intent intent;

                    // Portrait products go to CalendarMakeProductActivity and every other
                    // orientation string goes to the landscape activity; the cart flag is passed
                    // on.
                    if (CalendarUtils.orientation(selectedCalendar.productCode).equals("portrait")) {
                        intent = new Intent(CalendarDesignUpdateActivity.this, CalendarMakeProductActivity.class);
                    } else {
                        intent = new Intent(CalendarDesignUpdateActivity.this, CalendarMakeProductLandscapeActivity.class);
                    }
                    intent.putExtra("Calendar", selectedCalendar);
                    intent.putExtra("fromcart", true);

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
                else {
                    // 달력 페이지 리스트 생성
                    CalendarSelectImageActivity.calendarPages = selectedCalendar.buildPages(CalendarDesignUpdateActivity.this, true);

                    // The built pages travel through the static field rather than the intent,
                    // while the product and layoutData go as extras.
                    Intent intent = new Intent(CalendarDesignUpdateActivity.this, CalendarSelectImageActivity.class);
                    intent.putExtra("Calendar", selectedCalendar);
                    intent.putExtra("Layout", layoutData);
                    startActivity(intent);
                    finish();

                    overridePendingTransition(0, 0);
                }
            }
            else {
                // Any download failure lands here; the toast asks the user to check the connection
                // and free storage, and the user is sent back to design selection with the photo
                // selection cleared.
                message = "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.";
                Toast.makeText(CalendarDesignUpdateActivity.this, message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CalendarDesignUpdateActivity.this, CalendarDesignSelectActivity.class);
                intent.putExtra("Product", selectedCalendar.productCode);

                startActivity(intent);
                finish();

                overridePendingTransition(0, 0);
                SelectedPhotos.selected.clear();

            }
        }


        @Override
        public void onProgressUpdate(Integer... progress) {
            String msg;
            switch (progress[0]) {
                case 0:
                    msg = "커버레이아웃 업데이트중";
                    break;
                case 1:
                    msg = "배경템플릿 업데이트중";
                    break;
                case 2:
                    msg = "레이아웃 업데이트중";
                    break;
                case 3:
                    msg = "그리드 업데이트중";
                    break;
                case 4:
                    msg = "썸네일 업데이트중";
                    break;
                case 5:
                    msg = "업데이트 완료";
                    break;
                default:
                    msg = "";
                    break;
            }
            // Integer percentage within the current stage, e.g. 5 of 12 gives 500/12 = 41; each
            // stage starts again from its own low count.
            int loadingRatio = progress[1] * 100 / progress[2];
            loadingView.setProgress(loadingRatio);
            // The label is built as the stage text, a space, the count and a slash, and the total
            // is passed separately with the view to complete the text.
            LayoutLoadTaskToken.appendAndSet(
                    new StringBuilder().append(msg).append(" ").append(progress[1]).append("/"),
                    progress[2], updateNameView);

        }

    }

}
