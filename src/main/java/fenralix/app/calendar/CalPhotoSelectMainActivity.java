/*
 * Lets the user choose photos for calendar pages, or one replacement photo, from the phone's
 * MediaStore albums or from one of four SNS photo lists. queryMediaStore fills the static
 * PhotoStore.albums and PhotoStore.photos, refreshGallery turns the albums into rows, and opening
 * an album builds galleryPhotoIndices so that PhotoGridAdapter can show that album's photos.
 * currentSource decides whether the grid, the select-all button and selectPhotos read the gallery
 * lists or SelectedPhotos.sources. Each tap or bulk pick is checked against extension, resolution,
 * pixel and file-size limits and then appended to the static SelectedPhotos.selected. Next, or the
 * single tap in change mode, builds PhotoItem results, downloads any SNS files not yet on disk
 * through CopySnsFilesTask, and returns them to the caller.
 */
package fenralix.app.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.upload.MessageDialog;
import app.upload.PhotoWarningDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import app.book.model.ProjectSettings;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;
import app.book.model.ImageSources;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PhotoStore;
import app.storage.FileDownloader;

import app.storage.StoragePaths;
import app.storage.FileUtils;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lets the user pick photos from the phone gallery or an SNS album for calendar pages, or a single
 * replacement photo in ixritra-change mode. The selection lives in the static
 * SelectedPhotos.selected.
 */
public class CalPhotoSelectMainActivity extends PhotoActivity implements View.OnClickListener {
    // ================== 사진 출처 (폰 갤러리) ==================
    public static final int sourceNone = 0;

    // ================== 요청 코드 및 SNS 출처 ==================
    public int requestGallery = 1;
    /**
     * Source numbers index SelectedPhotos.sources and StoragePaths.sharePlatformDirs, with 0
     * (sourceNone) for the phone gallery; the SNS buttons in onClick use the same literal indices
     * 1 to 4.
     */
    public int sourceKakao = 1;
    public int sourceGoogle = 2;
    public int sourceFacebook = 3;
    public int sourceInstagram = 4;
    /**
     * Request codes passed to startActivityForResult for each login screen; onActivityResult maps
     * each one back to the matching source number.
     */
    public int requestKakao = 21;
    public int requestGoogle = 22;
    public int requestFacebook = 23;
    public int requestInstagram = 24;
    // ================== UI 구성 요소 ==================
    public LinearLayout selectedPhotoLayout, galleryContainer;
    /**
     * galleryScroll holds the album list and imageGrid the photo thumbnails; the click handlers
     * swap their visibility so only one of them shows at a time.
     */
    public ScrollView galleryScroll;
    /**
     * Header text read from the intent, used only in change mode when it is non-empty.
     */
    public String title;
    /**
     * Id of the open album, read from the tapped row's tag; it equals the cursor position of the
     * album's first photo, because queryMediaStore sets bucket.id that way.
     */
    public int selectedGalleryId;
    /**
     * Which list the grid shows: sourceNone for the open gallery album, 1 to 4 for an SNS source;
     * getCount, getView, selectPhotos and the select-all branch all branch on it.
     */
    public int currentSource;
    /**
     * Number of photos the selection must reach; onCreate sets it to 1 in change mode and to
     * calendarData.pageIndex otherwise, and taps, select-all and Next all compare against it.
     */
    public int maxCount = 1;
    /**
     * Maps a grid position to an index in PhotoStore.photos for the open album.
     */
    public int[] galleryPhotoIndices; // 현재 갤러리에 포함된 사진의 인덱스 목록
    // ================== 첨부 이미지 조건 및 제한 ==================
    public int minWidth = 800;
    /**
     * Compared after width and height are swapped so width is the shorter side: a 1200x700 photo
     * becomes 700x1200 and fails because 700 < 800; with the version 33 limits of 400 and 500, a
     * 450x450 photo fails on the long side.
     */
    public int minHeight = 600;
    // 포토북에서 사진 변경 모드
    public boolean changeIxritraPhoto = false;
    /**
     * Calendar settings from the intent; its elements list is rebuilt on Next and the whole object
     * is returned under "CALENDAR".
     */
    public ProjectSettings calendarData = null;
    /**
     * Gates the resolution test in the select-all branch and in selectPhotos only; the tap handler
     * in PhotoGridAdapter tests resolution without looking at this flag.
     */
    public boolean checkResolution = true;

    // ================== 이미지 및 그리드 관련 ==================
    public GridView imageGrid;
    /** The folder of each album of PhotoStore.albums, in the same order (queryMediaStore fills both). */
    public ArrayList<String> albumFolders = new ArrayList<>();

    /** The id of the album of that folder, or -1. */
    public final int findAlbum(String folder) {
        // Works because queryMediaStore appends to albumFolders and PhotoStore.albums in the same
        // step, so a folder's position in one list is its album's position in the other; the
        // returned id is the album's id, not that position.
        int index = albumFolders.indexOf(folder);
        return index < 0 ? -1 : PhotoStore.albums.get(index).id;
    }

    /**
     * Sets the photo's path, file name, folder and extension from a MediaStore path; false for a
     * path without a file name.
     */
    public static boolean setPhotoPath(PhotoStore.PhotoEntry photo, String path) {
        // A null path or one ending in a slash has no file name, so the MediaStore row is skipped
        // by the caller.
        if (path == null || path.endsWith("/")) {
            return false;
        }
        File file = new File(path);
        photo.path = path;
        photo.fileName = file.getName();
        photo.folderPath = file.getParent();
        // Extension is the text after the last dot, without the dot: "photo.JPEG" gives "JPEG"
        // (callers lower-case it), "a.tar.gz" gives "gz", and a name with no dot gives "".
        int dot = photo.fileName.lastIndexOf('.');
        photo.extension = dot < 0 ? "" : photo.fileName.substring(dot + 1);
        // Rejects paths whose last segment is empty even after the slash check.
        return !photo.fileName.isEmpty();
    }

    /**
     * Kept only while queryMediaStore runs; its finally block closes it and sets it back to null.
     */
    public Cursor cursor = null;
    /**
     * Row count of the last MediaStore query, including rows later skipped for lacking a file
     * name.
     */
    public int photoCount;
    public PhotoGridAdapter gridAdapter;
    /**
     * Side length in pixels of each square grid cell, computed once in onCreate and applied in
     * getView.
     */
    public int thumbSize;
    // Waits until the gallery list has been laid out, then fills it.
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The album rows need a measured container, so while its width is still 0 the message
            // is posted again every 50 ms until layout has happened.
            if (galleryContainer.getWidth() <= 0) {
                handler.sendEmptyMessageDelayed(0, 50);
            } else {

                refreshGallery();

                // Once the list is filled, drops any pending message 0 on the inherited
                // loadingHandler and hides the loading overlay.
                loadingHandler.removeMessages(0);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            return true;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.photo_select_main);
        // CALENDAR must be present even in ixritra-change mode, because version is read
        // unconditionally below.
        calendarData = (ProjectSettings) getIntent().getSerializableExtra("CALENDAR");
        // Read but not kept.
        getIntent().getBooleanExtra("NEW_MAKE", false);

        //포토북에서 사진 변경하기 위한 clause
        changeIxritraPhoto = getIntent().getBooleanExtra("CHANGE_IXRITRA_PHOTO", false);


        // Change mode accepts exactly one photo, and that single tap ends the activity from within
        // the grid adapter.
        if (changeIxritraPhoto) {
            title = getIntent().getStringExtra("TITLE");
            if (title != null && !title.equals(""))
                ((TextView) findViewById(R.id.txtDetailTitle)).setText(title);

            maxCount = 1;
        } else {
            // In calendar mode one photo is needed per page index. Ixritra-change mode always
            // takes exactly one.
            maxCount = calendarData.pageIndex;
        }

        // version 33이면 최소 해상도 조절
        if (calendarData.version == 33) {
            // Lower limits for version 33: the short side needs at least 400 pixels and the long
            // side at least 500.
            minWidth = 400;
            minHeight = 500;
        }

        // galleryContainer receives one inflated row per album from refreshGallery.
        galleryContainer = findViewById(R.id.layoutList);
        LinearLayout loadingLayout = findViewById(R.id.layoutLoading);

        selectedPhotoLayout = findViewById(R.id.selPhotoList);

        ImageView imgLoading = findViewById(R.id.imgLoading);
        // Glide plays the loading animation from a raw resource in the loading overlay while the
        // gallery loads.
        com.bumptech.glide.request.target.DrawableImageViewTarget loadingGifTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
        com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(loadingGifTarget);

        galleryScroll = findViewById(R.id.GalleryList);
        imageGrid = findViewById(R.id.ImageGrid);

        // Every button routes to onClick, which tells them apart by view id.
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this); // 선택해제
        findViewById(R.id.btnAllSelect).setOnClickListener(this);       // 모두선택
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);           // 폰
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);           // 카카오
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);          // 구글
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);        // 페북
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);       // 인스타그램

        ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);

        // A local copy of maxCount that hides the field of the same name; it only decides whether
        // the Next button and the bottom selection strip are shown.
        int photoCount = maxCount;

        View btnNext = findViewById(R.id.btnNext);
        // With one photo to pick there is no Next button or bottom strip.
        if (photoCount == 1) {
            btnNext.setVisibility(View.GONE);
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        }

        // A non-empty static selection means earlier picks are being edited, so the header is
        // replaced.
        if (SelectedPhotos.selected.size() > 0) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
        } // for 'edit' status

        //GridView Thumnail Setting
        int screenW = getWindowManager().getDefaultDisplay().getWidth();
        // Thumbnail spacing comes from resources, like the column count used on the next line.
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        // Removes one gap per column plus one outer gap from the screen width and divides the rest
        // by the columns; with a 1080 pixel screen, 3 columns and 6 pixel gaps this gives (1080 -
        // 4 * 6) / 3 = 352.
        thumbSize = (screenW - (getResources().getInteger(R.integer.grid_col_count) + 1) * spacing) / getResources().getInteger(R.integer.grid_col_count);
        // Set each image to ImageGrid/
        if (gridAdapter == null) {
            // On a new activity gridAdapter is still null, so the adapter is created and attached
            // here; getCount reads PhotoStore, which is still empty until the task below fills it.
            gridAdapter = new PhotoGridAdapter();
            imageGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged();
        }

        // The media query runs in the background. The selection strip is filled after it from
        // SelectedItems, which may hold earlier picks.
        new LoadGalleryTask().execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the gallery request just rebuilds the album rows, whether it succeeded
        // or not.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestGallery) {
                refreshGallery();
                return;
            } else {

                // Each login request code maps to its source; any other code returns without
                // touching the UI.
                int loginSource = 0;
                if (requestCode == requestKakao) {
                    loginSource = sourceKakao;
                } else if (requestCode == requestGoogle) {
                    loginSource = sourceGoogle;
                } else if (requestCode == requestFacebook) {
                    loginSource = sourceFacebook;
                } else if (requestCode == requestInstagram) {
                    loginSource = sourceInstagram;
                } else {
                    return;
                }

                // A successful login switches the grid to that source's photo list.
                currentSource = loginSource;

                imageGrid.setVisibility(View.VISIBLE);
                galleryScroll.setVisibility(View.GONE);
            }
        } else {
            // A cancelled login still falls through to updateSnsButtons and a grid refresh with
            // currentSource unchanged.
            if (requestCode == requestGallery) {
                refreshGallery();
                return;
            } else if (requestCode != requestKakao && requestCode != requestGoogle && requestCode != requestFacebook && requestCode != requestInstagram) {
                return;
            }
        }

        // Highlights the button of the current source and redraws the grid from its list.
        updateSnsButtons();

        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Reports cancel to the caller; the static SelectedPhotos.selected is left as it is.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);

    }

    @Override
    public void onClick(View v) {
        Dialog dialog;

        // Every branch returns except the Next path that finishes without downloading and the SNS
        // branches that open a login screen; those reach the transition call at the end.
        int viewId = v.getId();

        // Back behaves like the system back key.
        if (viewId == R.id.btnBack) {
            onBackPressed();
            return;
        } else if (viewId == R.id.btnNext) {
            // Next requires exactly maxCount photos: none gives one message, any other count gives
            // a message naming maxCount.
            if (SelectedPhotos.selected.size() == 0) {
                dialog = new MessageDialog(this, "사진을 선택해 주십시오.");
                dialog.show();
                return;
            }
            if (SelectedPhotos.selected.size() != maxCount) {
                dialog = new MessageDialog(this, maxCount + "장을 선택해 주십시오.");
                dialog.show();
                return;
            }

            // The page elements are rebuilt from scratch, so earlier elements of this ProjectSettings
            // are replaced, not appended to.
            calendarData.elements.clear();

            // orderedIndices starts as 0, 1, 2 and so on; the loop below may swap entries to sort
            // gallery photos by time before elements are built.
            int[] orderedIndices = new int[SelectedPhotos.selected.size()];
            for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                orderedIndices[ii] = ii;
            }

            // create page elements from seleted files.
            for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
                // The branch below is chosen by the type of the entry at jj, while the photo used
                // comes from orderedIndices[jj].
                SelectedPhotos.SelectedPhoto selItem = SelectedPhotos.selected.get(jj);

                // One PhotoItem is appended per selected photo, so elements ends with exactly
                // maxCount items.
                PhotoItem currentElement = new PhotoItem();

                String desc = "";

                // 갤러리 사진이면
                if (selItem.sourceType == sourceNone) {
                    // find sorted index
                    Long imageIndex = PhotoStore.getPhoto(
                            SelectedPhotos.selected.get(orderedIndices[jj]).photoId).createdAt;
                    // Sorts one step at a time: selectedIndex 1 pulls the earliest later gallery
                    // photo into jj and 2 the latest; for createdAt 300, 100, 200 with
                    // selectedIndex 1, jj 0 swaps in 100, jj 1 swaps in 200, giving 100, 200, 300.
                    int selectedImageIndex = jj;
                    if (calendarData.selectedIndex > 0) {
                        for (int kk = jj + 1; kk < SelectedPhotos.selected.size(); kk++) {
                            SelectedPhotos.SelectedPhoto other = SelectedPhotos.selected.get(orderedIndices[kk]);
                            if (other.sourceType != sourceNone) {
                                continue;
                            }
                            PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(other.photoId);

                            // Only gallery photos take part; SNS entries in later slots are
                            // skipped by the continue above.
                            if ((calendarData.selectedIndex == 1 && imageIndex > photo.createdAt)
                                    || (calendarData.selectedIndex == 2 && imageIndex < photo.createdAt))
                            {
                                selectedImageIndex = kk;
                                imageIndex = photo.createdAt;
                            }
                        }

                        // Swaps only index entries; SelectedPhotos.selected keeps its order.
                        if (selectedImageIndex != jj) {
                            int index = orderedIndices[jj];
                            orderedIndices[jj] = orderedIndices[selectedImageIndex];
                            orderedIndices[selectedImageIndex] = index;
                        }
                    }
                    // The photo is read again after the swap, so the element gets the photo now
                    // sorted into slot jj.
                    PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(
                            SelectedPhotos.selected.get(orderedIndices[jj]).photoId);

                    currentElement.id = photo.id;
                    currentElement.path = photo.path;
                    // Rotation is read from the local file so the page element keeps the photo's
                    // orientation.
                    currentElement.orientation = FileDownloader.getRotation(currentElement.path);
                    desc = photo.dateText;
                }
                // SNS 사진이면
                else {
                    // find sorted index; SNS photos are compared with a time of 0
                    SelectedPhotos.sources.elementAt(selItem.sourceType).photos.get(selItem.photoId.intValue());
                    // With imageIndex fixed at 0 both tests below are false, so this branch leaves
                    // orderedIndices unchanged.
                    Long imageIndex = 0L;
                    int selectedImageIndex = jj;
                    if (calendarData.selectedIndex > 0) {
                        for (int kk = jj + 1; kk < SelectedPhotos.selected.size(); kk++) {
                            SelectedPhotos.SelectedPhoto selectedItem = SelectedPhotos.selected.get(
                                    jj);
                            SelectedPhotos.sources.elementAt(selectedItem.sourceType).photos
                                    .get(selectedItem.photoId.intValue());

                            if ((calendarData.selectedIndex == 1 && imageIndex > 0L)
                                    || (calendarData.selectedIndex == 2 && imageIndex < 0L))
                            {
                                selectedImageIndex = kk;
                                imageIndex = 0L;
                            }
                        }

                        if (selectedImageIndex != jj) {
                            int index = orderedIndices[jj];
                            orderedIndices[jj] = orderedIndices[selectedImageIndex];
                            orderedIndices[selectedImageIndex] = index;
                        }
                    }

                    // The element's photo comes from orderedIndices[jj], which may point at an
                    // entry swapped in by the gallery branch.
                    SelectedPhotos.SelectedPhoto selItem2 = SelectedPhotos.selected.get(orderedIndices[jj]);
                    ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selItem2.sourceType).photos
                            .get(selItem2.photoId.intValue());

                    currentElement.id = photo.id;
                    // The local path is the platform folder plus the file name, the same path
                    // CopySnsFilesTask writes to, so the element points at the downloaded copy.
                    currentElement.path = StoragePaths.sharePlatformDirs[selItem2.sourceType] + photo.fileName;
                    // For SNS photos the rotation is read from the remote url, not the local path.
                    currentElement.orientation = FileDownloader.getRotation(photo.url);
                    desc = photo.date;
                }

                // The description is the photo's date text: dateText for gallery photos, date for
                // SNS photos.
                currentElement.description = desc;

                calendarData.elements.add(currentElement);
            }

            // Two lists paired by index: each url is downloaded to the path at the same position.
            ArrayList<String> fileURLs = new ArrayList<>();
            ArrayList<String> localPaths = new ArrayList<>();

            // collect SNS files which are not downloaded yet.
            for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                // Walks SelectedPhotos.selected in its own order, not orderedIndices, since only
                // the set of missing files matters here.
                SelectedPhotos.SelectedPhoto selItem = SelectedPhotos.selected.get(ii);

                // Gallery photos are already local files and need no download.
                if (selItem.sourceType == sourceNone) {
                    continue;
                }

                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selItem.sourceType).photos
                        .elementAt(selItem.photoId.intValue());

                // check if it is empty file.
                File file = new File(
                        StoragePaths.sharePlatformDirs[selItem.sourceType]
                                + photo.fileName);

                // Only SNS files not yet present locally are fetched; a file already on disk is
                // reused.
                if (!FileUtils.exists(file)) // if it is empty.
                {
                    fileURLs.add(photo.url);
                    localPaths.add(StoragePaths.sharePlatformDirs[selItem.sourceType]
                            + photo.fileName);
                }
            }

            // If anything must be downloaded the task returns the result later; otherwise the
            // result goes back at once and the branch falls through to the transition call at the
            // end of onClick.
            if (fileURLs.size() != 0) {
                // The task finishes the activity itself once the downloads are done.
                CopySnsFilesTask task = new CopySnsFilesTask();
                task.urls = fileURLs;
                task.filePaths = localPaths;
                task.execute();
                return;

            } else {
                // The same calendarData whose elements were just rebuilt is returned under
                // "CALENDAR".
                Intent intent = new Intent();
                intent.putExtra("CALENDAR", calendarData);

                setResult(RESULT_OK, intent);
                finish();

            }
        } else if (viewId == R.id.btnAllRemoveSelected) {
            // 모두삭제
            for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                // Each entry is looked up by its source before the list is cleared below.
                SelectedPhotos.SelectedPhoto selItem = SelectedPhotos.selected.get(ii);
                if (selItem.sourceType == sourceNone)
                    PhotoStore.getPhoto(selItem.photoId);
                else
                    SelectedPhotos.sources.elementAt(selItem.sourceType).photos.elementAt(selItem.photoId.intValue());
            }
            // Clears the whole static selection, including picks from other sources and albums.
            SelectedPhotos.selected.clear();

            refreshSelectedView();

            gridAdapter.notifyDataSetChanged();
            return;
        } else if (viewId == R.id.btnAllSelect) {
            // 모두선택

            if (SelectedPhotos.selected.size() == maxCount)
                return;

            // Select-all does nothing once the selection is full.
            int imgCount;
            // Photo count of the open album or of the current SNS list; it must match
            // galleryPhotoIndices or the SNS photos list it indexes below.
            if (currentSource == sourceNone)
                imgCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
            else
                imgCount = SelectedPhotos.sources.elementAt(currentSource).photoCount;

            // Collects a path and reason tag for each unselected photo that the checks would
            // reject, so they can be shown before selectPhotos adds the rest.
            PhotoWarningDialog warningDialog = new PhotoWarningDialog(this);

            // The gallery branch reads galleryPhotoIndices, so it needs an album to have been
            // opened first.
            for (int jj = 0; jj < imgCount; jj++) {

                Long imgIndex;
                int imgWidth, imgHeight;
                String extension, url;
                long fileSize;
                int From = currentSource;

                // 갤러리 사진이면
                if (currentSource == sourceNone) {
                    PhotoStore.PhotoEntry photo = PhotoStore.photos
                            .elementAt(galleryPhotoIndices[jj]);

                    imgIndex = photo.id;
                    imgWidth = photo.width;
                    imgHeight = photo.height;
                    extension = photo.extension;
                    url = photo.path;
                    fileSize = photo.fileSize;
                } else // SNS 사진이면
                {
                    ImageSources.Photo photo = SelectedPhotos.sources.elementAt(currentSource).photos
                            .get(jj);

                    imgIndex = photo.id;
                    imgWidth = photo.width;
                    imgHeight = photo.height;
                    extension = photo.extension;
                    url = photo.url;
                    // SNS photos get a fixed size of 30 MiB, which equals the limit, so the > test
                    // below never flags them as SIZE.
                    fileSize = 30 * 1024 * 1024L;
                }

                // Set on every pass; all photos in one select-all share the same source, so the
                // value is the same each time.
                if (From == sourceNone)
                    warningDialog.fromSns = false;
                else
                    warningDialog.fromSns = true;

                // A photo counts as selected only when both its id and its source match, since ids
                // from different sources can coincide.
                boolean bFound = false;
                for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
                    if (SelectedPhotos.selected.get(ii).photoId.equals(imgIndex) && SelectedPhotos.selected.get(ii)
                            .sourceType == From) {
                        bFound = true;
                        break;
                    }
                }

                if (bFound)
                    continue;

                // 짧은 변을 가로로 맞춘다.
                if (imgWidth > imgHeight) {
                    // Puts the shorter side in imgWidth so minWidth limits the short side and
                    // minHeight the long side.
                    int temp = imgWidth;
                    imgWidth = imgHeight;
                    imgHeight = temp;
                }

                // Confirm file extension.
                if (!extension.toLowerCase().equals("jpg") && !extension
                        .toLowerCase().equals("jpeg") && !extension.toLowerCase()
                        .equals("png")) {
                    // Each photo gets at most one reason, tested in the order extension,
                    // resolution, over 13000 pixels, then file size; any extension other than jpg,
                    // jpeg or png, in any case, is tagged "PNG".
                    warningDialog.paths.add(url);
                    warningDialog.reasons.add("PNG");
                }
                else if (checkResolution == true && (imgWidth < minWidth
                        || imgHeight < minHeight)) {
                    // Low resolution is tested only while checkResolution is true.
                    warningDialog.paths.add(url);
                    warningDialog.reasons.add("LOW");
                } else if (imgWidth > 13000 || imgHeight > 13000) {
                    // Either side above 13000 pixels is tagged "HIGH".
                    warningDialog.paths.add(url);
                    warningDialog.reasons.add("HIGH");
                } else if (fileSize > 30 * 1024 * 1024) {
                    // Gallery files above 30 MiB (31457280 bytes) are tagged "SIZE".
                    warningDialog.paths.add(url);
                    warningDialog.reasons.add("SIZE");
                }

            }

            // The dialog lists only the flagged photos; selectPhotos applies the same rules again
            // and skips them, adding the rest.
            if (warningDialog.paths.size() > 0) {
                warningDialog.minWidth = minWidth;
                warningDialog.minHeight = minHeight;
                warningDialog.show();

                // The listener is attached after show; dismissing without cancel runs
                // selectPhotos, while a cancelled dialog leaves the selection unchanged.
                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PhotoWarningDialog dlg = (PhotoWarningDialog) dialog;
                        if (dlg == null)
                            return;

                        if (dlg.cancelled)
                            return;

                        selectPhotos();
                    }
                });
            } else {
                // With nothing flagged the bulk pick goes ahead at once.
                selectPhotos();
            }
            return;

        } else if (viewId == R.id.btnSNSPhone) {
            // Switches back to the album list; the grid is hidden until an album is opened again.
            currentSource = sourceNone;

            galleryScroll.setVisibility(View.VISIBLE);

            ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);
            imageGrid.setVisibility(View.GONE);

            gridAdapter.notifyDataSetChanged();

            updateSnsButtons();
            return;
        } else if (viewId == R.id.btnSNSKakao) {
            // The bulk buttons only make sense when more than one photo is needed.
            if (maxCount != 1) {
                ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            }

            // A source with no photos yet opens its login screen, and onActivityResult switches to
            // the source when login succeeds; otherwise the grid switches to it at once.
            if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                Intent kakaoIntent = new Intent(this, NewKaKaoLoginActivity.class);
                startActivityForResult(kakaoIntent, requestKakao);
            } else {
                // The album list is not hidden here; only the grid is made visible.
                currentSource = sourceKakao;

                imageGrid.setVisibility(View.VISIBLE);

                gridAdapter.notifyDataSetChanged();

                updateSnsButtons();
                return;
            }
        } else if (viewId == R.id.btnSNSGoogle) {
            if (maxCount != 1) {
                ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            }

            // Same flow as Kakao, for the Google source at index 2.
            if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                Intent googleIntent = new Intent(this, GoogleSignInActivity.class);
                startActivityForResult(googleIntent, requestGoogle);
            } else {
                currentSource = sourceGoogle;

                imageGrid.setVisibility(View.VISIBLE);

                gridAdapter.notifyDataSetChanged();

                updateSnsButtons();
                return;
            }


        } else if (viewId == R.id.btnSNSFacebook) {
            if (maxCount != 1) {
                ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            }


            // Same flow, for the Facebook source at index 3.
            if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {

                Intent facebookIntent = new Intent(this,
                        FacebookLoginActivity.class);
                startActivityForResult(facebookIntent, requestFacebook);

            } else {
                currentSource = sourceFacebook;

                imageGrid.setVisibility(View.VISIBLE);

                gridAdapter.notifyDataSetChanged();

                updateSnsButtons();
                return;
            }

        } else if (viewId == R.id.btnSNSInstagram) {
            if (maxCount != 1) {
                ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            }

            // Same flow, for the Instagram source at index 4.
            if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                Intent instagramIntent = new Intent(this, InstagramLoginActivity.class);
                startActivityForResult(instagramIntent, requestInstagram);
            } else {
                currentSource = sourceInstagram;

                imageGrid.setVisibility(View.VISIBLE);

                gridAdapter.notifyDataSetChanged();

                updateSnsButtons();
                return;
            }
        } else {
            return;
        }
        // Reached only from Next when no download is needed and from an SNS button that opened a
        // login screen.
        overridePendingTransition(0, 0);

    }

    /**
     * Rebuilds the album rows from PhotoStore.albums, so it must run after queryMediaStore has
     * filled the list.
     */
    public final void refreshGallery() {
        if (SelectedPhotos.selected.size() > 0) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
        } // for 'edit' status

        // Old rows are removed first so repeated calls do not duplicate albums.
        galleryContainer.removeAllViews();

        // One row per album, in the order queryMediaStore added them, which follows the
        // newest-first query order.
        int galleryCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int jj = 0; jj < galleryCount; jj++) {

            View galleryView = inflater.inflate(R.layout.selgallery_item,
                    null);

            ImageView imageView = (ImageView) galleryView
                    .findViewById(R.id.imgGalleryPhoto);

            // Rows show the album name, its photo count with the Korean count word, and its cover
            // photo.
            PhotoStore.PhotoAlbum bucket = PhotoStore.albums
                    .elementAt(jj);

            ((TextView) galleryView.findViewById(R.id.txtGalleryName)).setText(bucket.name);
            TextView items = (TextView) galleryView.findViewById(R.id.txtTotalCount);
            items.setText(bucket.photoCount + "장");

            // Get image thumbnail.
            try {
                // The cover is the first photo found for the album, loaded from its local path
                // through the inherited imageLoader.
                String url = "file://"
                        + PhotoStore.getPhoto(bucket.coverPhotoId).path;

                // Errors and out-of-memory while loading one cover are caught and printed so the
                // remaining rows are still built.
                imageLoader.displayImage(url, imageView, displayOptions, null);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) // if occur bitmap creation err,
            {
                e.printStackTrace();
            }


            // Both the inner area and the whole row carry the album id as a tag and open the same
            // album with the same steps.
            View relativeGallery = galleryView
                    .findViewById(R.id.relativeGallery);
            relativeGallery.setTag(bucket.id);

            galleryView.findViewById(R.id.relativeGallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds an int id, read back as Integer.
                    selectedGalleryId = (Integer) v.getTag();

                    galleryScroll.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.VISIBLE);

                    if (maxCount != 1) {
                        ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
                    }


                    // Re-querying rebuilds PhotoStore.photos, so galleryPhotoIndices is
                    // rebuilt right after to point into the new list.
                    queryMediaStore();

                    // Stops when the photo list is null, leaving the grid as it was.
                    if (PhotoStore.photos == null)
                        return;

                    // Select the photo of this gallery from photo db...
                    galleryPhotoIndices = new int[PhotoStore.countPhotosInAlbum(selectedGalleryId)];
                    // jk is the next free slot; the array length from countPhotosInAlbum must
                    // equal the number of matching photos found by this scan.
                    int jk = 0;
                    int iCount = PhotoStore.photos.size();
                    // Scans the full photo list in query order, so the grid shows the album's
                    // photos newest first.
                    for (int ii = 0; ii < iCount; ii++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos
                                .elementAt(ii);
                        if (photo.albumId == selectedGalleryId) {
                            // get image resolution.
                            if (photo.width == 0 || photo.height == 0) {
                                // Photos with a width or height of 0 get loadSize, since the
                                // selection checks compare these fields against the limits.
                                photo.loadSize();
                            }

                            // Stores the index into PhotoStore.photos, not the photo id, so
                            // getView can use elementAt directly.
                            galleryPhotoIndices[jk] = ii;
                            jk++;
                        }
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            });

            // add gallery item click listener
            galleryView.setTag(bucket.id);
            // Same steps as the inner-area listener above.
            galleryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();

                    galleryScroll.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.VISIBLE);

                    if (maxCount != 1) {
                        ((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
                    }

                    queryMediaStore();

                    if (PhotoStore.photos == null)
                        return;

                    // Select the photo of this gallery from photo db...
                    galleryPhotoIndices = new int[PhotoStore.countPhotosInAlbum(selectedGalleryId)];
                    int jk = 0;
                    int iCount = PhotoStore.photos.size();
                    for (int ii = 0; ii < iCount; ii++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos
                                .elementAt(ii);
                        if (photo.albumId == selectedGalleryId) {
                            // get image resolution.
                            if (photo.width == 0 || photo.height == 0) {
                                photo.loadSize();
                            }

                            galleryPhotoIndices[jk] = ii;
                            jk++;
                        }
                    }
                    gridAdapter.notifyDataSetChanged();

                }

            });

            // The last row hides its divider line.
            if (jj == galleryCount - 1) {
                View spliter = galleryView
                        .findViewById(R.id.layoutSplitter);
                spliter.setVisibility(View.GONE);
            }

            // Rows take the container's full width and their own height.
            galleryContainer.addView(galleryView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }


    //SNS버튼 업데이트
    public void updateSnsButtons() {
        ((ImageView) findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone_h);
        ((ImageView) findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao_h);
        ((ImageView) findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google_h);
        ((ImageView) findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook_h);
        ((ImageView) findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram_h);

        ((LinearLayout) findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));


        // All five buttons are first set to their _h icon and grey background, then only the
        // current source is given its plain icon and a white background.
        LinearLayout selectedLayout = null;
        // An unknown currentSource returns here, leaving every button in the reset state.
        if (currentSource == sourceNone) {
            ((ImageView) findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone);
            selectedLayout = (LinearLayout) findViewById(R.id.btnSNSPhone);
        } else if (currentSource == sourceKakao) {
            ((ImageView) findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao);
            selectedLayout = (LinearLayout) findViewById(R.id.btnSNSKakao);
        } else if (currentSource == sourceGoogle) {
            ((ImageView) findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google);
            selectedLayout = (LinearLayout) findViewById(R.id.btnSNSGoogle);
        } else if (currentSource == sourceFacebook) {
            ((ImageView) findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook);
            selectedLayout = (LinearLayout) findViewById(R.id.btnSNSFacebook);
        } else if (currentSource == sourceInstagram) {
            ((ImageView) findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram);
            selectedLayout = (LinearLayout) findViewById(R.id.btnSNSInstagram);
        } else
            return;

        // Reached only when one of the five sources matched, so selectedLayout is not null here.
        selectedLayout.setBackgroundColor(Color.parseColor("#FFffffff"));
    }

    // 갤러리 사진 목록 구하기
    public boolean queryMediaStore() {

        // Runs both in LoadGalleryTask's background thread and on the UI thread when an album is
        // opened, rebuilding the shared lists each time.
        try {
            // albums and albumFolders are cleared together so their positions stay paired for
            // findAlbum.
            PhotoStore.albums.clear();
            PhotoStore.photos.clear();
            albumFolders.clear();

            // "datetaken" is requested by its column name string.
            String[] columns = new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                    "datetaken"};

            // Rows come newest first, which sets album order, cover photos and grid order.
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, "datetaken desc");

            // Without a cursor the activity finishes and false is returned, which makes
            // LoadGalleryTask show its toast.
            if (cursor == null) {
                finish();
                return false;
            }

            // Column positions are looked up once and reused for every row.
            int iColIndexID = cursor
                    .getColumnIndex(MediaStore.Images.Media._ID);
            int iColIndexSize = cursor
                    .getColumnIndex(MediaStore.Images.Media.SIZE);
            int iColIndexPath = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex gives -1 for a missing column; then createdAt and dateText keep their
            // defaults.
            int iColIndexDateTaken = cursor.getColumnIndex("datetaken");

            // photoCount is set from the cursor before any rows are skipped.
            photoCount = cursor.getCount();

            // ii is the cursor position and also becomes the id of any album first seen on this
            // row.
            for (int ii = 0; ii < photoCount; ii++) {

                cursor.moveToPosition(ii);

                cursor.getInt(iColIndexID);

                PhotoStore.PhotoEntry photo = new PhotoStore.PhotoEntry();

                // The MediaStore row id becomes the photo id that SelectedPhotos entries and
                // PhotoStore.getPhoto use.
                photo.id = cursor.getInt(iColIndexID);
                photo.fileSize = cursor.getLong(iColIndexSize);
                // Dates are read only when the column exists.
                if (iColIndexDateTaken != -1) {
                    photo.createdAt = cursor.getLong(iColIndexDateTaken);
                    // The pattern gives year, month and day joined by dots without zero padding;
                    // Locale.US fixes the digits regardless of device locale.
                    photo.dateText = new SimpleDateFormat("yyyy.M.d", Locale.US)
                            .format(new Date(photo.createdAt));
                }

                // Rows without a usable file name are skipped; ii still advances, so album ids can
                // skip values.
                if (!setPhotoPath(photo, cursor.getString(iColIndexPath))) {
                    continue;
                }

                // get gallery name
                int slashIndex = photo.path.lastIndexOf(photo.fileName);
                // The folder keeps its trailing slash: a path ending "/DCIM/Camera/a.jpg" gives a
                // folder ending "/DCIM/Camera/", and File.getName below gives "Camera".
                String folder = photo.path.substring(0, slashIndex);

                // find gallery index.
                int galleryIndex = findAlbum(folder);

                // add new gallery
                if (galleryIndex < 0) {
                    // First photo of a new folder: the album takes this row's position as id and
                    // this photo as cover, starting its count at 1.
                    PhotoStore.PhotoAlbum bucket = new PhotoStore.PhotoAlbum();

                    // Because bucket.id is ii and galleryIndex is set to ii below, photo.albumId
                    // matches bucket.id for the first photo too.
                    bucket.id = ii;
                    // The full folder path is kept in albumFolders, at the same position as the
                    // album added below.
                    albumFolders.add(folder); // full path
                    bucket.name = new File(folder).getName(); // only folder name
                    bucket.coverPhotoId = photo.id;
                    bucket.photoCount = 1;

                    if (PhotoStore.albums == null) {
                        PhotoStore.albums = new Vector<>();
                    }

                    PhotoStore.albums.add(bucket);

                    // albumId uses the album id here, not its position in the list.
                    galleryIndex = ii;
                } else {
                    // A known folder only raises its album's count; galleryIndex already holds
                    // that album's id from findAlbum.
                    PhotoStore.albums.get(albumFolders.indexOf(folder)).photoCount++;
                }

                // Later, opening an album selects exactly the photos whose albumId equals the
                // tapped album's id.
                photo.albumId = galleryIndex;

                // added to gallery(bucket)
                PhotoStore.photos.add(photo);
            }
        } catch (Exception e) {
            // Any exception ends the scan with the rows read so far kept, and still reports
            // success.
            return true;
        } finally {
            // The cursor is closed on every path, including the early return when it was null.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Reports success after a full scan.
        return true;
    }

    /**
     * Adds unselected photos from the open album or SNS list, in list order, until the selection
     * holds maxCount; with maxCount 12, 3 already picked and 20 photos, at most 9 that pass the
     * checks are added.
     */
    public final void selectPhotos() {
        int imgCount;
        if (currentSource == sourceNone)
            imgCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
        else
            imgCount = SelectedPhotos.sources.elementAt(currentSource).photoCount;


        // Starts from the first photo each time, so previously skipped or already selected photos
        // are passed over again.
        for (int jj = 0; jj < imgCount; jj++) {
            // Stops as soon as the selection is full, even with photos left.
            if (SelectedPhotos.selected.size() >= maxCount)
                break;

            // A new entry per photo is needed because the list keeps the object itself.
            SelectedPhotos.SelectedPhoto galleryElement = new SelectedPhotos.SelectedPhoto();
            int imgWidth, imgHeight;
            String extension;
            long fileSize;

            // Gallery photos are reached through galleryPhotoIndices, so an album must have been
            // opened.
            if (currentSource == sourceNone) {
                PhotoStore.PhotoEntry selPhoto = PhotoStore.photos
                        .elementAt(galleryPhotoIndices[jj]);

                imgWidth = selPhoto.width;
                imgHeight = selPhoto.height;

                galleryElement.sourceType = sourceNone;
                galleryElement.photoId = selPhoto.id;
                extension = selPhoto.extension;
                fileSize = selPhoto.fileSize;
            } else {
                ImageSources.Photo item = SelectedPhotos.sources.elementAt(currentSource).photos
                        .get(jj);

                imgWidth = item.width;
                imgHeight = item.height;

                galleryElement.sourceType = currentSource;
                galleryElement.photoId = item.id;
                extension = item.extension;
                // SNS photos use the fixed 30 MiB size, equal to the limit, so the size test never
                // skips them.
                fileSize = 30 * 1024 * 1024L;
            }

            // Photos already in the selection, matched by SelectedPhotos.contains, are skipped
            // rather than added twice.
            if (SelectedPhotos.contains(SelectedPhotos.selected, galleryElement))
                continue;

            // 짧은 변을 가로로 맞춘다.
            if (imgWidth > imgHeight) {
                // Shorter side goes into imgWidth, as in the other checks.
                int temp = imgWidth;
                imgWidth = imgHeight;
                imgHeight = temp;
            }
            // Silently skips photos that would get a LOW, PNG, HIGH or SIZE warning; only the ones
            // passing every test are added.
            if (checkResolution == true && (imgWidth < minWidth
                    || imgHeight < minHeight)) {
                continue;
            }

            // Extension check ignores case.
            if (!(extension.toLowerCase().equals("jpg") || extension
                    .toLowerCase().equals("jpeg") || extension.toLowerCase()
                    .equals("png")))
                continue;

            // Either side above 13000 pixels is skipped.
            if (imgWidth > 13000 || imgHeight > 13000)
                continue;

            // Gallery files above 30 MiB are skipped.
            if (fileSize > 30 * 1024 * 1024)
                continue;
            // Appended at the end, so selection order is the order of the album or SNS list.
            SelectedPhotos.selected.add(galleryElement);
        }

        // Redraws the strip and the grid so overlays match the new selection.
        refreshSelectedView();

        gridAdapter.notifyDataSetChanged();

    }

    // 선택된 이미지를 보여주는 View 새로고침
    public final void refreshSelectedView() {
        // Rebuilds the bottom strip from scratch, one thumbnail plus a 3 dp spacer per selected
        // photo.
        selectedPhotoLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int jj = 0; jj < SelectedPhotos.selected.size(); jj++) {
            final SelectedPhotos.SelectedPhoto selItem = SelectedPhotos.selected
                    .get(jj);

            // Each selected photo gets its own inflated view with a delete button bound to that
            // entry.
            View selView = inflater.inflate(R.layout.selphoto_selitem, null);

            String url = "";
            int From = selItem.sourceType;
            // 0 is sourceNone, the phone gallery.
            if (From == 0) {
                PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selItem.photoId);
                // A gallery entry whose photo is no longer in PhotoStore, for example after a
                // re-query, gets no thumbnail but stays selected.
                if (photo == null)
                    continue;

                url = "file://" + photo.path;
            } else {
                // For SNS entries the photoId is used as the index into that source's photos list.
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(From).photos.elementAt(selItem.photoId.intValue());
                if (photo == null)
                    continue;

                // SNS thumbnails load from their remote thumbnail url; gallery ones from the local
                // file.
                url = photo.thumbnailUrl;
            }

            ImageView imageView = selView.findViewById(R.id.thumbImage);

            try {
                // Only out-of-memory is caught here; other errors are left to imageLoader.
                imageLoader.displayImage(url, imageView, displayOptions, null);
            } catch (OutOfMemoryError e) // if occur bitmap creation err,
            {
                e.printStackTrace();
            }

            selectedPhotoLayout.addView(selView);

            // The spacer keeps a 3 dp gap between thumbnails.
            final View dummy = new View(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    FileDownloader.dpToPx(this, 3.0F), ViewGroup.LayoutParams.MATCH_PARENT);
            dummy.setLayoutParams(params);
            selectedPhotoLayout.addView(dummy);

            View btnDelete = selView
                    .findViewById(R.id.btnSelItemDelete);
            // The delete listener holds selItem, so it removes exactly the entry this thumbnail
            // was built for.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry, rebuilds the strip and refreshes the grid so its selected
                    // overlay clears.
                    SelectedPhotos.remove(SelectedPhotos.selected, selItem);

                    refreshSelectedView();

                    // The adapter is created here if absent, otherwise just told to redraw.
                    if (gridAdapter == null) {
                        gridAdapter = new PhotoGridAdapter();
                        imageGrid.setAdapter(gridAdapter);
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }

                    // Scans the direct ImageView children of each LinearLayout row in the album
                    // list for a Long tag equal to the removed id, clears the first match's image
                    // and stops.
                    for (int ii = 0; ii < galleryContainer.getChildCount();
                         ii++) {
                        View child = galleryContainer.getChildAt(ii);
                        if (child instanceof LinearLayout) {
                            LinearLayout galleryItemLayout = (LinearLayout) child;
                            for (int jj = 0; jj < galleryItemLayout
                                    .getChildCount(); jj++) {
                                View childView = galleryItemLayout
                                        .getChildAt(jj);
                                if (childView instanceof ImageView) {
                                    ImageView image = (ImageView) childView;
                                    Log.e("PhotoSelectImage", (Long) image.getTag() + ", " + selItem.photoId);
                                    // The tag is cast to Long and compared with equals, so it must
                                    // be a Long holding the same id.
                                    if (((Long) image.getTag()).equals(selItem.photoId)) {
                                        image.setImageDrawable(null);
                                        return;
                                    }

                                }
                            }
                        }
                    }


                }
            });

        }

        // The count line is drawn only when the layout has the txtSelInfo view.
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtInfo = findViewById(R.id.txtSelInfo);
            // Builds HTML like "3장 / 12장" with the selected count in yellow and maxCount in white.
            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#ffc73c'>");
            sb.append(SelectedPhotos.selected.size());
            sb.append("</font>장 / <font color='#ffffff'>");
            sb.append(maxCount);
            sb.append("</font>장");
            txtInfo.setText(Html.fromHtml(sb.toString()));

            SelectedPhotos.selected.size();
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");

            final HorizontalScrollView scrollView = findViewById(R.id.selScrollView);
            // Posting waits for layout, so the strip scrolls to its right end and the newest pick
            // is visible.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }

    }

    /**
     * Runs queryMediaStore in the background, then fills the selection strip and starts the album
     * list through handler.
     */
    public class LoadGalleryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds queryMediaStore's result so onPostExecute on the UI thread can report a failure.
         */
        public boolean bSuccess = false;

        @Override
        protected void onPreExecute() {
        }

        /**
         * doInBackground must not touch views; all UI work waits for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Runs the MediaStore query off the UI thread. It fills the shared IxritraColors
            // lists that the UI reads afterwards.
            bSuccess = queryMediaStore();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task skips every UI update.
            if (isCancelled())
                return;

            //초기, 현재 선택된 값 설정
            refreshSelectedView();

            // Album rows are built only after layout, through the handler's width polling.
            handler.sendEmptyMessage(0);

            // Only a missing cursor makes queryMediaStore return false.
            if (!bSuccess) {
                Toast.makeText(
                        CalPhotoSelectMainActivity.this,
                        "내장 메모리 연결을 해제하신후 사용해 주십시오.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Grid adapter over either the open album, through galleryPhotoIndices, or the current SNS
     * list, chosen by currentSource on every call.
     */
    public class PhotoGridAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        // Constructor
        public PhotoGridAdapter() {
            // The inflater comes from the activity's system service, since the adapter is an inner
            // class.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // For the gallery the count is the open album's photo count, which must match
            // galleryPhotoIndices' length for getView's lookups.
            int count = 0;
            if (currentSource == sourceNone)
                count = PhotoStore.countPhotosInAlbum(selectedGalleryId);
            else
                count = SelectedPhotos.sources.elementAt(currentSource).photoCount;

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed; getView reads the lists directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their size; only new ones are inflated and sized.
            View view = convertView;

            if (view == null) {
                // create listitem view
                view = inflater.inflate(R.layout.selphoto_item, null);

                // Cells are square, thumbSize on each side.
                view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            }

            // Builds a fresh source-and-id key for this cell and stores it as the view's tag, so a
            // recycled view's click handler always reads the key of the cell it now shows.
            SelectedPhotos.SelectedPhoto galleryElement = new SelectedPhotos.SelectedPhoto();
            String url = "";

            // The cell's source is read at bind time; switching source later needs
            // notifyDataSetChanged to rebind.
            int From = currentSource;
            galleryElement.sourceType = From;
            if (From == sourceNone) {
                // position indexes galleryPhotoIndices, which in turn gives the index into
                // PhotoStore.photos.
                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(galleryPhotoIndices[position]);
                url = "file://" + photo.path;
                galleryElement.photoId = photo.id;
            } else {
                // For SNS sources position indexes that source's photos list directly.
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(From).photos.elementAt(position);
                url = photo.thumbnailUrl;
                galleryElement.photoId = photo.id;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.thumbImage);

            try {
                imageLoader.displayImage(url, imageView, displayOptions, null);
            } catch (OutOfMemoryError e) // if occur bitmap creation err,
            {
                e.printStackTrace();
            }


            // The disImage overlay marks cells already selected.
            View disView = view.findViewById(R.id.disImage);
            // Membership is decided by SelectedPhotos.contains against the shared selection.
            boolean bIsSelected = SelectedPhotos.contains(SelectedPhotos.selected, galleryElement);
            disView.setVisibility(bIsSelected ? View.VISIBLE : View.GONE);

            // The tag set here is what the click handler reads back.
            view.setTag(galleryElement);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The key comes from the tag, not from the position captured at bind time.
                    SelectedPhotos.SelectedPhoto selItem = (SelectedPhotos.SelectedPhoto) v.getTag();
                    PhotoStore.PhotoEntry p1 = null;
                    ImageSources.Photo p2 = null;

                    // Gallery photos are found by id in PhotoStore, SNS photos through findPhoto
                    // on their source.
                    if (selItem.sourceType == sourceNone) {
                        p1 = PhotoStore.getPhoto(selItem.photoId);
                    } else {
                        p2 = SelectedPhotos.sources.elementAt(selItem.sourceType).findPhoto(selItem.photoId);
                    }

                    // remove.
                    if (SelectedPhotos.contains(SelectedPhotos.selected, selItem)) // if the same item was
                    // found, remove it.
                    {
                        // Tapping a selected photo unselects it at once; no checks apply to
                        // removal.
                        v.findViewById(R.id.disImage)
                                .setVisibility(View.GONE);

                        // Removes the matching entry from the shared selection before the strip is
                        // rebuilt.
                        SelectedPhotos.remove(SelectedPhotos.selected, selItem);

                        refreshSelectedView();

                    } else {
                        // if selected up to now,
                        if (SelectedPhotos.selected.size() == maxCount) {
                            // A full selection refuses new picks with a message naming maxCount.
                            showMessageDialog(maxCount + "장의 사진을 선택해 주십시오.");
                            return;
                        }

                        String extension, url;
                        String filePath;
                        int imgWidth = 0, imgHeight = 0;
                        long fileSize = 0;

                        // For gallery photos, EXIF rotation of 90 or 270 swaps width and height so
                        // the dimensions match the displayed image.
                        if (selItem.sourceType == sourceNone) {
                            imgWidth = p1.width;
                            imgHeight = p1.height;
                            // Reads the rotation of the local file.
                            int orientation = FileDownloader.getRotation(p1.path);
                            // Only landscape-sized photos are swapped when rotated.
                            if (90 == orientation || 270 == orientation) {
                                if (p1.width > p1.height) {
                                    imgWidth = p1.height;
                                    imgHeight = p1.width;
                                }
                            }
                        }

                        if (selItem.sourceType == 0) {

                            extension = p1.extension;
                            fileSize = p1.fileSize;
                            filePath = url = p1.path;


                        } else {

                            // SNS photos use their listed dimensions with no rotation handling.
                            imgWidth = p2.width;
                            imgHeight = p2.height;

                            extension = p2.extension;
                            filePath = StoragePaths.sharePlatformDirs[selItem.sourceType]
                                    + p2.fileName;
                            url = p2.url;
                            // The fixed 30 MiB equals the limit, so SNS photos never hit the SIZE
                            // branch.
                            fileSize = 30 * 1024 * 1024L;
                        }

                        // Shorter side in imgWidth, as in the bulk checks.
                        if (imgWidth > imgHeight) {
                            int temp = imgWidth;
                            imgWidth = imgHeight;
                            imgHeight = temp;
                        }

                        // A single-photo warning dialog; any failing check shows it and returns
                        // without adding the photo.
                        PhotoWarningDialog dlg = new PhotoWarningDialog(CalPhotoSelectMainActivity.this);

                        if (selItem.sourceType == 0)
                            dlg.fromSns = false;
                        else
                            dlg.fromSns = true;

                        // Unlike the bulk paths, resolution is tested first and regardless of
                        // checkResolution, then extension, then pixels over 13000, then size.
                        if (imgWidth < minWidth || imgHeight < minHeight) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(url);
                            dlg.reasons.add("LOW");
                            dlg.singleImage = true;
                            dlg.show();
                            return;

                        } else if (!(extension.toLowerCase().equals("jpg")
                                || extension.toLowerCase().equals("jpeg") || extension
                                .toLowerCase().equals("png"))) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(url);
                            dlg.reasons.add("PNG");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        } else if (imgWidth > 13000 || imgHeight > 13000) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(url);
                            dlg.reasons.add("HIGH");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        } else if (fileSize > 30 * 1024 * 1024) {
                            // The size warning does not pass the resolution limits to the dialog.
                            dlg.paths.add(url);
                            dlg.reasons.add("SIZE");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }

                        // add new one...
                        v.findViewById(R.id.disImage)
                                .setVisibility(View.VISIBLE);

                        // Passed every check: the tapped key itself is appended to the selection.
                        SelectedPhotos.selected.add(selItem);

                        refreshSelectedView();

                        // In ixritra-change mode the first valid pick ends the activity at once
                        // with "SelFile". No Next button is shown, since maxCount is 1.
                        if (maxCount == 1 && SelectedPhotos.selected.size() == maxCount
                                && changeIxritraPhoto) {

                            // Same paired url and path collection as the Next button, run here
                            // over the one-photo selection.
                            ArrayList<String> fileURLs = new ArrayList<>();
                            ArrayList<String> localPaths = new ArrayList<>();

                            for (int ii = 0; ii < SelectedPhotos.selected.size();
                                 ii++) {
                                final SelectedPhotos.SelectedPhoto selItem1 = SelectedPhotos.selected
                                        .get(ii);
                                if (selItem1.sourceType == sourceNone) {
                                    continue;
                                }

                                ImageSources.Photo item = SelectedPhotos.sources
                                        .elementAt(selItem1.sourceType).photos
                                        .elementAt(selItem1.photoId.intValue());

                                // check if it is empty file.
                                File file = new File(
                                        StoragePaths.sharePlatformDirs[selItem1.sourceType]
                                                + item.fileName);

                                // Only an SNS file missing on disk is queued for download.
                                if (!FileUtils.exists(file)) // if it is empty.
                                {
                                    fileURLs.add(item.url);
                                    localPaths
                                            .add(StoragePaths.sharePlatformDirs[selItem1.sourceType]
                                                    + item.fileName);
                                }
                            }

                            // The result element uses the gallery path or the local SNS path, with
                            // rotation read from that path.
                            PhotoItem selFile = new PhotoItem();

                            if (selItem.sourceType == 0) {
                                selFile.id = selItem.photoId;
                                selFile.path = filePath;

                                selFile.orientation = FileDownloader.getRotation(selFile.path);
                                selFile.description = p1.dateText;
                            } else {

                                selFile.id = selItem.photoId;
                                selFile.path = filePath;

                                selFile.orientation = FileDownloader.getRotation(selFile.path);
                                selFile.description = p2.date;
                            }

                            // With a download pending the task sends "SelFile" after it completes;
                            // otherwise the result goes back now.
                            if (fileURLs.size() != 0) {
                                CopySnsFilesTask task = new CopySnsFilesTask();
                                task.urls = fileURLs;
                                task.filePaths = localPaths;
                                task.selFile = selFile;
                                task.execute();


                            } else {
                                // A single PhotoItem is returned under "SelFile", not the
                                // calendar.
                                Intent intent = new Intent();
                                intent.putExtra("SelFile", selFile);

                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        }

                    }

                }
            });

            return view;
        }

    }

    /**
     * Downloads urls.get(i) into filePaths.get(i). The two lists are paired by index and must have
     * the same length. selFile is set only in ixritra-change mode.
     */
    public class CopySnsFilesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only by the change-mode tap; onPostExecute returns it under "SelFile".
         */
        public PhotoItem selFile;
        /**
         * Counts files fully written; onPostExecute compares it with the number of paths to decide
         * success.
         */
        public int copiedCount;
        /**
         * Paired by index with urls; the loop runs over this list's size.
         */
        public ArrayList<String> filePaths = new ArrayList<>();
        public ArrayList<String> urls = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Each file is handled on its own: a failure on one is caught and the loop continues
            // with the next.
            for (int ii = 0; ii < filePaths.size(); ii++) {
                // urls must hold at least as many entries as filePaths.
                String url = urls.get(ii);
                String path = filePaths.get(ii);

                try {
                    URL fileUrl = new URL(url);

                    File file = new File(path);

                    System.currentTimeMillis();
                    // Opens a plain URLConnection and reads the body through a buffered stream.
                    URLConnection ucon = fileUrl.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    // Starts with 50 bytes and doubles when full: a 120 byte body grows to 100 at
                    // byte 51 and to 200 at byte 101.
                    byte[] buffer = new byte[50];
                    int length = 0;

                    // read the whole stream into a growing buffer
                    int current;
                    try {
                    // Reads one byte at a time until the stream ends with -1.
                    while ((current = bis.read()) != -1) {
                        int newLength = length + 1;
                        // Grows only when the next byte would not fit, copying the filled part
                        // into the larger array.
                        if (newLength > buffer.length) {
                            // Doubling keeps copies rare; the max with newLength covers a buffer
                            // that doubling alone would not enlarge enough.
                            byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
                            System.arraycopy(buffer, 0, grown, 0, length);
                            buffer = grown;
                        }
                        buffer[length] = (byte) current;
                        length = newLength;
                    }
                    } finally {
                        // The input is closed even when reading fails.
                        bis.close();
                    }

                    // The file is opened only after the whole body was read, so a failed download
                    // creates or overwrites no file.
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] data = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, data, 0, length);
                    }
                    try {
                    fos.write(data);
                    } finally {
                    fos.close();
                    }
                    // Reached only when reading and writing both succeeded.
                    copiedCount++;

                } catch (IOException e) {
                    // IOException, including a malformed url, is printed and skipped; the file is
                    // then missing from copiedCount.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Any failed file cancels the whole result with a toast and closes the activity
            // through the finish below.
            if (copiedCount != filePaths.size()) {
                Log.e("TEST", "SNS file importing error.");
                Toast.makeText(CalPhotoSelectMainActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            } else {
                // On success the loading overlay is hidden and any pending loadingHandler message
                // is removed.
                if (findViewById(R.id.layoutLoading) != null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                loadingHandler.removeMessages(0);

                // In calendar mode the result is the rebuilt ProjectSettings under "CALENDAR". In
                // ixritra-change mode it is the single PageElement under "SelFile".
                if (!changeIxritraPhoto) {
                    // Calendar mode returns the rebuilt calendarData and finishes here.
                    try {

                        Intent intent = new Intent();
                        intent.putExtra("CALENDAR", calendarData);

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    } catch (OutOfMemoryError e) {
                        // Out-of-memory while packing the result shows a toast and leaves the
                        // activity open.
                        Toast.makeText(CalPhotoSelectMainActivity.this,
                                "메모리가 부족하여 정상동작을 진행할수 없습니다.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                } else {
                    // Change mode returns selFile; the activity is finished just below.
                    Intent intent = new Intent();
                    intent.putExtra("SelFile", selFile);

                    setResult(RESULT_OK, intent);
                }

            }

            // Reached on download failure and in ixritra-change mode. The successful calendar
            // path has already finished and returned above.
            finish();
            overridePendingTransition(0, 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The count is reset before downloading so the success test in onPostExecute starts
            // from 0.
            copiedCount = 0;

            // Shows the loading overlay while files download.
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
    }

}
