/*
 * Lets the user pick photos for a product type from the device library or from a social source.
 * The choices live in the shared SelectedPhotos.selected list, and a page-by-slot table
 * (selectStatus) records which slots are filled. Choosing an album or source fills photoIndexes;
 * BuildListTask turns that into date-grouped header and photo rows in headerItems; refreshAdapter
 * draws the rows and wires taps, long-presses and bulk selection. Every path that adds a photo
 * checks its format, pixel size and file length against the first free slot's minimum, and may
 * pause on an ImageWarningDialog. On Next, social photos not yet on disk are downloaded before the
 * activity finishes, and unfinished selections are saved to and restored from a local database.
 */
package fenralix.app.gallery;

import app.search.SelPhotoAdapter;
import photo.db.PhotoSelectDbAdapter;
import decoration.DividerDecoration;
import app.upload.ConfirmDialog3;
import app.upload.ExitConfirmDialog;
import app.upload.ImageWarningDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import dialog.PhotoCardGuideDialog;
import app.upload.SortTypeDialog;
import app.net.InstagramApiClient;
import dd.ItemActionListener;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import app.photoframe.model.SelectionDismissListener;
import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.net.RequestParam;
import app.net.ApiParam;
import fenralix.app.R;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.utils.HorizontalListView;

@SuppressWarnings("ALL")
public class GalleryActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * Returned by the four slot-search methods when no slot is free. A full table therefore yields
     * page 0, slot 0, and a minimum width and height of 0, so no photo counts as low resolution
     * once every slot is taken.
     */
    public static final int DEFAULT_POSITION = 0;

    public TextView titleText;
    public LinearLayout listContainer;
    public RelativeLayout snsBottomLayout;
    public RelativeLayout subPhoneLayout, previewLayout, upDownPreviewLayout;
    public RelativeLayout imageLayout;
    /**
     * Rows shown by the photo list: header rows carry a label and a selectedIndices list of their
     * photo rows, and data rows carry a photo index. BuildListTask refills this same list object
     * rather than assigning a new one, and refreshAdapter creates the adapter from it only once.
     */
    public List<SelectableItem<Integer>> headerItems = new ArrayList<SelectableItem<Integer>>();
    // 사진정렬 종류
    public int sortType = 0;
    // 정렬된 그림번호렬(PhotoStore.photos 원소의 번호)
    public ArrayList<Integer> photoIndexes = new ArrayList<>();
    public RecyclerView photoRecyclerView;
    /**
     * Stays null until the first refreshAdapter call. That null test decides whether the adapter,
     * listeners and decorations are built or the existing adapter is only notified.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
    //사진 스캔에서 현재까지 고찰한 부분
    public int scanIndex;
    /**
     * Starts true and is not changed here. While true, the close and strip-removal handlers skip
     * their extra refreshSelectedStrip call, because refreshAdapter already ends with one.
     */
    public boolean skipRefresh = true;
    /**
     * Layout params for a visible photo cell; convert swaps them with emptyLayoutParams when a
     * row's photo is hidden.
     */
    public final RecyclerView.LayoutParams photoLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    /**
     * Zero-size params that collapse a hidden photo's cell, so the grid leaves no gap where the
     * row still exists in the data.
     */
    public final RecyclerView.LayoutParams emptyLayoutParams = new RecyclerView.LayoutParams(0, 0);
    // 사본리용방식
    public boolean duplicationMode = false;
    public int currentSelectedPage;

    public GalleryActivity() {
        new Vector<>();
    }

    /**
     * Select-all scan over photoIndexes, starting at scanIndex. It adds each acceptable photo that
     * is not already selected until the selection reaches maxPhotoCount. A low-resolution photo
     * stops the scan with a warning, and each answer starts a new run of this task, so one
     * select-all press can be a chain of several runs.
     */
    public class SelectionCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created fresh in onPreExecute for each run. A non-null pendingPhoto after doInBackground
         * means the scan stopped on a low-resolution photo that needs an answer.
         */
        public ImageWarningDialog warningDialog;
        /**
         * The answer to the previous run's warning. When "apply to all" was chosen, it decides
         * whether later low-resolution photos in this run are taken (true) or skipped (false).
         */
        public final boolean lastAccepted;

        /**
         * Used for the first run of a select-all press, where no warning has been answered yet.
         */
        public SelectionCheckTask() {
            lastAccepted = false;
        }

        public SelectionCheckTask(boolean runMode) {
            lastAccepted = runMode;
        }

        @Override
        public void onPreExecute() {
            // Shows the shared loading dialog only when it is not already up, because chained runs
            // follow each other quickly.
            if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
            warningDialog = new ImageWarningDialog(GalleryActivity.this);
            warningDialog.fromSns = false;
            // The minimum comes from the first free slot at the time the run starts; see
            // getTargetWidth.
            warningDialog.minWidth = getTargetWidth();
            warningDialog.minHeight = getTargetHeight();
            warningDialog.pendingPhoto = null;
            // Runs when the user answers the warning. It records the "apply to all" choice, adds
            // the pending photo if it was accepted, steps scanIndex past that photo either way,
            // and starts the next run with the answer.
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog wd = (ImageWarningDialog) dialog;
                    // onPostExecute has already reset allowLowRes by the time the dialog is
                    // dismissed, so this value is the one the next run sees.
                    allowLowRes = wd.applyToAll;
                    if (wd.confirmed) {
                        PhotoStore.PhotoEntry pe = wd.pendingPhoto;
                        pe.selected = true;
                        pe.selectCount++;
                        SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                        sp.sourceType = sourceType;
                        sp.photoId = pe.id;
                        sp.lowResolution = true;
                        // Both slot lookups scan the same unchanged table, so they point at the
                        // same first free cell; the slot is then marked taken.
                        sp.page = findFreePageIndex();
                        sp.slot = findFreeSlotIndex();
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(sp.page).set(sp.slot, true);
                        // An accepted photo is added here rather than in the scan, so the next run
                        // resumes after it.
                        scanIndex++;
                    } else {
                        scanIndex++;
                    }
                    (new SelectionCheckTask(wd.confirmed)).execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... p1) {
            // Nothing to do when the selection is already at maxPhotoCount, or when it already
            // holds as many entries as the device has photos.
            if (SelectedPhotos.selected.size() == maxPhotoCount || SelectedPhotos.selected.size() == PhotoStore.photos.size())
                return null;
            // scanIndex is written on every step, so after an early return it marks the photo that
            // raised the warning, and the dismiss handler's increment moves the next run past it.
            for (int ii = scanIndex; ii < photoIndexes.size(); ii++) {
                scanIndex = ii;
                String extType = "UNKNOWN";
                // sourceType 0 is the device library; any other value indexes a social source in
                // SelectedPhotos.sources.
                if (sourceType == 0) {
                    PhotoStore.PhotoEntry pe = PhotoStore.photos.elementAt(photoIndexes.get(ii));
                    // Each photo row's count holds its header's row index. When the scan crosses
                    // into a new date group, the previous header's check mark is settled before
                    // tracking moves on.
                    if (lastHeaderPosition != headerItems.get(pe.listPosition).count) {
                        if (lastHeaderPosition != -1) {
                            updateHeaderCheck(lastHeaderPosition);
                        }
                        lastHeaderPosition = headerItems.get(pe.listPosition).count;
                    }
                    SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                    sp.sourceType = sourceType;
                    sp.photoId = pe.id;
                    // Photos already in the selection are stepped over, so a second select-all
                    // only adds photos that were missing.
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, sp) < 0) {
                        // Dimensions are read lazily; a zero width or height means the size has
                        // not been loaded from the file yet.
                        if (pe.width == 0 || pe.height == 0) {
                            pe.loadSize();
                            pe.orientation = ImageUtils.readOrientation(pe.path);
                        }
                        int w = pe.width;
                        int h = pe.height;
                        String ext = pe.extension;
                        String filePath = pe.path;
                        long fileLength = pe.fileSize;
                        // A negative width or height leaves extType as "UNKNOWN", which fails the
                        // format test below, so such photos are skipped silently.
                        if (w >= 0 && h >= 0) {
                            extType = ext;
                        }
                        // Bulk selection takes only jpg, jpeg and png, compared
                        // case-insensitively. The single-tap path also lets heic and heif through.
                        if (extType.toLowerCase().equals("jpg") || extType.toLowerCase().equals("jpeg") || extType.toLowerCase().equals("png")) {
                            if (w <= 13000 && h <= 13000) {
                                // Photos larger than the length limit are skipped without a
                                // warning, unlike the tap path, which explains the rejection.
                                if (fileLength > 31457280) {
                                    continue;
                                }
                                // The photo is below the minimum for the first free slot.
                                if (w < getTargetWidth() || h < getTargetHeight()) {
                                    // After an "apply to all" answer, low-resolution photos are taken
                                    // following an accepted warning and skipped following a declined one.
                                    if (allowLowRes) {
                                        if (!lastAccepted) continue;
                                    } else {
                                        // The pending photo and its size are handed to the dialog,
                                        // and the run ends so that onPostExecute can show the
                                        // warning.
                                        warningDialog.pendingPhoto = pe;
                                        warningDialog.imageWidth = w;
                                        warningDialog.imageHeight = h;
                                        warningDialog.paths.add(filePath);
                                        warningDialog.reasons.add("LOW");
                                        return null;
                                    }
                                }
                                pe.selected = true;
                                pe.selectCount++;
                                // A photo taken here below the minimum is kept but flagged as low
                                // resolution.
                                if (w < getTargetWidth() || h < getTargetHeight()) sp.lowResolution = true;
                                sp.page = findFreePageIndex();
                                sp.slot = findFreeSlotIndex();
                                // The shared list and slot table are changed on the main thread;
                                // the page and slot were chosen here before the post.
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(sp);
                                selectStatus.get(sp.page).set(sp.slot, true);
                                });
                                // Stops as soon as the count reaches the maximum, e.g.
                                // maxPhotoCount 17 ends the scan right after the 17th entry.
                                if (SelectedPhotos.selected.size() == maxPhotoCount) break;
                            }
                        }
                    }
                } else {
                    // Uses ii directly as the photo index; this works because the social-source
                    // handlers fill photoIndexes with 0, 1, 2, and so on.
                    ImageSources.Photo pe = SelectedPhotos.sources.elementAt(sourceType).photos.get(ii);
                    SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                    sp.sourceType = sourceType;
                    sp.photoId = pe.id;
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, sp) < 0) {
                        int w = pe.width;
                        int h = pe.height;
                        String ext = pe.extension;
                        String destDir = StoragePaths.sharePlatformDirs[sp.sourceType];
                        if (w >= 0 && h >= 0) extType = ext;
                        if (extType.toLowerCase().equals("jpg") || extType.toLowerCase().equals("jpeg") || extType.toLowerCase().equals("png")) {
                            if (w <= 13000 && h <= 13000) {
                                // Social photos have no file length check and never raise a
                                // warning here; a low-resolution one is only flagged.
                                pe.selectCount++;
                                if (w < getTargetWidth() || h < getTargetHeight()) sp.lowResolution = true;
                                sp.page = findFreePageIndex();
                                sp.slot = findFreeSlotIndex();
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(sp);
                                selectStatus.get(sp.page).set(sp.slot, true);
                                });
                                if (SelectedPhotos.selected.size() == maxPhotoCount) break;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Hides the loading dialog before any warning appears.
            if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
            // The warning dialog's dismiss handler continues the chain.
            if (warningDialog.pendingPhoto != null) warningDialog.show();
            // Cleared at the end of each run; the dismiss handler sets it again before the next
            // run starts.
            allowLowRes = false;
            if (sourceType == 0) {
                // The last header the scan touched has not been settled inside the loop, so it is
                // settled here.
                if (lastHeaderPosition != -1) {
                    updateHeaderCheck(lastHeaderPosition);
                }
            } else {
                // Social sources have no headers, so only the selected strip is refreshed.
                refreshSelectedStrip();
            }
            refreshAdapter();
        }
    }

    /**
     * Header row index last seen by SelectionCheckTask. -1 means no header yet; the select-all
     * button resets it before each press.
     */
    public int lastHeaderPosition = -1;

    /**
     * Sets a header's checked flag to true only when every photo row listed in its selectedIndices
     * is in the selection for the current source. Rows whose index lies outside headerItems are
     * ignored.
     */
    public final void updateHeaderCheck(int position) {
        // A position past the end of the list, including any position when the list is empty,
        // leaves every header as it is.
        if (headerItems.size() <= position) {
            return;
        }
        int ii;
        SelectableItem<Integer> header = headerItems.get(position);
        for (ii = 0; ii < header.selectedIndices.size(); ii++) {
            int selectedIndex = header.selectedIndices.get(ii).intValue();
            if (selectedIndex >= headerItems.size()) continue;
            // A photo row's data is its photo index, into PhotoStore.photos for the device or into
            // the current source's photo list otherwise.
            int photoIndex = headerItems.get(selectedIndex).data.intValue();
            Long photoId;
            if (sourceType == 0) {
                PhotoStore.PhotoEntry pe = PhotoStore.photos.elementAt(photoIndex);
                photoId = pe.id;
            } else {
                ImageSources.Photo pe = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
                photoId = pe.id;
            }
            int pp = -1;
            // Linear search by photo id and source; the same id can exist in more than one source,
            // so both must match.
            for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
                if (SelectedPhotos.selected.get(jj).photoId.equals(photoId) && SelectedPhotos.selected.get(jj).sourceType == sourceType) {
                    pp = jj;
                    break;
                }
            }
            // The first unselected child settles the result: ii is still below the size here, so
            // checked becomes false.
            if (pp < 0) {
                header.checked = ii == header.selectedIndices.size();
                return;
            }
        }
        // Reached only when every child matched, e.g. three selected children leave ii at 3 and
        // checked true. A header with no children also ends checked.
        header.checked = ii == header.selectedIndices.size();
    }

    /**
     * Builds the row list on a worker thread from photoIndexes and swaps it into headerItems on
     * the main thread. The device source gets a date header before each new date group; social
     * sources get a flat list.
     */
    public class BuildListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Mode 0, 1 and 2 pick the first three comparators; any other value picks the
         * name-descending one.
         */
        public final int sortMode;
        public final LoadingDialog progressDialog;
        /**
         * Rows are built here rather than in headerItems, so the list the adapter draws does not
         * change while the worker runs.
         */
        public final List<SelectableItem<Integer>> builtRows = new ArrayList<SelectableItem<Integer>>();
        /**
         * Header row indexes whose check mark must be computed after the swap, because
         * updateHeaderCheck reads headerItems.
         */
        public final List<Integer> headerChecks = new ArrayList<Integer>();

        public BuildListTask(Context context, int mode) {
            sortMode = mode;
            this.progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... args) {
            builtRows.clear();
            if (sourceType == 0) {
                // Sorts photoIndexes in place, so later code that walks photoIndexes, such as the
                // select-all scan, follows the displayed order.
                Collections.sort(photoIndexes, sortMode == 0 ? new LatestFirstComparator(this)
                        : sortMode == 1 ? new OldestFirstComparator(this)
                        : sortMode == 2 ? new NameAscendingComparator(this) : new NameDescendingComparator(this));
                // "-1" never equals a real date text, so the first visible photo always opens a
                // header.
                String prev = "-1";
                String display = "";
                SelectableItem<Integer> header = null;
                // Starting at 0 makes the first dated header show its year. Later headers show the
                // year only when it differs from the previous dated header's year.
                int year = 0;
                int lastHeaderPosition = -1;
                for (int ii = 0; ii < photoIndexes.size(); ii++) {
                    // Photos explicitly marked not visible get no row; a null visible flag counts
                    // as visible.
                    if (PhotoStore.photos.elementAt(photoIndexes.get(ii)).visible != null && !PhotoStore.photos.elementAt(photoIndexes.get(ii)).visible) continue;
                    // On the first build, each listed photo's copy count is zeroed; the flag is
                    // then cleared after the loop.
                    if (needsCountReset) PhotoStore.photos.elementAt(photoIndexes.get(ii)).selectCount = 0;
                    String next = PhotoStore.photos.elementAt(photoIndexes.get(ii)).dateText;
                    if (!prev.equals(next)) {
                        // An empty date or the fixed zero-date text gets the no-date label instead
                        // of a parsed date.
                        if (next.equals("") || next.equals("1970.1.1")) {
                            display = "촬영일 없음";
                        } else {
                            // Date text is split on dots, and on dashes when that gives fewer than
                            // three parts. Parts are read as year, month and day.
                            String[] created = next.split("\\.");
                            if (created.length < 3) {
                                created = next.split("-");
                            }
                            if (created.length >= 3) {
                                int y = Integer.valueOf(created[0]);
                                int m = Integer.valueOf(created[1]);
                                int d = Integer.valueOf(created[2]);
                                // The weekday text is formatted by ModelNameUtil from the three
                                // numbers.
                                String dayOfWeek = ModelNameUtil.appendFormatted(y, m, d, new StringBuilder(), "요일");
                                if (year != y) {
                                    display = String.format("%d년 %d월 %d일 %s", y, m, d, dayOfWeek);
                                } else {
                                    display = String.format("%d월 %d일 %s", m, d, dayOfWeek);
                                }
                                year = y;
                            } else {
                                display = "촬영일 없음";
                            }
                        }
                        // A date equal to today's or yesterday's text replaces the formatted label
                        // with the matching word.
                        if (next.equals(ImageUtils.todayString())) {
                            display = "오늘";
                        } else if (next.equals(ImageUtils.yesterdayString())) {
                            display = "어제";
                        }
                        // The previous header's check state is queued before a new header is
                        // opened, the last header's after the loop, and all are settled once the
                        // new list is in place.
                        if (lastHeaderPosition != -1) {
                            headerChecks.add(lastHeaderPosition);
                        }
                        // Header rows carry 0 as data; only their label, checked flag and
                        // selectedIndices are used.
                        header = new SelectableItem<Integer>(0, BaseHeaderAdapter.TYPE_HEADER, display);
                        builtRows.add(header);
                        // Index of the header just added; every photo row that follows stores it
                        // until the next header.
                        lastHeaderPosition = builtRows.size() - 1;
                        prev = next;
                    }
                    // The photo row records the index of its header row; later code reaches the
                    // header through headerItems.get(pe.listPosition).count.
                    builtRows.add(new SelectableItem<Integer>(photoIndexes.get(ii), BaseHeaderAdapter.TYPE_DATA, display, lastHeaderPosition));
                    // The photo remembers its own row index so other code can find its header
                    // through headerItems.get(listPosition).count.
                    PhotoStore.photos.elementAt(photoIndexes.get(ii)).listPosition = builtRows.size() - 1;
                    // The header's selectedIndices, filled through ItemGrouper.addLastIndex, is
                    // the child list that updateHeaderCheck and toggleHeaderSelection walk.
                    if (display != null) ItemGrouper.addLastIndex(builtRows, 1, header.selectedIndices);
                }
                if (lastHeaderPosition != -1) headerChecks.add(lastHeaderPosition);
                needsCountReset = false;
            } else {
                for (int ii = 0; ii < photoIndexes.size(); ii++) {
                    // The first build for each social source zeroes that source's copy counts, and
                    // the source's flag is cleared below.
                    if (kakaoCountStale && sourceType == KAKAO_SOURCE) SelectedPhotos.sources.elementAt(sourceType).photos.get(ii).selectCount = 0;
                    else if (googleCountStale && sourceType == GOOGLE_SOURCE) SelectedPhotos.sources.elementAt(sourceType).photos.get(ii).selectCount = 0;
                    else if (facebookCountStale && sourceType == FACEBOOK_SOURCE) SelectedPhotos.sources.elementAt(sourceType).photos.get(ii).selectCount = 0;
                    else if (instagramCountStale && sourceType == INSTAGRAM_SOURCE) SelectedPhotos.sources.elementAt(sourceType).photos.get(ii).selectCount = 0;
                    // Social rows get an empty label and no header link.
                    builtRows.add(new SelectableItem<Integer>(photoIndexes.get(ii), BaseHeaderAdapter.TYPE_DATA, ""));
                }
                if (sourceType == KAKAO_SOURCE) kakaoCountStale = false;
                else if (sourceType == GOOGLE_SOURCE) googleCountStale = false;
                else if (sourceType == FACEBOOK_SOURCE) facebookCountStale = false;
                else if (sourceType == INSTAGRAM_SOURCE) instagramCountStale = false;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            progressDialog.dismiss();
            // The old rows are replaced in the same list object the adapter holds.
            headerItems.clear();
            headerItems.addAll(builtRows);
            // Check marks are settled only now, since updateHeaderCheck reads headerItems and the
            // new rows were not there before.
            for (int ii = 0; ii < headerChecks.size(); ii++) updateHeaderCheck(headerChecks.get(ii));
            refreshAdapter();
        }
    }

    /**
     * Product types 25 and 26 return RESULT_OK and close without an animation. The saved selection
     * records for this type are cleared in every case.
     */
    public final void finishSelection() {
        if (galleryType == 25 || galleryType == 26) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, 0);
        }
        clearSelectionRecords();
    }

    /**
     * Deletes this product type's rows from both selection tables; after a completed or cancelled
     * selection, nothing is offered for restore in onCreate.
     */
    public void clearSelectionRecords() {
        SQLiteOpenHelper selectHelper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
        SQLiteDatabase each = selectHelper.getWritableDatabase();
        int productType = galleryType;
        each.delete("PHOTOSELECT_INFO", "type=" + productType, null);
        each.delete("PHOTOSELECT_ID_INFO", "product_type=" + productType, null);
        selectHelper.close();
    }

    /**
     * Adds the photos under one date header, driven by selectedHeader and pendingCount, which
     * toggleHeaderSelection sets. Like SelectionCheckTask, it stops on a low-resolution photo,
     * shows a warning and restarts itself after the answer, until pendingCount reaches 0 or the
     * selection is full.
     */
    public class BatchSelectTask extends AsyncTask<Void, Void, Void> {
        public ImageWarningDialog warningDialog;

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
            warningDialog = new ImageWarningDialog(GalleryActivity.this);
            warningDialog.fromSns = false;
            warningDialog.minWidth = getTargetWidth();
            warningDialog.minHeight = getTargetHeight();
            warningDialog.pendingPhoto = null;
            // Accepting adds the pending photo; "apply to all" then lets later low-resolution
            // photos in this header through without asking. Either answer consumes the pending
            // photo by decrementing pendingCount before the next run starts.
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog wd = (ImageWarningDialog) dialog;
                    if (wd.confirmed) {
                        PhotoStore.PhotoEntry pe = wd.pendingPhoto;
                        pe.selected = true;
                        // The copy count is raised here only in duplication mode.
                        if (duplicationMode) pe.selectCount++;
                        SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                        sp.sourceType = sourceType;
                        sp.photoId = pe.id;
                        sp.lowResolution = true;
                        sp.page = findFreePageIndex();
                        sp.slot = findFreeSlotIndex();
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(sp.page).set(sp.slot, true);
                        if (wd.applyToAll) {
                            allowLowRes = true;
                        } else {
                            allowLowRes = false;
                        }
                    }
                    pendingCount--;
                    new BatchSelectTask().execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... p1) {
            // A full selection ends the run at once; onPostExecute then settles the header.
            if (SelectedPhotos.selected.size() == maxPhotoCount) return null;
            while (pendingCount > 0) {
                // Children are taken in order by counting back from the end. E.g. with 5 children
                // and pendingCount 5 this reads child 0; with pendingCount 3 it reads child 2.
                int headerPosition = selectedHeader.selectedIndices.get(selectedHeader.selectedIndices.size() - pendingCount);
                int data = photoAdapter.getData().get(headerPosition).data;
                SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                sp.sourceType = sourceType;
                // Only the device library is handled, since headers exist only for that source.
                PhotoStore.PhotoEntry pe = PhotoStore.photos.elementAt(data);
                sp.photoId = pe.id;
                if (SelectedPhotos.indexOf(SelectedPhotos.selected, sp) < 0) {
                    if (pe.width == 0 || pe.height == 0) {
                        pe.loadSize();
                        pe.orientation = ImageUtils.readOrientation(pe.path);
                    }
                    int w = pe.width;
                    int h = pe.height;
                    String ext = pe.extension;
                    String filePath = pe.path;
                    long fileLength = pe.fileSize;
                    String extType = "UNKNOWN";
                    if (w >= 0 && h >= 0) extType = ext;
                    // Format, pixel limit and file length must all pass; a photo that fails any of
                    // them is skipped without a warning.
                    if ((extType.toLowerCase().equals("jpg") || extType.toLowerCase().equals("jpeg") || extType.toLowerCase().equals("png")) && w <= 13000 && h <= 13000 && fileLength <= 31457280) {
                        // Below the minimum and not yet allowed, the photo is left pending and
                        // pendingCount is not decremented here; the dismiss handler does it.
                        if (!allowLowRes && (w < getTargetWidth() || h < getTargetHeight())) {
                            warningDialog.pendingPhoto = pe;
                            warningDialog.imageWidth = w;
                            warningDialog.imageHeight = h;
                            warningDialog.paths.add(filePath);
                            warningDialog.reasons.add("LOW");
                            break;
                        }
                        pe.selected = true;
                        pe.selectCount++;
                        if (w < getTargetWidth() || h < getTargetHeight()) sp.lowResolution = true;
                        sp.page = findFreePageIndex();
                        sp.slot = findFreeSlotIndex();
                        onMainThread(() -> {
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(sp.page).set(sp.slot, true);
                        });
                        // Each handled child, whether added or skipped, lowers pendingCount by
                        // one, so the loop always moves to the next child.
                        pendingCount--;
                        if (SelectedPhotos.selected.size() == maxPhotoCount) break;
                    } else {
                        pendingCount--;
                    }
                } else {
                    pendingCount--;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
            // A pending warning keeps the chain going through its dismiss handler.
            if (warningDialog.pendingPhoto != null) warningDialog.show();
            // The batch is finished only when all children are handled or the maximum is reached.
            // Only then are the low-resolution allowance cleared and the list redrawn.
            if (pendingCount == 0 || SelectedPhotos.selected.size() == maxPhotoCount) {
                allowLowRes = false;
                // The first child's row count is the header's row index.
                updateHeaderCheck(headerItems.get(selectedHeader.selectedIndices.get(0)).count);
                refreshAdapter();
            }
        }
    }

    // Checks or unchecks every photo under the date header at the given adapter position.
    public static void toggleHeaderSelection(GalleryActivity activity, int position) {
        // The tapped row must be a header, since its selectedIndices list is what this method
        // walks.
        SelectableItem<Integer> bean = activity.photoAdapter.getData().get(position);
        // A header with no photos does nothing.
        if (bean.selectedIndices.size() == 0) {
            return;
        }
        if (bean.checked) {
            bean.checked = false;
            // The header's photos are assumed to be the rows directly after it, so children are
            // read at position + 1 through position + size.
            for (int ii = 1; ii <= bean.selectedIndices.size(); ii++) {
                int childData = activity.photoAdapter.getData().get(position + ii).data;
                int source = activity.sourceType;
                PhotoStore.PhotoEntry pe = PhotoStore.photos.elementAt(childData);
                Long pid = pe.id;
                int qq = -1;
                for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
                    if (SelectedPhotos.selected.get(jj).photoId.equals(pid) && SelectedPhotos.selected.get(jj).sourceType == source) {
                        qq = jj;
                        break;
                    }
                }
                if (qq >= 0) {
                    final SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(qq);
                    pe.selected = false;
                    // All copies of the photo are cleared, so its count restarts at zero.
                    pe.selectCount = 0;
                    // Duplication mode may hold several entries per photo and removes them all;
                    // otherwise the one entry is removed.
                    if (activity.duplicationMode) {
                        while (SelectedPhotos.contains(SelectedPhotos.selected, sp)) SelectedPhotos.remove(SelectedPhotos.selected, sp);
                    } else {
                        SelectedPhotos.remove(SelectedPhotos.selected, sp);
                    }
                }
            }
            // Page slots are marked free after the header's photos are removed, then re-marked for
            // the photos that remain selected.
            for (int ii = 0; ii < activity.selectStatus.size(); ii++) {
                for (int jj = 0; jj < activity.selectStatus.get(ii).size(); jj++) {
                    activity.selectStatus.get(ii).set(jj, false);
                }
            }
            for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                SelectedPhotos.SelectedPhoto rest = SelectedPhotos.selected.get(ii);
                if (rest.page < activity.selectStatus.size()) activity.selectStatus.get(rest.page).set(rest.slot, true);
            }
            activity.refreshAdapter();
        } else {
            // Checking a header hands the work to BatchSelectTask, which processes every child in
            // order.
            activity.selectedHeader = bean;
            activity.pendingCount = bean.selectedIndices.size();
            activity.new BatchSelectTask().execute();
        }
    }

    /**
     * The first call builds the adapter, its click handlers, the divider decoration and the scroll
     * listener; later calls only notify the existing adapter. Every call also refreshes the
     * selected strip.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshAdapter() {
        // Remembered before the adapter is created, so the scroll listener is added only on the
        // first call.
        boolean first = photoAdapter == null;
        if (photoAdapter == null) {
            (photoAdapter = new BaseHeaderAdapter(headerItems) {

                @Override
                public void convert(BaseViewHolder helper, Object item) {
                    // Each row is a SelectableItem; the view type decides whether it is drawn as a
                    // header or a photo.
                    SelectableItem<Integer> bean = (SelectableItem<Integer>) item;
                    switch (helper.getItemViewType()) {
                        case BaseHeaderAdapter.TYPE_HEADER:
                            String headerText = "";
                            // A header row shows its label and the on or off check image; a
                            // missing bean shows an empty label and the off image.
                            if (bean != null) {
                                headerText = bean.label;
                                if (bean.checked) {
                                    helper.setImageResource(R.id.imgAll, R.drawable.circle_check_on_new_1);
                                } else {
                                    helper.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
                                }
                            } else {
                                helper.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
                            }
                            helper.setText(R.id.txt_header, headerText);
                            break;
                        case BaseHeaderAdapter.TYPE_DATA:
                            Long itemid = null;
                            Boolean show = null;
                            PhotoStore.PhotoEntry pe = null;
                            ImageSources.Photo ih = null;
                            String filePath = "";
                            if (bean != null) {
                                int data = bean.data.intValue();
                                if (sourceType == 0) {
                                    pe = PhotoStore.photos.elementAt(data);
                                    filePath = "file://" + pe.path;
                                    itemid = pe.id;
                                    show = pe.visible;
                                } else {
                                    ih = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(data);
                                    filePath = ih.thumbnailUrl;
                                    itemid = ih.id;
                                }
                            }
                            // In duplication mode a selected photo shows a close icon and a fill
                            // overlay. It also shows a "+n" badge when it fills more than one
                            // slot, e.g. selectCount 3 shows "+3" and selectCount 1 shows no
                            // badge.
                            if (duplicationMode) {
                                boolean selected = false;
                                for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
                                    if (SelectedPhotos.selected.get(jj).photoId.equals(itemid) && SelectedPhotos.selected.get(jj).sourceType == sourceType) {
                                        selected = true;
                                        break;
                                    }
                                }
                                if (selected) {
                                    helper.setVisible(R.id.iv_close, true);
                                    helper.setVisible(R.id.iv_fill, true);
                                    helper.setVisible(R.id.tv_count, true);
                                    if (sourceType == 0) {
                                        if (bean != null && pe != null && pe.selectCount > 1) {
                                            helper.setVisible(R.id.iv_close, true);
                                            helper.setText(R.id.tv_count, "+" + pe.selectCount);
                                        } else {
                                            helper.setVisible(R.id.tv_count, false);
                                        }
                                    } else {
                                        if (bean != null && ih != null && ih.selectCount > 1) {
                                            helper.setVisible(R.id.iv_close, true);
                                            helper.setVisible(R.id.tv_count, true);
                                            helper.setText(R.id.tv_count, "+" + ih.selectCount);
                                        } else {
                                            helper.setVisible(R.id.tv_count, false);
                                        }
                                    }
                                } else {
                                    helper.setVisible(R.id.iv_close, false);
                                    helper.setVisible(R.id.tv_count, false);
                                    helper.setVisible(R.id.iv_fill, false);
                                }
                                // Registers the close icon for child clicks, which reach
                                // onItemChildClick.
                                helper.addOnClickListener(R.id.iv_close);
                            } else {
                                // Outside duplication mode a selected photo shows only the
                                // selected mark and overlay.
                                boolean selected = false;
                                for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
                                    if (SelectedPhotos.selected.get(jj).photoId.equals(itemid) && SelectedPhotos.selected.get(jj).sourceType == sourceType) {
                                        selected = true;
                                        break;
                                    }
                                }
                                if (selected) {
                                    helper.setVisible(R.id.iv_selected, true);
                                    helper.setVisible(R.id.iv_fill, true);
                                } else {
                                    helper.setVisible(R.id.iv_selected, false);
                                    helper.setVisible(R.id.iv_fill, false);
                                }
                            }
                            // Only a device photo can be hidden, since social rows leave show as
                            // null.
                            if ((show != null && show == false)) {
                                // A hidden cell is collapsed once; recycling it for a visible
                                // photo restores the normal params below.
                                if (helper.itemView.getVisibility() == View.VISIBLE) {
                                    helper.itemView.setVisibility(View.GONE);
                                    helper.itemView.setLayoutParams(emptyLayoutParams);
                                }
                            } else {
                                helper.itemView.setVisibility(View.VISIBLE);
                                helper.itemView.setLayoutParams(photoLayoutParams);
                                imageLoader.displayImage(filePath, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
                            }
                            break;
                    }
                }

                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_gallery_data);
                }
            }).notifyDataSetChanged();
            // Three columns, scrolling vertically.
            photoRecyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
            photoRecyclerView.addOnItemTouchListener(new OnItemClickListener() {

                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemClick(adapter, view, position);
                    switch (adapter.getItemViewType(position)) {
                        // Tapping a header selects or clears its whole group.
                        case BaseHeaderAdapter.TYPE_HEADER: {
                            toggleHeaderSelection(GalleryActivity.this, position);
                            break;
                        }
                        case BaseHeaderAdapter.TYPE_DATA: {
                            int data = photoAdapter.getData().get(position).data;
                            SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                            sp.sourceType = sourceType;
                            PhotoStore.PhotoEntry pe = null;
                            ImageSources.Photo ih = null;
                            if (sourceType == 0) {
                                pe = PhotoStore.photos.elementAt(data);
                                sp.photoId = pe.id;
                            } else {
                                ih = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(data);
                                sp.photoId = ih.id;
                            }
                            // Duplication mode always adds another copy; otherwise a tap adds an
                            // unselected photo and removes a selected one, in the else branch
                            // below.
                            if (duplicationMode || !SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
                                // At the maximum, no further photo is taken, including another
                                // copy in duplication mode.
                                if (SelectedPhotos.selected.size() == maxPhotoCount) {
                                    showMessageDialog(maxPhotoCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int width = 0;
                                int height = 0;
                                if (sp.sourceType == 0) {
                                    if (pe.width == 0 || pe.height == 0) {
                                        pe.loadSize();
                                        pe.orientation = ImageUtils.readOrientation(pe.path);
                                    }
                                    width = pe.width;
                                    height = pe.height;
                                    // The size is compared as the photo will be shown. E.g. a
                                    // 4000x3000 file rotated 90 or 270 degrees is checked as
                                    // 3000x4000.
                                    int angle = FileDownloader.getRotation(pe.path);
                                    if (90 == angle || 270 == angle) {
                                        if (pe.width > pe.height) {
                                            width = pe.height;
                                            height = pe.width;
                                        }
                                    }
                                }
                                String ext, filePath;
                                long fileLength;
                                // Usually a no-op, because the size was already loaded above for
                                // device photos.
                                if (sp.sourceType == 0) {
                                    if (pe.width == 0 || pe.height == 0) {
                                        pe.loadSize();
                                        pe.orientation = ImageUtils.readOrientation(pe.path);
                                    }
                                    ext = pe.extension;
                                    filePath = pe.path;
                                    fileLength = pe.fileSize;
                                } else {
                                    width = ih.width;
                                    height = ih.height;
                                    ext = ih.extension;
                                    filePath = ih.url;
                                    // Social photos get a length equal to the limit, and the check
                                    // below is a strict greater-than, so the SIZE warning never
                                    // appears for them.
                                    fileLength = 31457280;
                                }
                                // A negative size marks the format unknown, so such a photo gets
                                // the format warning.
                                if (width < 0 || height < 0) ext = "UNKNOWN";
                                ImageWarningDialog upd = new ImageWarningDialog(GalleryActivity.this);
                                if (sp.sourceType == 0) {
                                    upd.fromSns = false;
                                } else {
                                    upd.fromSns = true;
                                }
                                upd.minWidth = getTargetWidth();
                                upd.minHeight = getTargetHeight();
                                upd.imageWidth = width;
                                upd.imageHeight = height;
                                upd.allowException = allowException;
                                final SelectedPhotos.SelectedPhoto sf = sp;
                                final PhotoStore.PhotoEntry fpe = pe;
                                final ImageSources.Photo fih = ih;
                                // Only an accepted warning adds the photo. It is flagged low
                                // resolution whatever the reason was, then the header and list are
                                // refreshed.
                                upd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        ImageWarningDialog iwd = (ImageWarningDialog) dialog;
                                        if (iwd.confirmed) {
                                            if (sf.sourceType == 0) {
                                                fpe.selected = true;
                                                fpe.selectCount++;
                                            } else {
                                                fih.selectCount++;
                                            }
                                            sf.page = findFreePageIndex();
                                            sf.slot = findFreeSlotIndex();
                                            sf.lowResolution = true;
                                            SelectedPhotos.selected.add(sf);
                                            selectStatus.get(sf.page).set(sf.slot, true);
                                            // position is the tapped photo row; its count holds
                                            // its header row's index.
                                            updateHeaderCheck(headerItems.get(position).count);
                                            refreshAdapter();
                                        }
                                    }
                                });
                                // Checks run in order: format, then pixel limit, then file length,
                                // then minimum size. The first failure shows its warning and ends
                                // the tap.
                                if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic") && !ext.toLowerCase().equals("heif")) {
                                    upd.paths.add(filePath);
                                    upd.reasons.add("PNG");
                                    upd.singleImage = true;
                                    upd.show();
                                    return;
                                } else if (width > 13000 || height > 13000) {
                                    upd.paths.add(filePath);
                                    upd.reasons.add("HIGH");
                                    upd.singleImage = true;
                                    upd.show();
                                    return;
                                } else if (fileLength > 31457280) {
                                    upd.paths.add(filePath);
                                    upd.reasons.add("SIZE");
                                    upd.singleImage = true;
                                    upd.show();
                                    return;
                                } else if (width < getTargetWidth() || height < getTargetHeight()) {
                                    upd.paths.add(filePath);
                                    upd.reasons.add("LOW");
                                    upd.singleImage = true;
                                    upd.show();
                                    return;
                                } else {
                                    // A photo that passes every check is added straight away into
                                    // the first free slot.
                                    if (sp.sourceType == 0) {
                                        pe.selected = true;
                                        pe.selectCount++;
                                    } else {
                                        ih.selectCount++;
                                    }
                                    sp.page = findFreePageIndex();
                                    sp.slot = findFreeSlotIndex();
                                    SelectedPhotos.selected.add(sp);
                                    selectStatus.get(sp.page).set(sp.slot, true);
                                }
                            } else {
                                // Only reached outside duplication mode, for a photo already
                                // selected: the tap removes it.
                                if (sp.sourceType == 0) {
                                    pe.selected = false;
                                }
                                SelectedPhotos.remove(SelectedPhotos.selected, sp);
                            }
                            updateHeaderCheck(headerItems.get(position).count);
                            refreshAdapter();
                            break;
                        }
                    }
                }

                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemChildClick(adapter, view, position);
                    switch (view.getId()) {
                        // Removes one copy of the photo from the duplication-mode close icon.
                        case R.id.iv_close: {
                            int data_ = photoAdapter.getData().get(position).data;
                            int source = sourceType;
                            PhotoStore.PhotoEntry pe_ = null;
                            ImageSources.Photo ih_ = null;
                            Long id_;
                            if (source == 0) {
                                pe_ = PhotoStore.photos.elementAt(data_);
                                id_ = pe_.id;
                            } else {
                                ih_ = SelectedPhotos.sources.elementAt(source).photos.elementAt(data_);
                                id_ = ih_.id;
                            }
                            // the last matching entry is the one removed
                            int found = -1;
                            for (int jj = SelectedPhotos.selected.size() - 1; jj >= 0; jj--) {
                                if (SelectedPhotos.selected.get(jj).photoId.equals(id_) && SelectedPhotos.selected.get(jj).sourceType == source) {
                                    found = jj;
                                    break;
                                }
                            }
                            // The entry's page and slot are needed below to free the matching
                            // slot.
                            SelectedPhotos.SelectedPhoto sp_ = SelectedPhotos.selected.get(found);
                            if (sourceType == 0) {
                                // The device photo stays marked selected until its last copy is
                                // removed.
                                if (--pe_.selectCount == 0) pe_.selected = false;
                            } else {
                                ih_.selectCount--;
                            }
                            SelectedPhotos.remove(SelectedPhotos.selected, sp_);
                            // Frees the slot the removed copy held, so it becomes the next free
                            // slot for new choices.
                            selectStatus.get(sp_.page).set(sp_.slot, false);
                            updateHeaderCheck(headerItems.get(position).count);
                            refreshAdapter();
                            if (!skipRefresh) {
                                refreshSelectedStrip();
                            }
                        }
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    // Long presses on headers are handled through headerListener instead.
                    if (adapter.getItemViewType(position) != BaseHeaderAdapter.TYPE_DATA) return;
                    // A header long-press sets longPressMode and toggles the group; the long-click
                    // that follows it on the list is consumed here without opening the viewer.
                    if (longPressMode) {
                        longPressMode = false;
                    } else {
                        int data = photoAdapter.getData().get(position).data;
                        PhotoStore.PhotoEntry pe = null;
                        if (sourceType == 0) {
                            pe = PhotoStore.photos.elementAt(data);
                            long id = pe.id;
                            if (pe.width == 0 || pe.height == 0) {
                                pe.loadSize();
                                pe.orientation = ImageUtils.readOrientation(pe.path);
                            }
                        }
                        Intent ivz;
                        // The duplication viewer gets the slot table and per-slot minimums, and
                        // onActivityResult takes back its changed table.
                        if (duplicationMode) {
                            ivz = new Intent(GalleryActivity.this, ImageZoomViewerDuplicationActivity.class);
                            ivz.putExtra("FromSNS", sourceType);
                            ivz.putExtra("IMG_COUNT", maxPhotoCount);
                            ivz.putExtra("ImageList", photoIndexes);
                            ivz.putExtra("SelectStatus", selectStatus);
                            ivz.putExtra("MinWidHet", pageItems);
                            ivz.putExtra("Sel", data);
                        } else {
                            // The other viewer gets the fixed minimum for the first free slot
                            // instead of the table.
                            ivz = new Intent(GalleryActivity.this, ImageZoomViewerAiroActivity.class);
                            ivz.putExtra("FromSNS", sourceType);
                            ivz.putExtra("ImageList", photoIndexes);
                            ivz.putExtra("IMG_COUNT", maxPhotoCount);
                            ivz.putExtra("Sel", data);
                            ivz.putExtra("MIN_WIDTH", getTargetWidth());
                            ivz.putExtra("MIN_HEIGHT", getTargetHeight());
                            ivz.putExtra("ALLOW_EXCEPTION", allowException);
                        }
                        startActivityForResult(ivz, REQUEST_ZOOM);
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }

            });
            // Header clicks through the decoration are ignored; a long-press toggles the group and
            // sets longPressMode.
            ItemActionListener headerListener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int id, int position) {
                }

                @Override
                public void onHeaderLongClick(View view, int id, int position) {
                    longPressMode = true;
                    toggleHeaderSelection(GalleryActivity.this, position);
                }
            };
            // The decoration draws with dividers disabled and routes header long-presses to
            // headerListener.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = headerListener;
            photoRecyclerView.addItemDecoration(dividerBuilder.build());
            photoRecyclerView.setAdapter(photoAdapter);
        } else {
            // Later calls only redraw, since the adapter already holds headerItems.
            photoAdapter.notifyDataSetChanged();
        }
        refreshSelectedStrip();
        // Only the first call adds the listener, so repeated refreshes do not stack listeners.
        if (first)
        photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                @Override
                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                    // Fires when the list cannot scroll further down.
                                                    if (recyclerView.canScrollVertically(1) == false) {
                                                        // Only for the Instagram source and only when more
                                                        // than 23 photos are already listed.
                                                        if (sourceType == INSTAGRAM_SOURCE && photoIndexes.size() > 23) {
                                                            // 스크롤링에 의해 이미지목록을 다시 얻는다.
                                                            SharedPreferences sp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                                                            // The session token is read from preferences each
                                                            // time, so a token saved by the login screen is
                                                            // picked up.
                                                            instagramToken = sp.getString("account_instagram_session", "");
                                                            // Raises the fetch limit to 100 past what is shown,
                                                            // e.g. 24 listed photos allow up to 124.
                                                            instagramLimit = photoIndexes.size() + 100;
                                                            // A fetch already running is not started twice.
                                                            if (instagramLoading == false) (new InstagramFetchTask()).execute();
                                                        }
                                                    }
                                                }
                                            }
        );
    }

    /**
     * Photos of selectedHeader still to be handled by BatchSelectTask.
     */
    public int pendingCount = 0;

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnNext:
                // With fewer photos than the maximum, the user must confirm before moving on.
                if (SelectedPhotos.selected.size() < maxPhotoCount) {
                    Dialog ecd;
                    // Product types 25 and 26 with nothing selected only show a message and stay.
                    if (SelectedPhotos.selected.size() == 0 && (galleryType == 26 || galleryType == 25)) {
                        ecd = new MessageDialog(this, "사진을 선택해 주십시오.");
                    } else {
                        ecd = new ExitConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?");
                        ecd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ExitConfirmDialog ecd1 = (ExitConfirmDialog) dialog;
                                if (ecd1.confirmed) {
                                    // Collects social photos whose file is not in the source's
                                    // folder yet, with the URL and target path at matching
                                    // indexes.
                                    ArrayList<String> urls_ = new ArrayList<String>();
                                    ArrayList<String> files_ = new ArrayList<String>();
                                    for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                                        SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(ii);
                                        if (sp.sourceType == 0) continue;
                                        // A social photo's id is its index in its source's list,
                                        // as InstagramFetchTask assigns it.
                                        ImageSources.Photo ih = SelectedPhotos.sources.elementAt(sp.sourceType).photos.elementAt(sp.photoId.intValue());
                                        if (FileUtils.exists(new File(StoragePaths.sharePlatformDirs[sp.sourceType] + ih.fileName))) continue;
                                        urls_.add(ih.url);
                                        files_.add(StoragePaths.sharePlatformDirs[sp.sourceType] + ih.fileName);
                                    }
                                    // Downloads first when anything is missing; KakaoImportTask
                                    // calls finishSelection once every file is saved.
                                    if (urls_.size() > 0) {
                                        KakaoImportTask ait = new KakaoImportTask();
                                        ait.urls = urls_;
                                        ait.filePaths = files_;
                                        ait.execute();
                                    } else {
                                        finishSelection();
                                    }
                                }
                            }
                        });
                    }
                    ecd.show();
                    return;
                }
                // A full selection goes straight to the same download-then-finish step without
                // asking.
                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<String> files = new ArrayList<String>();
                for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                    SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(ii);
                    if (sp.sourceType == 0) {
                        continue;
                    }
                    ImageSources.Photo ih = SelectedPhotos.sources.elementAt(sp.sourceType).photos.elementAt(sp.photoId.intValue());
                    if (FileUtils.exists(new File(StoragePaths.sharePlatformDirs[sp.sourceType] + ih.fileName))) continue;
                    urls.add(ih.url);
                    files.add(StoragePaths.sharePlatformDirs[sp.sourceType] + ih.fileName);
                }
                if (urls.size() > 0) {
                    KakaoImportTask ait = new KakaoImportTask();
                    ait.urls = urls;
                    ait.filePaths = files;
                    ait.execute();
                } else {
                    finishSelection();
                }
                return;
            case R.id.btnAllSelect:
                int endPos = 0;
                if (sourceType != 0) {
                    ImageSources selSrc = SelectedPhotos.sources.elementAt(sourceType);
                    endPos = selSrc.photoCount;
                } else {
                    if (albumIndex < 0) endPos = PhotoStore.photos.size();
                    else {
                        endPos = PhotoStore.countPhotosInAlbum(albumIndex);
                    }
                }
                // The bulk scan starts with no header visited and at the first photo; photos already
                // selected are stepped over.
                lastHeaderPosition = -1;
                // A select-all press always starts scanning from the first listed photo.
                scanIndex = 0;
                (new SelectionCheckTask()).execute();
                return;
            case R.id.btnAllRemoveSelected: {
                // Clears copy counts and selected flags before the list itself is emptied, while
                // the entries are still there to look up.
                for (SelectedPhotos.SelectedPhoto selPhoto : SelectedPhotos.selected) {
                    if (selPhoto.sourceType == 0) {
                        PhotoStore.PhotoEntry pe = PhotoStore.getPhoto(selPhoto.photoId);
                        // A photo deleted from the device since it was picked has no entry left.
                        if (pe == null) continue;
                        pe.selected = false;
                        pe.selectCount = 0;
                        continue;
                    }
                    // Social entries index their source's list by id.
                    ImageSources.Photo ih = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
                    ih.selectCount = 0;
                }
                // Every header check is cleared, since no photo remains selected.
                for (int ii = 0; ii < headerItems.size(); ii++) {
                    SelectableItem<Integer> bean = headerItems.get(ii);
                    if (bean.checked) {
                        bean.checked = false;
                    }
                }
                SelectedPhotos.selected.clear();
                // Every slot becomes free again.
                for (int ii = 0; ii < selectStatus.size(); ii++) {
                    for (int jj = 0; jj < selectStatus.get(ii).size(); jj++) {
                        selectStatus.get(ii).set(jj, false);
                    }
                }
                refreshAdapter();
                refreshSelectedStrip();
            }
            return;
            // The title and the phone button share one toggle for the source menu.
            case R.id.layoutTitle:
            case R.id.btnSNSPhone:
                // Closing the menu returns to the current source: the device source shows the
                // album list again, and a social source re-runs its own button's click.
                if (snsMenuOpen) {
                    snsMenuOpen = false;
                    if (sourceType == 0) {
                        showAlbumList();
                        return;
                    }
                    if (sourceType == KAKAO_SOURCE) {
                        v = findViewById(R.id.btnSNSKakao);
                    } else if (sourceType == GOOGLE_SOURCE) {
                        v = findViewById(R.id.btnSNSGoogle);
                    } else if (sourceType == FACEBOOK_SOURCE) {
                        v = findViewById(R.id.btnSNSFacebook);
                    } else if (sourceType == INSTAGRAM_SOURCE) {
                        v = findViewById(R.id.btnSNSInstagram);
                    } else {
                        return;
                    }
                    // Re-enters onClick with the social source's button, which rebuilds that
                    // source's list.
                    onClick(v);
                } else {
                    // Opening the menu shows the phone album area and the social source bar.
                    TextView txt = findViewById(R.id.txtDetailTitle);
                    txt.setText("모든 사진");
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    ImageView imageView = findViewById(R.id.imageGallerySelect);
                    imageView.setImageResource(R.drawable.icon_blue_drop_up);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    snsMenuOpen = true;
                }
                return;
            // A source with no photos yet opens its login screen; onActivityResult switches to the
            // source after a successful login.
            case R.id.btnSNSKakao:
                snsMenuOpen = false;
                if (SelectedPhotos.sources.elementAt(KAKAO_SOURCE).photoCount == 0) {
                    i = new Intent(GalleryActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(i, REQUEST_KAKAO_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = KAKAO_SOURCE;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView1 = findViewById(R.id.imageGallerySelect);
                imageView1.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                // Social sources list every photo in stored order, e.g. three photos give
                // photoIndexes [0, 1, 2].
                photoIndexes.clear();
                for (int kk = 0; kk < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(kk), kk++) ;
                // Cases that break fall through to loadPhotoList(0) after the switch.
                break;
            // Same steps as the KAKAO_SOURCE case, for GOOGLE_SOURCE.
            case R.id.btnSNSGoogle:
                snsMenuOpen = false;
                if (SelectedPhotos.sources.elementAt(GOOGLE_SOURCE).photoCount == 0) {
                    i = new Intent(GalleryActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(i, REQUEST_GOOGLE_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = GOOGLE_SOURCE;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView2 = findViewById(R.id.imageGallerySelect);
                imageView2.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int kk = 0; kk < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(kk), kk++) ;
                break;
            // Same steps as the KAKAO_SOURCE case, for FACEBOOK_SOURCE.
            case R.id.btnSNSFacebook:
                snsMenuOpen = false;
                if (SelectedPhotos.sources.elementAt(FACEBOOK_SOURCE).photoCount == 0) {
                    i = new Intent(GalleryActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(i, REQUEST_FACEBOOK_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = FACEBOOK_SOURCE;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView3 = findViewById(R.id.imageGallerySelect);
                imageView3.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int kk = 0; kk < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(kk), kk++) ;
                break;
            // Same steps as the KAKAO_SOURCE case, for INSTAGRAM_SOURCE.
            case R.id.btnSNSInstagram:
                snsMenuOpen = false;
                if (SelectedPhotos.sources.elementAt(INSTAGRAM_SOURCE).photoCount == 0) {
                    i = new Intent(GalleryActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(i, REQUEST_INSTAGRAM_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = INSTAGRAM_SOURCE;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView4 = findViewById(R.id.imageGallerySelect);
                imageView4.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int kk = 0; kk < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(kk), kk++) ;
                break;
            case R.id.txtSortType:
                Dialog asd = new SortTypeDialog(this);
                asd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        SortTypeDialog asd_ = (SortTypeDialog) dialog;
                        int newSortType = asd_.selectedType;
                        // -1 means the dialog closed without a choice, so the current order is
                        // kept.
                        if (newSortType != -1) {
                            sortType = newSortType;
                            loadPhotoList(newSortType);
                        }
                    }
                });
                asd.show();
                return;
            default:
                return;
        }
        // Reached only by the social source buttons that switched sources.
        loadPhotoList(0);
    }

    /**
     * Read from the TYPE extra. Values 25 and 26 set up duplication mode and the page table; the
     * value also keys the saved selection rows.
     */
    public int galleryType;
    /**
     * True until the first device list build has zeroed the copy counts.
     */
    public boolean needsCountReset = true;
    /**
     * These four flags work like needsCountReset, each for one social source.
     */
    public boolean kakaoCountStale = true;
    public boolean googleCountStale = true;
    public boolean facebookCountStale = true;
    public boolean instagramCountStale = true;
    /**
     * Number of pages in the slot table for product types 25 and 26.
     */
    public int pageCount;
    /**
     * Selection limit; onCreate sets it only for product types 25 and 26.
     */
    public int maxPhotoCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Intent i = this.getIntent();
        // Missing TYPE reads as 0.
        galleryType = i.getIntExtra("TYPE", 0);
        titleText = findViewById(R.id.txtDetailTitle);
        listContainer = findViewById(R.id.layoutList);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        LinearLayout bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoListLayout = findViewById(R.id.selPhotoList);
        previewLayout = findViewById(R.id.layoutPreview);
        upDownPreviewLayout = findViewById(R.id.btnUpDownPreview);
        ScrollView galleryListView = findViewById(R.id.GalleryList);
        GridView imageGridView = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecyclerView = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.layoutTitle).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        upDownPreviewLayout.setOnClickListener(this);
        previewLayout.setVisibility(View.GONE);
        upDownPreviewLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
        // Type 25 allows one photo per page, PAGES defaulting to 17.
        if (galleryType == 25) {
            allowException = true;
            duplicationMode = true;
            int numPages = getIntent().getIntExtra("PAGES", 17);
            pageCount = numPages;
            maxPhotoCount = numPages;
            for (int ii = 0; ii < pageCount; ii++) {
                ArrayList<Boolean> rowbuf = new ArrayList<Boolean>();
                ArrayList<IntPair> minwidhet = new ArrayList<IntPair>();
                // Each page gets one slot, starting free, and one minimum-size pair, so
                // selectStatus and pageItems stay parallel.
                for (int jj = 0; jj < 1; jj++) {
                    IntPair p = new IntPair();
                    // ImageUtils derives the slot's minimum pixel width and height from fixed
                    // layout values; every page gets the same pair.
                    p.first = ImageUtils.minPixelWidth(150, 167.0F, 252.0F, "3x5", 167.0F, "3x5");
                    p.second = ImageUtils.minPixelHeight(150, 167.0F, 252.0F, "3x5", 252.0F, "3x5");
                    minwidhet.add(p);
                    rowbuf.add(false);
                }
                selectStatus.add(rowbuf);
                pageItems.add(minwidhet);
            }
        } else if (galleryType == 26) {
            allowException = true;
            duplicationMode = true;
            int numPages = getIntent().getIntExtra("PAGES", 17);
            pageCount = numPages;
            // Type 26 allows twice the page count, e.g. PAGES 10 gives a limit of 20.
            maxPhotoCount = pageCount * 2;
            for (int ii = 0; ii < pageCount; ii++) {
                ArrayList<Boolean> rowbuf = new ArrayList<Boolean>();
                ArrayList<IntPair> minwidhet = new ArrayList<IntPair>();
                for (int jj = 0; jj < 1; jj++) {
                    IntPair p = new IntPair();
                    p.first = ImageUtils.minPixelWidth(150, 167.0F, 252.0F, "3x5", 167.0F, "3x5");
                    p.second = ImageUtils.minPixelHeight(150, 167.0F, 252.0F, "3x5", 252.0F, "3x5");
                    minwidhet.add(p);
                    rowbuf.add(false);
                }
                selectStatus.add(rowbuf);
                pageItems.add(minwidhet);
            }
        }
        TextView mc = findViewById(R.id.txtMaxCount);
        mc.setText(String.valueOf(maxPhotoCount));
        // At a limit of 0 or 1 the Next button is hidden.
        if (maxPhotoCount <= 1) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
        } else {
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            findViewById(R.id.imgView).setVisibility(View.VISIBLE);
        }
        // The adapter and strip are built before any photos are listed.
        refreshAdapter();
        refreshSelectedStrip();
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        // Starts the chain that waits for the photo scan, then for layout, before loading albums.
        pollHandler.sendEmptyMessageDelayed(0, 50);
        // Reads any saved, unedited selection for this product type.
        PhotoSelectDbAdapter drop = new PhotoSelectDbAdapter(this);
        drop.open();
        ArrayList<SelectedPhotos.SelectedPhoto> arr2 = drop.loadSelection(galleryType);
        drop.selectDb.close();
        if (arr2.size() > 0) {
            Dialog dlg = new ConfirmDialog3(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
            // SelectionDismissListener receives the saved entries and the activity to act on the
            // user's answer.
            dlg.setOnDismissListener(new SelectionDismissListener(this, arr2));
            dlg.show();
        }
    }

    /**
     * Minimum pixel width and height per page and slot, parallel to selectStatus.
     */
    public ArrayList<ArrayList<IntPair>> pageItems = new ArrayList<ArrayList<IntPair>>();

    /**
     * Returns the page of the first free slot, scanning pages in order and slots within each page.
     * E.g. a table of [[true], [false], [false]] gives page 1.
     */
    public final int findFreePageIndex() {
        for (int ii = 0; ii < selectStatus.size(); ii++) {
            for (int jj = 0; jj < selectStatus.get(ii).size(); jj++) {
                if (selectStatus.get(ii).get(jj) == false) {
                    return ii;
                }
            }
        }
        return DEFAULT_POSITION;
    }

    /**
     * Returns the slot index within that same first free cell; with one slot per page this is
     * always 0.
     */
    public final int findFreeSlotIndex() {
        for (int ii = 0; ii < selectStatus.size(); ii++) {
            for (int jj = 0; jj < selectStatus.get(ii).size(); jj++) {
                if (selectStatus.get(ii).get(jj) == false) {
                    return jj;
                }
            }
        }
        return DEFAULT_POSITION;
    }

    /**
     * Minimum width of the first free slot, from pageItems; 0 when no slot is free.
     */
    public final int getTargetWidth() {
        for (int ii = 0; ii < selectStatus.size(); ii++) {
            for (int jj = 0; jj < selectStatus.get(ii).size(); jj++) {
                if (selectStatus.get(ii).get(jj) == false) {
                    return pageItems.get(ii).get(jj).first;
                }
            }
        }
        return DEFAULT_POSITION;
    }

    /**
     * Minimum height of the first free slot; 0 when no slot is free.
     */
    public final int getTargetHeight() {
        for (int ii = 0; ii < selectStatus.size(); ii++) {
            for (int jj = 0; jj < selectStatus.get(ii).size(); jj++) {
                if (selectStatus.get(ii).get(jj) == false) {
                    return pageItems.get(ii).get(jj).second;
                }
            }
        }
        return DEFAULT_POSITION;
    }

    /**
     * Set for product types 25 and 26 and passed to the warning dialog and the viewer.
     */
    public boolean allowException = false;

    // Waits until the image area has been laid out before loading the album list.
    public final Handler layoutHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // The image area has no width yet, so it tries again in 50 ms.
            if (imageLayout.getWidth() <= 0) {
                layoutHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                (new AlbumReloadTask(GalleryActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
                SharedPreferences sp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                // The help screen is shown while its preference reads true, which is the default;
                // otherwise the guide check runs directly.
                if (sp.getBoolean("gallery_help", true)) {
                    Intent i = new Intent(getApplicationContext(), GalleryHelpActivity.class);
                    startActivityForResult(i, REQUEST_HELP);
                } else {
                    showGuideOnce();
                }
            }
            return true;
        }
    });

    // Polls until the photo scan has finished.
    public final Handler pollHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // The scan counters are static fields in the base activity; polling goes on every 50
            // ms until they match.
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                pollHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                layoutHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Whether the source menu is open; the title and phone buttons toggle it.
     */
    public boolean snsMenuOpen = false;

    /**
     * Reloads the device library and then shows the album list whatever reloadPhotos reports.
     */
    public class AlbumReloadTask extends AsyncTask<Void, Void, Boolean> {
        public final LoadingDialog loadingDialog;

        public AlbumReloadTask(Context context) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... p1) {
            // The result of reloadPhotos is dropped here, unlike in SnsLoadTask.
            reloadPhotos();
            return null;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            loadingDialog.dismiss();
            showAlbumList();
        }
    }

    /**
     * Same as AlbumReloadTask, except the album list is rebuilt only when reloadPhotos succeeds.
     */
    public class SnsLoadTask extends AsyncTask<Void, Void, Boolean> {
        public final LoadingDialog loadingDialog;

        public SnsLoadTask(Context context) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... p1) {
            return reloadPhotos();
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            loadingDialog.dismiss();
            if (success) {
                showAlbumList();
            }
        }
    }

    /**
     * Set by a header long-press so that the list's own long-click for the same press is ignored.
     */
    public boolean longPressMode = false;

    /**
     * Updates the selected count and the horizontal strip of chosen photos. The strip's adapter
     * and its remove handler are created on the first call; each call then re-fits the strip width
     * after a short delay.
     */
    public final void refreshSelectedStrip() {
        final HorizontalListView selPhotoListView = findViewById(R.id.selPhotoListView);
        // Returns early when the layout has no count view or the shared list is null.
        if (findViewById(R.id.txtSelCount) == null) return;
        if (SelectedPhotos.selected == null) return;
        TextView countText = findViewById(R.id.txtSelCount);
        countText.setText(String.valueOf(SelectedPhotos.selected.size()));
        if (selectedPhotoAdapter == null) {
            View.OnClickListener occ = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each thumbnail in the strip carries its SelectedPhoto as its tag.
                    SelectedPhotos.SelectedPhoto sp = (SelectedPhotos.SelectedPhoto) v.getTag();
                    if (duplicationMode) {
                        SelectedPhotos.remove(SelectedPhotos.selected, sp);
                    } else {
                        SelectedPhotos.remove(SelectedPhotos.selected, sp);
                    }
                    if (sp.sourceType == 0) {
                        PhotoStore.PhotoEntry pe = PhotoStore.getPhoto(sp.photoId);
                        if (pe != null) {
                            // In duplication mode one copy is removed and its slot freed;
                            // otherwise the photo is simply unmarked.
                            if (duplicationMode) {
                                if (--pe.selectCount == 0) pe.selected = false;
                                if (sp.page < selectStatus.size()) selectStatus.get(sp.page).set(sp.slot, false);
                            } else {
                                pe.selected = false;
                            }
                            // The header is refreshed only when the photo's row index is inside
                            // the current list.
                            if (pe.listPosition < headerItems.size()) updateHeaderCheck(headerItems.get(pe.listPosition).count);
                        }
                    } else {
                        // Social photos are looked up by id as an index in their source's list.
                        ImageSources.Photo ih = SelectedPhotos.sources.elementAt(sp.sourceType).photos.get(sp.photoId.intValue());
                        if (duplicationMode) {
                            ih.selectCount--;
                            if (sp.page < selectStatus.size()) selectStatus.get(sp.page).set(sp.slot, false);
                        }
                    }
                    refreshAdapter();
                    if (!skipRefresh) refreshSelectedStrip();
                }
            };
            selPhotoListView.setAdapter((selectedPhotoAdapter = new SelPhotoAdapter(this, occ, displayOptions, imageLoader)));
        }

        selectedPhotoAdapter.notifyDataSetChanged();
        // The width is fitted 300 ms later, after the strip has redrawn with the new data.
        Handler handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Each thumbnail is 80 dp wide, converted to pixels.
                int thumbnailSize = FileDownloader.dpToPx(GalleryActivity.this, 80.0F);
                ThumbnailLoader.fitListWidth(SelectedPhotos.selected, thumbnailSize, selPhotoListView);
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(0, 300);
    }

    /**
     * Request codes for startActivityForResult; onActivityResult matches on them.
     */
    public int REQUEST_ZOOM = 10;
    public int REQUEST_KAKAO_LOGIN = 21;
    public int REQUEST_GOOGLE_LOGIN = 22;
    public int REQUEST_FACEBOOK_LOGIN = 23;
    public int REQUEST_INSTAGRAM_LOGIN = 24;
    public int REQUEST_HELP = 30;

    /**
     * Source numbers that index SelectedPhotos.sources and StoragePaths.sharePlatformDirs; 0 is
     * the device library.
     */
    public int KAKAO_SOURCE = 1;
    public int GOOGLE_SOURCE = 2;
    public int FACEBOOK_SOURCE = 3;
    public int INSTAGRAM_SOURCE = 4;
    public int sourceType = 0;

    /**
     * Applies the result of the viewer, a login screen or the help screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ZOOM) {
                // The duplication viewer returns its copy of the slot table, which replaces the
                // local one; the other viewer returns none.
                if (duplicationMode) selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshAdapter();
            } else if (requestCode == REQUEST_KAKAO_LOGIN) {
                sourceType = KAKAO_SOURCE;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView = findViewById(R.id.imageGallerySelect);
                imageView.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int ii = 0; ii < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(ii), ii++) ;
                loadPhotoList(0);
            } else if (requestCode == REQUEST_GOOGLE_LOGIN) {
                sourceType = GOOGLE_SOURCE;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView = findViewById(R.id.imageGallerySelect);
                imageView.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int ii = 0; ii < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(ii), ii++) ;
                loadPhotoList(0);
            } else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
                sourceType = FACEBOOK_SOURCE;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView = findViewById(R.id.imageGallerySelect);
                imageView.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int ii = 0; ii < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(ii), ii++) ;
                loadPhotoList(0);
            } else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
                sourceType = INSTAGRAM_SOURCE;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imageView = findViewById(R.id.imageGallerySelect);
                imageView.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int ii = 0; ii < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(ii), ii++) ;
                loadPhotoList(0);
            } else if (requestCode == REQUEST_HELP) {
                showGuideOnce();
            }
        } else if (requestCode == REQUEST_KAKAO_LOGIN || requestCode == REQUEST_GOOGLE_LOGIN || requestCode == REQUEST_FACEBOOK_LOGIN || requestCode == REQUEST_INSTAGRAM_LOGIN) ;
        else if (requestCode == REQUEST_HELP) showGuideOnce();
    }

    /**
     * Asks before leaving; on confirm, it clears the shared selection and the saved records so
     * nothing is offered next time.
     */
    @Override
    public void onBackPressed() {
        Dialog ecd = new ExitConfirmDialog(this, "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?");
        ecd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ExitConfirmDialog ecd1 = (ExitConfirmDialog) dialog;
                if (ecd1.confirmed) {
                    finish();
                    overridePendingTransition(0, 0);

                    SelectedPhotos.selected.clear();
                    clearSelectionRecords();
                }
            }
        });
        ecd.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // skipReload starts true, so the first resume after onCreate skips the reload already
        // started by the poll chain, and later resumes reload.
        if (!skipReload) (new SnsLoadTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else skipReload = false;
    }

    /**
     * When the screen goes to the background, the current selection is saved for this product
     * type, unless auto-save is turned off in preferences.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                SharedPreferences sp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                boolean edit_auto_save = sp.getBoolean("edit_auto_save_check", true);
                if (edit_auto_save) {
                    PhotoSelectDbAdapter drop = new PhotoSelectDbAdapter(this);
                    drop.open();
                    drop.saveSelection(SelectedPhotos.selected, galleryType);
                    drop.selectDb.close();
                }
                break;
        }
    }

    public final void showGuideOnce() {
        // Only product type 25 shows the card guide, and only while its preference reads false.
        if (galleryType == 25 && !getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("pref_key_trans_photo_card_guide", false)) {
            new PhotoCardGuideDialog(this).show();
        }
    }

    /**
     * Skips the reload on the first onResume; see onResume.
     */
    public boolean skipReload = true;
    /**
     * Whether low-resolution photos may be added without a warning during a bulk run.
     */
    public boolean allowLowRes = false;
    /**
     * True until showAlbumList has selected the all-photos entry once.
     */
    public boolean firstLoad = true;
    public String instagramToken = "";
    /**
     * True while an InstagramFetchTask is running, so the scroll listener does not start another.
     */
    public Boolean instagramLoading = false;
    /**
     * Starts at 96 photos; the scroll listener raises it as the user reaches the bottom.
     */
    public int instagramLimit = 24 * 4;
    /**
     * -1 selects all photos; otherwise an album id from PhotoStore.
     */
    public int albumIndex;
    public PhotoStore.PhotoAlbum selectedAlbum;
    /**
     * The header whose children BatchSelectTask is adding.
     */
    public SelectableItem<Integer> selectedHeader;
    /**
     * Parallel lists filled by InstagramFetchTask: entries at the same index describe one photo.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramThumbUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Downloads each URL to the file path at the same index and finishes the selection only when
     * every file was saved.
     */
    public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Counts saved files; onPostExecute compares it with the number of paths.
         */
        public int importedCount;
        public ArrayList<String> filePaths = new ArrayList<>();
        public ArrayList<String> urls = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            importedCount = 0;
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... po) {
            for (int ii = 0; ii < filePaths.size(); ii++) {
                String url_ = urls.get(ii);
                String filePath = filePaths.get(ii);
                try {
                    URL url = new URL(url_);
                    File file_ = new File(filePath);
                    System.currentTimeMillis();
                    // The whole response is read one byte at a time into a growing array before
                    // anything is written.
                    InputStream is = url.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    // The buffer starts at 50 bytes and doubles when full. E.g. the 51st byte
                    // grows it to 100, and the 101st to 200.
                    byte[] buffer = new byte[50];
                    int length = 0;
                    int current;
                    try {
                    while ((current = bis.read()) != -1) {
                        int newLength = length + 1;
                        if (newLength > buffer.length) {
                            byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
                            System.arraycopy(buffer, 0, grown, 0, length);
                            buffer = grown;
                        }
                        buffer[length] = (byte) current;
                        length = newLength;
                    }
                    } finally {
                        bis.close();
                    }
                    // The file is written only after the full download succeeded, so a failed read
                    // leaves no new file.
                    FileOutputStream fos = new FileOutputStream(file_);
                    byte[] content = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, content, 0, length);
                    }
                    try {
                    fos.write(content);
                    } finally {
                    fos.close();
                    }
                    importedCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void imageBitmap) {
            super.onPostExecute(imageBitmap);
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            // Drops any pending message on the base activity's loading handler.
            loadingHandler.removeMessages(0);
            // A failed download is logged and reported, and finishSelection does not run.
            if (importedCount != filePaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
                showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                return;
            }
            try {
                finishSelection();
            } catch (OutOfMemoryError e) {
                Toast.makeText(GalleryActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the user's photos from the Instagram API into the parallel instagram lists on a
     * worker thread. On the main thread it then rebuilds the Instagram source's photo list and
     * displays it.
     */
    public class InstagramFetchTask extends AsyncTask<URL, Integer, Long> {

        @Override
        public void onCancelled() {

        }

        /**
         * Cleared when any exception stops the fetch.
         */
        public boolean success = true;
        public LoadingDialog progressDialog = null;

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // A failed fetch shows a message and closes the activity.
                if (!success) {
                    Toast.makeText(GalleryActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 " +
                            "정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    if (instagramUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                        return;
                    }
                    // The source's list is rebuilt from scratch from the accumulated parallel
                    // lists, and photoCount is set to their size.
                    SelectedPhotos.sources.elementAt(INSTAGRAM_SOURCE).photos.clear();
                    SelectedPhotos.sources.elementAt(INSTAGRAM_SOURCE).photoCount = instagramUrls.size();
                    for (int ii = 0; ii < instagramUrls.size(); ii++) {

                        Log.d("Instagram", "URL:" + instagramUrls.get(ii));

                        ImageSources.Photo photo = new ImageSources.Photo();
                        // The id is the list index, which later code uses to look the photo up
                        // again.
                        photo.id = ii;
                        photo.mediaId = instagramIds.get(ii);
                        photo.url = instagramUrls.get(ii);
                        photo.previewUrl = instagramThumbUrls.get(ii);
                        photo.thumbnailUrl = instagramThumbUrls.get(ii);
                        // The file name drops the query part and the first 7 characters, then
                        // replaces each '/' with '_', giving a flat name in the source folder.
                        String urlTrimmed = photo.url;
                        urlTrimmed = urlTrimmed.split("\\?")[0];
                        urlTrimmed = urlTrimmed.substring(7);
                        photo.fileName = urlTrimmed.replace("/", "_");

                        String[] urlTrimmedA = photo.url.split("\\?");
                        String url = urlTrimmedA[0];
                        // The extension is the text after the last '.' of the URL without its
                        // query.
                        String extention = url.substring(url.lastIndexOf(".") + 1);
                        photo.extension = extention;
                        photo.width = instagramWidths.get(ii);
                        photo.height = instagramHeights.get(ii);
                        photo.date = instagramDates.get(ii);

                        SelectedPhotos.sources.elementAt(INSTAGRAM_SOURCE).photos.add(photo);

                    }
                    photoIndexes.clear();
                    // The source's photos are listed in stored order.
                    for (int ii = 0; ii < SelectedPhotos.sources.elementAt(sourceType).photos.size(); photoIndexes.add(ii), ii++) ;
                    loadPhotoList(0);
                    // Reset only on the success path, after the list is rebuilt.
                    instagramLoading = false;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPreExecute() {
            instagramLoading = true;
            try {
                progressDialog = new LoadingDialog(GalleryActivity.this);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public Long doInBackground(URL... params) {
            try {
                ArrayList<RequestParam> params_ = new ArrayList<RequestParam>();
                InstagramApiClient apiClient = new InstagramApiClient(instagramToken);
                params_.add(new ApiParam("fields", "account_type,id,media_count,username"));
                // The first request reads media_count, which bounds how many pages the loop below
                // fetches; a missing or empty answer leaves it at 0.
                String result1 = apiClient.request("GET", "/me", params_);
                int countOfPhotos;
                if (result1.equals("") == false) {
                    JSONTokener tokener = new JSONTokener(result1);
                    JSONObject content = (JSONObject) tokener.nextValue();
                    if (content.has("id")) {
                        content.getString("id");
                    }
                    if (content.has("media_count")) {
                        countOfPhotos = content.getInt("media_count");
                    } else {
                        countOfPhotos = 0;
                    }
                } else {
                    countOfPhotos = 0;
                }
                // Each page asks for up to 100 items with the fields needed for images and
                // carousel children.
                String strLimit = String.valueOf(100);
                String extraFields = "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}";
                params_.clear();
                params_.add(new ApiParam("limit", strLimit));
                params_.add(new ApiParam("fields", extraFields));
                apiClient = new InstagramApiClient(instagramToken);
                result1 = apiClient.request("GET", "/me/media", params_).replace("\n", "").replace("\r", "");
                Boolean hasNext = false;
                do {
                    if (result1.equals("") == false) {
                        result1 = result1.replace("\n", "").replace("\r", "");
                        JSONArray obj = null;
                        JSONObject userObject = null;
                        try {
                            // A response that does not parse leaves userObject null, so the page
                            // is treated as empty.
                            userObject = (JSONObject) new JSONTokener(result1).nextValue();
                        } catch (Exception e) {
                        }

                        JSONObject pagingObject = null;
                        if (userObject != null) {
                            pagingObject = userObject.optJSONObject("paging");
                        }
                        // The next page is fetched before this one is processed; the current page
                        // is already parsed, so replacing result1 does not affect it.
                        if (pagingObject != null && pagingObject.has("next")) {
                            hasNext = true;
                            String next = pagingObject.getString("next");
                            result1 = FileDownloader.fetchString(GalleryActivity.this, next);
                        } else {
                            hasNext = false;
                        }
                        int nLength;
                        if (userObject != null) {
                            obj = userObject.getJSONArray("data");
                            nLength = obj.length();
                        } else {
                            nLength = 0;
                        }
                        // Items are taken only while the list is below instagramLimit, and that is
                        // also checked on every item.
                        if (instagramUrls.size() < instagramLimit && obj != null) {
                            for (int ii = 0; ii < nLength && instagramUrls.size() < instagramLimit; ii++) {
                                String id = obj.getJSONObject(ii).getString("id");
                                // An id already collected is skipped, and the rest of the
                                // page is read.
                                if (instagramIds.contains(id)) {
                                    continue;
                                }
                                JSONObject media = obj.getJSONObject(ii);
                                // Single images are stored with their URL as both the full image
                                // and the thumbnail.
                                if (media.getString("media_type").equals("IMAGE")) {
                                    String url_ = media.getString("media_url");
                                    // A URL already collected ends the current page.
                                    if (instagramUrls.contains(url_)) {
                                        break;
                                    }
                                    instagramUrls.add(url_);
                                    // Width and height come from ImageUtils.readImageSize on the
                                    // media URL.
                                    int[] size = ImageUtils.readImageSize(url_);
                                    int imageWidth = size[0];
                                    instagramWidths.add(imageWidth);
                                    int imageHeight = size[1];
                                    instagramHeights.add(imageHeight);
                                    instagramThumbUrls.add(url_);
                                    String timestamp = media.getString("timestamp");
                                    // The ISO timestamp is turned into dotted year.month.day text.
                                    Date date_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String date = new SimpleDateFormat("yyyy.MM.dd").format(date_);
                                    instagramDates.add(date);
                                    instagramIds.add(media.getString("id"));
                                } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timestamp = media.getString("timestamp");
                                    Date date_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String date = new SimpleDateFormat("yyyy.MM.dd").format(date_);
                                    String childId = media.getString("id");
                                    if (media.has("children")) {
                                        JSONArray childrenArray = media.getJSONObject("children").getJSONArray("data");
                                        for (int jj = 0; jj < childrenArray.length() && instagramUrls.size() < instagramLimit; jj++) {
                                            JSONObject childObject = childrenArray.getJSONObject(jj);
                                            childObject.getString("id");
                                            if (childObject.getString("media_type").equals("IMAGE")) {
                                                String url_image = childObject.getString("media_url");
                                                if (instagramUrls.contains(url_image)) {
                                                    break;
                                                }
                                                instagramUrls.add(url_image);
                                                int[] size = ImageUtils.readImageSize(url_image);
                                                int imageWidth = size[0];
                                                instagramWidths.add(imageWidth);
                                                int imageHeight = size[1];
                                                instagramHeights.add(imageHeight);
                                                instagramThumbUrls.add(url_image);
                                                instagramDates.add(date);
                                                instagramIds.add(childId + "_" + jj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasNext = false;
                    }
                } while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < countOfPhotos && hasNext));
            } catch (Exception e) {
                // Any parse or network failure ends the fetch and marks it failed.
                success = false;
                e.printStackTrace();
            }
            return 0L;
        }

    }

    /**
     * Rebuilds the album menu with an all-photos entry first and one entry per album, then selects
     * an entry by simulating a click on it.
     */
    public final void showAlbumList() {
        listContainer.removeAllViews();
        int albumCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // One extra pass for the all-photos entry at index 0.
        for (int i = 0; i < albumCount + 1; i++) {
            View viewItem = inflater.inflate(R.layout.selgallery_item, null);
            int albumId;
            if (i == 0) {
                TextView txtName = viewItem.findViewById(R.id.txtGalleryName);
                txtName.setText("모든 사진");
                TextView txtCount = viewItem.findViewById(R.id.txtTotalCount);
                txtCount.setText(PhotoStore.photos.size() + "장");
                // The all-photos entry borrows the first album's cover photo.
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(album.coverPhotoId);
                        final String mImagePath = "file://" + photo.path;
                        imageLoader.displayImage(mImagePath,
                                           (ImageView) viewItem.findViewById(R.id.imgGalleryPhoto),
                                           displayOptions,
                                           null);
                    } catch (Exception e) { } catch (OutOfMemoryError e) { e.printStackTrace(); }
                }
                // -1 stands for all photos in the click handler.
                albumId = -1;
            } else {
                PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                albumId = album.id;
                TextView txtName = viewItem.findViewById(R.id.txtGalleryName);
                txtName.setText(album.name);
                TextView txtCount = viewItem.findViewById(R.id.txtTotalCount);
                txtCount.setText(album.photoCount + "장");
                try {
                    PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(album.coverPhotoId);
                    final String mImagePath = "file://" + photo.path;
                    imageLoader.displayImage(mImagePath,
                                       (ImageView) viewItem.findViewById(R.id.imgGalleryPhoto),
                                       displayOptions,
                                       null);
                } catch (Exception e) { } catch (OutOfMemoryError e) { e.printStackTrace(); }
            }
            // The click handlers read the album id back from the view's tag.
            viewItem.setTag(Integer.valueOf(albumId));
            // Selecting an album sets albumIndex and the title, lists the matching device photos,
            // switches to the device source, scrolls to the top and rebuilds the list in the
            // current sort order.
            viewItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    albumIndex = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imageView2 = findViewById(R.id.imageGallerySelect);
                    imageView2.setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (albumIndex >= 0) {
                        // An album id that no longer exists stops here, before the list is
                        // changed.
                        selectedAlbum = PhotoStore.getAlbum(albumIndex);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    // Keeps photos whose albumId matches, or all photos when albumIndex is
                    // negative.
                    for (int ii = 0; ii < PhotoStore.photos.size(); ii++) {
                        PhotoStore.PhotoEntry period = PhotoStore.photos.elementAt(ii);
                        if (albumIndex < 0 || period.albumId == albumIndex) {
                            photoIndexes.add(ii);
                        }
                    }
                    snsMenuOpen = false;
                    sourceType = 0;
                    photoRecyclerView.scrollToPosition(0);
                    loadPhotoList(sortType);
                }
            });
            // The thumbnail gets the same handler; it reads its album id from its own Integer tag.
            View thumb = ThumbnailLoader.tagAndFind(albumId, viewItem.findViewById(R.id.imgGalleryPhoto), viewItem, R.id.imgGalleryPhoto);
            thumb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    albumIndex = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imageView2 = findViewById(R.id.imageGallerySelect);
                    imageView2.setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (albumIndex >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(albumIndex);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    for (int ii = 0; ii < PhotoStore.photos.size(); ii++) {
                        PhotoStore.PhotoEntry period = PhotoStore.photos.elementAt(ii);
                        if (albumIndex < 0 || period.albumId == albumIndex) {
                            photoIndexes.add(ii);
                        }
                    }
                    snsMenuOpen = false;
                    sourceType = 0;
                    photoRecyclerView.scrollToPosition(0);
                    loadPhotoList(sortType);
                }
            });
            // On the first build, or when all photos were showing, the all-photos entry is
            // selected; otherwise the entry matching the previous albumIndex is selected again.
            if ((firstLoad || albumIndex < 0) && i == 0) {
                viewItem.callOnClick();
                firstLoad = false;
            } else if (albumId == albumIndex) {
                viewItem.callOnClick();
            }
            // The last entry has no splitter line under it.
            if (i == albumCount)
                viewItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            listContainer.addView(viewItem, -1, -2);
        }
    }

    /**
     * Builds the rows on the thread pool, so list builds do not queue behind other tasks on the
     * default serial executor.
     */
    public final void loadPhotoList(int type) {
        new BuildListTask(this, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
