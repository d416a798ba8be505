/*
 * Lets the user pick photos for a photo book from the device gallery (PhotoStore) or from one of
 * four SNS sources, and keeps the picks in the static SelectedPhotos.selected list that later
 * screens read. onCreate polls with waitHandler until the gallery counters match, then
 * refreshHandler waits for layout and calls buildGalleryList. That method auto-clicks an album
 * row, which fills selectedPositions and calls buildItems; buildItems turns them into date headers
 * and photo rows in items and ends in refreshPhotoList. Taps check format, size and resolution one
 * photo at a time, while header taps or long-taps run SelectionLoader over a whole date group.
 * Next needs at least 23 photos; it first downloads SNS files missing on disk with
 * KakaoImageImporter and then starts AiroMakeIxritraActivity.
 */
package fenralix.app.airophotobook;

import app.search.SelPhotoAdapter;
import app.net.InstagramApiClient;
import app.upload.ExitConfirmDialog;
import app.upload.ImageRejectDialog;
import app.upload.ImageWarningDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;
import app.upload.SortTypeDialog;
import app.aluminum.util.ModelNameUtil;
import listeners.ScrollCallback;
import listeners.SelPhotoClickListener;
import app.photoframe.model.SelectableItem;
import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerAiroActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoAlbum;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;
import fenralix.app.utils.CircleProgressbar;
import fenralix.app.utils.HorizontalListView;

/**
 * Photo picker for the Airo photo book. It shows device gallery albums and photos from the SNS
 * sources, keeps the chosen photos in SelectedPhotos.selected (at least 23 and at most 100), and
 * then hands over to AiroMakeIxritraActivity.
 */
public class AiroSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * sourceType value for the device gallery; the SNS values below also serve as indexes into
     * SelectedPhotos.sources and StoragePaths.sharePlatformDirs.
     */
    public static final int DEFAULT_SOURCE = 0;
    /**
     * Instance fields, not constants, but never reassigned here; each equals the index of its
     * source's entry in SelectedPhotos.sources.
     */
    public int SOURCE_KAKAO = 1;
    public int SOURCE_GOOGLE = 2;
    public int SOURCE_FACEBOOK = 3;
    public int SOURCE_INSTAGRAM = 4;

    /**
     * Request codes for startActivityForResult; onActivityResult reacts to them only when the
     * result is RESULT_OK.
     */
    public int REQUEST_ZOOM = 10;
    public int REQUEST_KAKAO_LOGIN = 21;
    public int REQUEST_GOOGLE_LOGIN = 22;
    public int REQUEST_FACEBOOK_LOGIN = 23;
    public int REQUEST_INSTAGRAM_LOGIN = 24;

    /**
     * Chooses how a row's data index is read: as a position in PhotoStore.photos for
     * DEFAULT_SOURCE, otherwise as a position in
     * SelectedPhotos.sources.elementAt(sourceType).photos.
     */
    public int sourceType;
    /**
     * Read from the "Product" extra and only forwarded to AiroMakeIxritraActivity.
     */
    public int productType;
    public RecyclerView photoRecycler;
    /**
     * Created lazily by the first refreshPhotoList call over the items list; later calls only
     * notify it.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
    public RelativeLayout imageLayout, subPhoneLayout;
    public LinearLayout loadingLayout, galleryListLayout, snsBottomLayout;
    public PhotoAlbum selectedGallery;
    /**
     * -1 stands for the "all photos" row that buildGalleryList tags with -1; any other value is an
     * album id.
     */
    public int selectedGalleryId;
    public TextView titleText;
    /**
     * Flat grid model: header rows carry selectedIndices (positions in this list of their photo
     * rows), and a photo row's count is used as the position of its header in this list.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Sort mode 0 to 3 as understood by buildItems; kept so an album click reapplies the last
     * chosen sort.
     */
    public int sortType = 0;
    public CircleProgressbar progressCircle;
    /**
     * Positions in the current source's photo vector that the grid shows, sorted by buildItems;
     * also handed to the zoom viewer as its image list.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Compared with the shorter side (minWidth) and the longer side (minHeight) of a photo, since
     * the checks put the shorter side first.
     */
    public int minWidth = 800, minHeight = 800;
    /**
     * When on, SelectionLoader adds low-resolution photos, flagged, without asking; it is switched
     * on by the warning dialog's applyToAll and off when a group run ends.
     */
    public boolean filterMode = false;
    /**
     * Makes the first buildGalleryList open the "all photos" row; later calls reopen the album
     * chosen before.
     */
    public boolean firstLoad = true;
    /**
     * True while the album and SNS chooser panel is shown instead of the grid.
     */
    public boolean snsMenuOpen = false;
    /**
     * The header whose photos SelectionLoader is adding; pendingCount is how many of its rows are
     * still to be examined.
     */
    public SelectableItem<Integer> pendingGroup;
    /**
     * Set by a header long-click so the next long-click on a photo row is swallowed instead of
     * opening the zoom viewer.
     */
    public boolean ignoreNextLongClick = false;
    public int pendingCount = 0;
    /**
     * The first onResume is skipped because onCreate already drives the initial gallery load.
     */
    public boolean firstResume = true;

    /**
     * Upper bound on collected Instagram image URLs; the scroll listener raises it to the shown
     * count plus 100 before loading more.
     */
    public int instaLimit = 96;
    /**
     * True while an InstagramMediaLoader runs, so reaching the bottom again does not start a
     * second one.
     */
    public Boolean instaLoading = false;
    public String instaSession = "";

    /**
     * These six lists run in parallel, one entry per collected Instagram image at the same index;
     * they are never cleared, so each load appends to the previous ones.
     */
    public ArrayList<String> instaMediaIds = new ArrayList<String>();
    public ArrayList<String> instaUrls = new ArrayList<String>();
    public ArrayList<String> imageUrls = new ArrayList<String>();
    public ArrayList<String> imageDates = new ArrayList<String>();
    public ArrayList<Integer> imageHeights = new ArrayList<Integer>();
    public ArrayList<Integer> imageWidths = new ArrayList<Integer>();
    /**
     * Instagram photo list saved in onCreate and put back when the user leaves through the exit
     * dialog.
     */
    public Vector<ImageSources.Photo> savedSelection = new Vector<ImageSources.Photo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airo_select_image);

        // The receiver only moves the progress circle; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gallery_broadcast_sending");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AiroSelectImageActivity.this).registerReceiver(progressReceiver, intentFilter);

        Intent intent = getIntent() ;
        // Product defaults to 3 and is passed unchanged to AiroMakeIxritraActivity.
        productType = intent.getIntExtra("Product", 3);

        // Both minimums are 800, so a photo needs at least 800 pixels on its shorter side.
        minWidth = 800;
        minHeight = 800;

        titleText = (TextView) findViewById(R.id.txtDetailTitle);

        galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        // Glide plays the raw loading animation in the loading overlay.
        ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
        com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(imageViewTarget);

        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);

        ScrollView galleryListView = (ScrollView) findViewById(R.id.GalleryList);

        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);

        GridView frameGrid = (GridView) findViewById(R.id.ImageGrid);

        photoRecycler = (RecyclerView) findViewById(R.id.recyclerView);

        imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);
        progressCircle = (CircleProgressbar)findViewById(R.id.circleProgressbar);

        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        findViewById(R.id.layoutDetailTitle).setOnClickListener(this);

        // The title is set here only if the gallery already holds photos; otherwise the album
        // click sets it later.
        if (PhotoStore.photos.size() > 0) {
            titleText.setText("모든 사진");
        }

        // Creates the adapter over the still empty items list, so the grid exists before any album
        // is chosen.
        refreshPhotoList();
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);

        // The overlay stays until refreshHandler has built the gallery list; polling starts 50 ms
        // later.
        loadingLayout.setVisibility(View.VISIBLE);
        waitHandler.sendEmptyMessageDelayed(0, 50);

        // The Vector copy constructor copies the Photo references, not the Photo objects; any
        // exception, such as the source vector having no Instagram entry, leaves the empty vector
        // from the field.
        try {
            savedSelection = new Vector<ImageSources.Photo>(SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos);
        }catch (Exception e) {}
    }

    // builds the gallery list once the image area has been laid out
    public final Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A width of zero means the image area is not laid out yet, so the same message is
            // posted again after 50 ms.
            if (imageLayout.getWidth() <= 0) {
                refreshHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                // The return value is ignored here, unlike in onResume, so the list is always
                // rebuilt at this point.
                reloadPhotos();

                buildGalleryList();
                // Cancels any pending message 0 on loadingHandler before the overlay is hidden.
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    // waits until every photo of the device gallery has been loaded
    public final Handler waitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Retries every 50 ms until the two counters are equal, then starts refreshHandler at
            // once.
            if (loadedPhotoCount != totalPhotoCount) {
                waitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                refreshHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Static helper that takes the activity explicitly; position must be a header row. A checked
     * header clears all of its photos at once, while an unchecked one hands its rows to a
     * SelectionLoader, which works asynchronously and may stop to ask about low-resolution photos.
     */
    public static void toggleHeaderSelection(AiroSelectImageActivity activity, int position) {
        SelectableItem<Integer> item = activity.photoAdapter.getData().get(position);
        // A header with no rows is left unchanged.
        if(item.selectedIndices.size() == 0) return;

        // The checked flag comes from updateHeaderCheck, so it is true only when every photo of
        // the group is already selected.
        if(item.checked) {
            item.checked = false;
            PhotoEntry curItem = null;
            // 해당 포지션부터 count만큼 순차적으로 탐색해서 모두 선택해제
            for(int i = 1 ; i <= item.selectedIndices.size() ; i ++) {
                // Relies on buildItems placing a header's rows directly after it, so the i-th row
                // sits at position + i.
                SelectableItem<Integer> child = activity.photoAdapter.getData().get(position + i);
                int index = child.data;
                Long photoId;

                // curItem is set only for device photos; for SNS photos it stays null and is never
                // read, because the removal below only touches curItem for DEFAULT_SOURCE.
                if (activity.sourceType == DEFAULT_SOURCE) {
                    curItem = PhotoStore.photos.elementAt(index);
                    photoId = curItem.id;
                } else {
                    ImageSources.Photo curPhoto = SelectedPhotos.sources.elementAt(activity.sourceType).photos
                            .elementAt(index);
                    photoId = curPhoto.id;
                }

                // A selection matches only if both the photo id and the source match, so equal ids
                // from different sources stay apart.
                int ex = -1;
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                            && SelectedPhotos.selected.get(j).sourceType == activity.sourceType) {
                        ex = j;
                        break;
                    }
                }
                // Photos of the group that are not selected are skipped; the selected ones are
                // removed and, for the gallery, unmarked.
                if (ex >= 0) {
                    SelectedPhoto item1 = SelectedPhotos.selected.get(ex);
                    if (item1.sourceType == DEFAULT_SOURCE) {
                        curItem.selected = false;
                    }

                    SelectedPhotos.remove(SelectedPhotos.selected, item1);
                }
            }

            // Redraws the grid with the header now unchecked and the position badges renumbered.
            activity.refreshPhotoList();
        } else {
            // 해당 포지션부터 카운트만큼 데이터를 로드해서 모두 선택
            activity.pendingGroup = item;
            // The loader reads rows from the front of the group as pendingCount counts down.
            activity.pendingCount = item.selectedIndices.size();
            // Built with the activity instance because SelectionLoader is an inner class.
            activity.new SelectionLoader().execute();
        }
    }

    /**
     * Adds a header's photos in chained runs: each run processes rows until it finishes, hits 100
     * photos, or meets a low-resolution photo outside filterMode. In that case it records the
     * photo in its ImageWarningDialog and stops without decrementing pendingCount. onPostExecute
     * then shows the dialog, and its dismiss listener settles that photo and starts a new
     * SelectionLoader for the remaining rows.
     */
    public class SelectionLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Made in onPreExecute of each run; pendingPhoto stays null unless the run stopped to ask
         * about a photo.
         */
        public ImageWarningDialog progressDialog;

        /**
         * Runs off the UI thread and adds the photos of pendingGroup to SelectedPhotos.selected
         * on the UI thread, where the grid reads it.
         * It skips photos that are already selected, have an unsupported format, exceed 13000
         * pixels on a side, or exceed the byte limit. A list holding 100 photos ends the run at
         * once, both before the loop and inside it.
         */
        @Override
        public Void doInBackground(Void... voids) {
            // Pending 카운트만큼 순차적으로 확인하면서 검토, 작업 완료 시 pendingCount = 0 주의.
            if(SelectedPhotos.selected.size() == 100) return null;

            // Trace: with 5 rows and pendingCount 5 the row at selectedIndices[0] is read; with
            // pendingCount 2 it is selectedIndices[3].
            while(pendingCount > 0) {
                // 현재 처리하는 아이템은 pendingCount에 해당하는 순서의 데이터
                int index = pendingGroup.selectedIndices.get(pendingGroup.selectedIndices.size() - pendingCount);

                // 거부 모달창이 떠야 하는 이미지의 경우 pendingCount는 마지막에 감소하도록 한다
                // 이미지 데이터 정보 로드
                SelectableItem<Integer> innerItem = photoAdapter.getData().get(index);
                // The row's data is the position of the photo in the current source's vector.
                int pos = innerItem.data;

                SelectedPhoto selection = new SelectedPhoto();
                selection.sourceType = sourceType;

                PhotoEntry curItem = null;
                ImageSources.Photo picture = null;

                if (sourceType == DEFAULT_SOURCE) {
                    curItem = PhotoStore.photos.elementAt(pos);
                    selection.photoId = curItem.id;
                } else {
                    picture = SelectedPhotos.sources.elementAt(sourceType).photos
                            .elementAt(pos);
                    selection.photoId = picture.id;
                }

                // A negative result means the photo is not in the selection yet.
                int ex = SelectedPhotos.indexOf(SelectedPhotos.selected, selection);

                if (ex < 0) {
                    // not selected yet
                    if (curItem.width == 0 || curItem.height == 0) {
                        // Width and height of a gallery photo are loaded only when still zero, and
                        // the orientation is read along with them.
                        curItem.loadSize();
                        curItem.orientation = ImageUtils.readOrientation(curItem.path);
                    }
                    // Trace: a 4000 x 3000 photo with rotation 90 becomes 3000 x 4000 below; a
                    // 3000 x 4000 one with rotation 90 is left as it is.
                    int fwidth = curItem.width;
                    int fheight = curItem.height;

                    // swap width and height of photos rotated by 90 or 270 degrees
                    int rotationValue = FileDownloader.getRotation(curItem.path);
                    if (90 == rotationValue || 270 == rotationValue) {
                        if (fwidth > fheight) {
                            int size_w = curItem.height;
                            int size_h = curItem.width;
                            fwidth = size_w;
                            fheight = size_h;
                        }
                    }

                    String format;
                    long fsize;
                    String picturePath;

                    // Gallery photos supply extension, path and byte size from the entry; SNS
                    // photos take size and extension from the source list.
                    if (selection.sourceType == DEFAULT_SOURCE) {
                        if(curItem.width == 0 || curItem.height == 0) {
                            // 폭과 높이가 불리지 않은 상태라면, 이미지의 폭과 높이를 로드
                            curItem.loadSize();
                            curItem.orientation = ImageUtils.readOrientation(curItem.path);
                        }

                        format = curItem.extension;
                        picturePath = curItem.path;
                        fsize = curItem.fileSize;
                    } else {
                        fwidth = picture.width;
                        fheight = picture.height;
                        format = picture.extension;
                        picturePath = picture.url;
                        // 31457280 is 30 x 1024 x 1024, the same limit the byte check uses, so an
                        // SNS photo always passes the byte check.
                        fsize = 31457280L;
                    }

                    // A negative dimension turns the format into "UNKNOWN", which fails the format
                    // test, so the photo is skipped.
                    if (fwidth < 0 || fheight < 0) {
                        format = "UNKNOWN";
                    }

                    // size_w ends up as the shorter side and size_h as the longer: 4000 x 3000
                    // gives size_w 3000 and size_h 4000, while 800 x 1200 stays as it is.
                    int size_w, size_h;
                    size_w = fwidth;
                    size_h = fheight;

                    if (fwidth > fheight) {// Landscape
                        size_w = fheight;
                        size_h = fwidth;
                    }

                    // In filterMode low-resolution photos are added with lowResolution set and no
                    // question is asked.
                    if (filterMode) {
                        if (format.toLowerCase().equals("jpg")
                                || format.toLowerCase().equals("jpeg")
                                || format.toLowerCase().equals("png")
                                || format.toLowerCase().equals("heic")
                                || format.toLowerCase().equals("heif")
                                ) {

                            // A photo is accepted only if neither side exceeds 13000 pixels and
                            // the file is at most 30 MiB.
                            if (size_w <= 13000
                                    && size_h <= 13000
                                    && fsize <= 31457280L) {
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    curItem.selected = true;
                                }

                                if (size_w < minWidth || size_h < minHeight) {
                                    selection.lowResolution = true;
                                }
                                // The add is posted to the main thread, while pendingCount is
                                // changed here on the worker thread.
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(selection);
                                });

                                pendingCount--;
                                if(SelectedPhotos.selected.size() == 100) return null;
                            } else {
                                // Unlike a single tap, a group run skips oversized or unsupported
                                // photos silently without any dialog.
                                pendingCount --;
                            }
                        } else {
                            pendingCount --;
                        }
                    } else {
                        // 데이터를 어플리케이션이 요구하는 포맷인 경우만 선택이 가능한 형태로 처리
                        if (format.toLowerCase().equals("jpg")
                                || format.toLowerCase().equals("jpeg")
                                || format.toLowerCase().equals("png")
                                || format.toLowerCase().equals("heic")
                                || format.toLowerCase().equals("heif")
                                ) {

                            if (size_w <= 13000
                                    && size_h <= 13000
                                    && fsize <= 31457280L) {
                                // a low resolution photo stops the loading and asks the user first
                                if(size_w < minWidth || size_h < minHeight) {
                                    // The dialog gets the photo, its normalized size and the
                                    // reason "LOW"; onPostExecute shows it because pendingPhoto is
                                    // now set.
                                    progressDialog.pendingPhoto = curItem;
                                    progressDialog.imageWidth = size_w;
                                    progressDialog.imageHeight = size_h;
                                    progressDialog.paths.add(picturePath);
                                    progressDialog.reasons.add("LOW");
                                    // Returning with pendingCount unchanged leaves this row for
                                    // the dialog's dismiss listener to settle.
                                    return null;
                                }
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    curItem.selected = true;
                                }

                                if (size_w < minWidth || size_h < minHeight) {
                                    selection.lowResolution = true;
                                }
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(selection);
                                });

                                pendingCount--;

                                if(SelectedPhotos.selected.size() == 100) return null;
                            } else {
                            pendingCount --;
                            }
                        } else {
                        pendingCount --;
                        }
                    }
                } else {
                    // A photo already in the selection is skipped, not toggled off.
                    pendingCount --;
                }
            }
            return null;
        }
        /**
         * Runs on the UI thread before each run: shows the loading overlay and prepares a fresh
         * warning dialog with the current minimums.
         */
        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            progressDialog = new ImageWarningDialog(AiroSelectImageActivity.this);
            progressDialog.fromSns = false;
            progressDialog.minWidth = minWidth;
            progressDialog.minHeight = minHeight;
            progressDialog.pendingPhoto = null;

            // The dismiss listener runs on the UI thread, so it adds to the selection directly;
            // confirming also sets filterMode from applyToAll for the rest of this group.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ImageWarningDialog item = (ImageWarningDialog) dialogInterface;

                    // On decline the photo is simply left out; pendingCount is still decremented
                    // below, so the run moves on to the next row.
                    if (item.confirmed) {
                        PhotoEntry curItem = item.pendingPhoto;
                        curItem.selected = true;

                        SelectedPhoto selection = new SelectedPhoto();
                        selection.sourceType = sourceType;
                        selection.photoId = curItem.id;

                        selection.lowResolution = true;
                        SelectedPhotos.selected.add(selection);
                        // applyToAll makes the later low-resolution photos of this group be added
                        // without asking again.
                        if(item.applyToAll) {
                            filterMode = true;
                        } else {
                            filterMode = false;
                        }
                    }
                    // A new task object is needed because an AsyncTask instance can be executed
                    // only once.
                    pendingCount --;
                    SelectionLoader loader = new SelectionLoader();
                    loader.execute();
                }
            });
        }

        /**
         * Runs on the UI thread after each run and either shows the pending question or, once the
         * group is done, refreshes the header and grid.
         */
        @Override
        public void onPostExecute(Void s) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // The dialog is shown only when the run stopped at a low-resolution photo.
            if(progressDialog.pendingPhoto != null) progressDialog.show();

            // While a question is open pendingCount is above zero, so the header and grid are
            // refreshed only after the last run, or once 100 photos are reached.
            if(pendingCount == 0 || SelectedPhotos.selected.size() == 100) {
                filterMode = false;
                // The first row's count holds the position of its header in items, which is what
                // updateHeaderCheck expects.
                updateHeaderCheck(items.get(pendingGroup.selectedIndices.get(0)).count);
                refreshPhotoList();
            }
        }
    }

    /**
     * Sets a header's checked flag: the loop stops at the first row whose photo is not in the
     * selection for the current source, and the header is checked only if the loop got through
     * every row. A header with no rows ends up checked, since the loop ends at once with i equal
     * to zero.
     */
    public final void updateHeaderCheck(int headerIndex) {
        SelectableItem<Integer> item = items.get(headerIndex);
        int i;
        // Each row costs a linear scan of the selection, so a header costs rows times selected
        // comparisons.
        for(i = 0 ; i < item.selectedIndices.size() ; i ++) {
            int index = items.get(item.selectedIndices.get(i)).data;
            Long photoId;

            int searchType = sourceType;
            if (sourceType == DEFAULT_SOURCE) {
                PhotoEntry curItem = PhotoStore.photos
                        .elementAt(index);
                photoId = curItem.id;
            } else {
                ImageSources.Photo curPhoto = SelectedPhotos.sources.elementAt(sourceType).photos
                        .elementAt(index);
                photoId = curPhoto.id;
            }
            int ex = -1;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                        && SelectedPhotos.selected.get(j).sourceType == searchType) {
                    ex = j;
                    break;
                }
            }
            // One unselected photo is enough to leave the header unchecked.
            if(ex < 0) {
                break;
            }
        }
        item.checked = (i == item.selectedIndices.size());
    }

    public ProgressReceiver progressReceiver = new ProgressReceiver();
    /**
     * Turns the "count" extra of the gallery loading broadcast into a percentage on the progress
     * circle.
     */
    public class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 로딩 상태에 따라 퍼센트 표시
            int total = totalPhotoCount;
            int count = intent.getIntExtra("count", 0);
            // Integer percentage: a count of 37 out of 120 gives 3700 / 120 = 30.
            int percent = count * 100/total;
            // The circle only moves forward and only on even values, so 30 is shown after 28,
            // while 31 is skipped.
            if(percent > progressCircle.getPercent() && percent%2 == 0) {
                progressCircle.setPercent(percent);
            }
        }
    }

    /**
     * The adapter, its listeners and the grid layout are created on the first call only; later
     * calls just notify the adapter. Everything from the selection counter onward runs on every
     * call; the scroll listener at the end is added by the first call only.
     */
    public final void refreshPhotoList() {
        // Remembered before the adapter is created so the scroll listener at the end is added only
        // once.
        boolean first = photoAdapter == null;
        if(photoAdapter == null) {
            photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                @Override
                public void addItemTypes() {
                    // Two view types: pinned date headers and photo cells.
                    addItemType(BaseHeaderAdapter.TYPE_HEADER, R.layout.item_pinned_header_new);
                    addItemType(BaseHeaderAdapter.TYPE_DATA, R.layout.item_ai_data);
                }

                @Override
                public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
                    switch (helper.getItemViewType()) {
                        case BaseHeaderAdapter.TYPE_HEADER:
                            // The header's round check icon mirrors its checked flag.
                            int drawable = (item.checked) ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1;
                            helper.setImageResource(R.id.imgAll, drawable);
                            helper.setText(R.id.txt_header, item.label);
                            break;
                        case BaseHeaderAdapter.TYPE_DATA:
                            // The row's data is read against the sourceType at bind time, so rows
                            // must be rebuilt whenever the source changes.
                            int index = item.data;
                            String photoPath = "";
                            Long photoId;
                            if (sourceType == DEFAULT_SOURCE) {
                                PhotoEntry curItem = PhotoStore.photos
                                        .elementAt(index);
                                photoPath = "file://" + curItem.path;
                                photoId = curItem.id;
                            } else {
                                ImageSources.Photo curPhoto = SelectedPhotos.sources.elementAt(sourceType).photos
                                        .elementAt(index);
                                photoPath = curPhoto.thumbnailUrl;
                                photoId = curPhoto.id;
                            }

                            // The cell is marked when its photo id and the current source are
                            // found in the selection.
                            int ex = -1;
                            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                                if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                        && SelectedPhotos.selected.get(j).sourceType == sourceType) {
                                    ex = j;
                                    break;
                                }
                            }

                            if (ex >= 0) {
                                // show the selection order of the photo
                                helper.setVisible(R.id.tv_pos, true);
                                // The badge shows the one-based place in the selection: the third
                                // photo picked shows 3.
                                StringBuilder nStringBuilder = new StringBuilder();
                                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                                    if(SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                            && SelectedPhotos.selected.get(j).sourceType == sourceType) {
                                        ex = j;
                                        break;
                                    }
                                }
                                helper.setText(R.id.tv_pos, nStringBuilder.append(ex+1).append("").toString());

                                helper.setVisible(R.id.iv_fill, true);
                            } else {
                                helper.setVisible(R.id.tv_pos, false);
                                helper.setVisible(R.id.iv_fill, false);
                            }
                            // Thumbnails load through imageLoader with the shared displayOptions.
                            imageLoader.displayImage(photoPath, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
                            break;
                    }
                }
            };

            // Three columns, scrolling vertically.
            photoRecycler.setLayoutManager(new GridLayoutManager(this, 3,
                    GridLayoutManager.VERTICAL, false));

            // Header taps toggle a whole date group; photo taps toggle one photo; long taps on
            // photos open the zoom viewer.
            photoRecycler.addOnItemTouchListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    switch (photoAdapter.getItemViewType(position)) {
                        case BaseHeaderAdapter.TYPE_HEADER:
                            toggleHeaderSelection(AiroSelectImageActivity.this, position);
                            break;
                        case BaseHeaderAdapter.TYPE_DATA:
                            // The tapped row's data is the photo's position in the current
                            // source's vector.
                            SelectableItem<Integer> item = photoAdapter.getData().get(position);
                            int index = item.data;

                            final SelectedPhoto selection = new SelectedPhoto();
                            selection.sourceType = sourceType;

                            PhotoEntry curItem = null;
                            ImageSources.Photo picture = null;

                            // curItem stays null for SNS photos; their size and format are then
                            // taken from picture further down.
                            if (sourceType == DEFAULT_SOURCE) {
                                curItem = PhotoStore.photos
                                        .elementAt(index);
                                selection.photoId = curItem.id;
                            } else {
                                picture = SelectedPhotos.sources.elementAt(sourceType).photos
                                        .elementAt(index);
                                selection.photoId = picture.id;
                            }

                            // Adding runs the checks first; a photo that is already selected is
                            // removed at once.
                            if (!SelectedPhotos.contains(SelectedPhotos.selected, selection)) {
                                // not selected yet
                                if (SelectedPhotos.selected.size() == 100) {
                                    // At 100 photos no photo can be added until one is removed.
                                    showMessageDialog("100장의 사진을 선택해 주십시오.");
                                    return;
                                }

                                // Zero stays the size for SNS photos until the picture values are
                                // read below.
                                int width = 0;
                                int height = 0;
                                if (curItem != null) {
                                    if (curItem.width == 0 || curItem.height == 0) {
                                        curItem.loadSize();
                                        curItem.orientation = ImageUtils.readOrientation(curItem.path);
                                    }
                                    width = curItem.width;
                                    height = curItem.height;

                                    // swap width and height of photos rotated by 90 or 270 degrees
                                    int rotationValue = FileDownloader.getRotation(curItem.path);
                                    // Only a stored landscape size is swapped, so a rotated photo
                                    // is measured the way it is shown.
                                    if (90 == rotationValue || 270 == rotationValue) {
                                        if(curItem.width > curItem.height) {
                                            int size_w = curItem.height;
                                            int size_h = curItem.width;
                                            width = size_w;
                                            height = size_h;
                                        }
                                    }
                                }

                                String format;
                                long fsize;
                                String picturePath;

                                // Gallery photos get their size loaded if still missing, then
                                // supply extension, path and byte size.
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    if (curItem.width == 0 || curItem.height == 0) {
                                        // 폭과 높이가 불리지 않은 상태라면, 이미지의 폭과 높이를 로드
                                        curItem.loadSize();
                                        curItem.orientation = ImageUtils.readOrientation(curItem.path);
                                    }

                                    format = curItem.extension;
                                    picturePath = curItem.path;
                                    fsize = curItem.fileSize;
                                } else {
                                    // SNS photos use the size and extension from the source list
                                    // and the byte limit itself as their size, so the byte check
                                    // always passes.
                                    width = picture.width;
                                    height = picture.height;
                                    format = picture.extension;
                                    String platformDir = StoragePaths.sharePlatformDirs[selection.sourceType];
                                    picturePath = picture.url;
                                    fsize = 31457280L;
                                }

                                // A negative dimension forces "UNKNOWN", which fails the format
                                // test below and shows the "PNG" reason.
                                if (width < 0 || height < 0) {
                                    format = "UNKNOWN";
                                }

                                // Shorter side first, as in SelectionLoader, so minWidth applies
                                // to the shorter side.
                                int size_w, size_h;
                                size_w = width;
                                size_h = height;

                                if (width > height) {// Landscape
                                    size_w = height;
                                    size_h = width;
                                }

                                // One dialog is prepared for every check; it is shown only when a
                                // check fails, and only the first failing reason is given.
                                ImageRejectDialog dialog = new ImageRejectDialog(AiroSelectImageActivity.this);
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    dialog.fromSns = false;
                                } else {
                                    dialog.fromSns = true;
                                }
                                dialog.minWidth = minWidth;
                                dialog.minHeight = minHeight;
                                dialog.imageWidth = size_w;
                                dialog.imageHeight = size_h;

                                // Captured as final so the dismiss listener can mark the gallery
                                // entry.
                                final PhotoEntry clickedEntry = curItem;
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        ImageRejectDialog rejectDialog = (ImageRejectDialog) di;
                                        // Confirming adds the photo flagged as low resolution and
                                        // refreshes the header and grid; declining changes
                                        // nothing.
                                        if (rejectDialog.confirmed) {
                                            if (selection.sourceType == DEFAULT_SOURCE) {
                                                clickedEntry.selected = true;
                                            }

                                            selection.lowResolution = true;
                                            SelectedPhotos.selected.add(selection);

                                            // The tapped row's count gives the position of its
                                            // header in items.
                                            updateHeaderCheck(items.get(position).count);
                                            refreshPhotoList();
                                        }
                                    }
                                });

                                // Order of checks: format, then a side over 13000 pixels, then
                                // bytes over 30 MiB, then low resolution. A 9000 x 14000 PNG
                                // passes the format test and stops at "HIGH".
                                if (!(format.toLowerCase().equals("jpg")
                                        || format.toLowerCase().equals("jpeg")
                                        || format.toLowerCase().equals("png")
                                        || format.toLowerCase().equals("heic")
                                        || format.toLowerCase().equals("heif"))) {
                                    dialog.paths.add(picturePath);
                                    dialog.reasons.add("PNG");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (size_w > 13000 || size_h > 13000) {
                                    dialog.paths.add(picturePath);
                                    dialog.reasons.add("HIGH");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (fsize > 31457280L) {
                                    dialog.paths.add(picturePath);
                                    dialog.reasons.add("SIZE");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                // Trace: 700 x 1200 gives size_w 700, which is below 800, so the
                                // dialog shows "LOW".
                                if (size_w < minWidth || size_h < minHeight) {
                                    dialog.paths.add(picturePath);
                                    dialog.reasons.add("LOW");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }

                                // All checks passed: the photo is added at once without a dialog.
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    curItem.selected = true;
                                }

                                SelectedPhotos.selected.add(selection);
                            } else {
                                // already selected
                                if (selection.sourceType == DEFAULT_SOURCE) {
                                    curItem.selected = false;
                                }

                                // Removal renumbers the badges of the photos picked after this one
                                // on the next refresh.
                                SelectedPhotos.remove(SelectedPhotos.selected, selection);
                            }

                            // The header check state is recomputed after every single change.
                            updateHeaderCheck(items.get(position).count);
                            refreshPhotoList();
                            break;
                    }
                }

                // A long tap on a photo row opens the zoom viewer, unless it follows a header
                // long-click.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    if(photoAdapter.getItemViewType(position) == BaseHeaderAdapter.TYPE_DATA) {
                        // The flag is consumed by this one long-click.
                        if(ignoreNextLongClick) {
                            ignoreNextLongClick = false;
                            return;
                        }
                        SelectableItem<Integer> item = photoAdapter.getData().get(position);
                        int index = item.data;

                        // The viewer receives the entry with its size and orientation loaded.
                        if (sourceType == DEFAULT_SOURCE) {
                            PhotoEntry curEntry = PhotoStore.photos.elementAt(index);
                            long id = curEntry.id;
                            if(curEntry.width == 0 || curEntry.height == 0) {
                                // 폭과 높이가 불리지 않은 상태라면, 이미지의 폭과 높이를 로드
                                curEntry.loadSize();
                                curEntry.orientation = ImageUtils.readOrientation(curEntry.path);
                            }
                        }

                        // Passes the source, the visible positions, the limit of 100, the photo's
                        // position in the source vector (not the grid position) and the minimums;
                        // a RESULT_OK reply refreshes the grid.
                        Intent intent = new Intent(AiroSelectImageActivity.this, ImageZoomViewerAiroActivity.class);
                        intent.putExtra("FromSNS", sourceType);
                        intent.putExtra("ImageList", selectedPositions);
                        intent.putExtra("IMG_COUNT", 100);
                        intent.putExtra("Sel", index);
                        intent.putExtra("MIN_WIDTH", minWidth);
                        intent.putExtra("MIN_HEIGHT", minHeight);
                        startActivityForResult(intent, REQUEST_ZOOM);
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            });

            // The decoration reports header gestures; a long-press toggles the group, and the flag
            // stops the photo long-click handler from also opening the viewer.
            dd.ItemActionListener actionListener = new dd.ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int id, int position) {
                }

                @Override
                public void onHeaderLongClick(View view, int id, int position) {
                    ignoreNextLongClick = true;
                    toggleHeaderSelection(AiroSelectImageActivity.this, position);
                }
            };

            // The divider drawable is set but switched off; the builder is used here to attach the
            // header listener.
            decoration.DividerDecoration.Builder decorationBuilder = new decoration.DividerDecoration.Builder(1);
            decorationBuilder.dividerId = R.drawable.divider;
            decorationBuilder.enableDivider = false;
            decorationBuilder.headerClickListener = actionListener;
            photoRecycler.addItemDecoration(decorationBuilder.build());

            // Attached last, after layout manager, listeners and decoration are in place.
            photoRecycler.setAdapter(photoAdapter);
        } else {
            // Later calls only redraw; the caller must already have changed items or the
            // selection.
            photoAdapter.notifyDataSetChanged();
        }

        // Strip of the selected photos at the bottom of the screen.
        HorizontalListView selPhotosView = (HorizontalListView) findViewById(R.id.selPhotoListView);

        // The counter always uses the gallery's total, even while an SNS source is shown.
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
            txtSelInfo.setText(Html
                    .fromHtml("<font color='#ffc73c'>"
                            + SelectedPhotos.selected.size()
                            + "</font>장 / <font color='#ffffff'>"
                            + PhotoStore.photos.size()
                            + "</font>장"));

            // The strip adapter is created once and only notified after that.
            if (selectedPhotoAdapter == null) {
                SelPhotoClickListener listener = new SelPhotoClickListener(
                        this);
                selPhotosView.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(
                        this, listener, displayOptions, imageLoader));
            }

            selectedPhotoAdapter.notifyDataSetChanged();

            // A new ScrollCallback is built for the strip on every refresh and triggered 300 ms
            // later.
            ScrollCallback scrollCallback = new ScrollCallback(this,
                    selPhotosView);
            Handler scrollHandler = new Handler(scrollCallback);
            scrollHandler.sendEmptyMessageDelayed(0, 300);

            // Whichever branch runs, it replaces the colored counter with a plain message.
            if (SelectedPhotos.selected.size() == 0) {
                txtSelInfo.setText(String.format("커버에 넣을 사진을 선택해주세요."));
            } else {
                // Trace: with 20 photos selected the message asks for 23 - 20 = 3 more; from 23 on
                // it shows the count with the maximum of 100.
                if (SelectedPhotos.selected.size() < 23) {
                    txtSelInfo.setText(String.format("아이로에게 %d장의 사진을 더 선택해주세요.",
                            23 - SelectedPhotos.selected.size()));
                } else {
                    txtSelInfo.setText(String.format("%d장의 사진을 선택하셨습니다.(최대 100장)",
                            SelectedPhotos.selected.size()));
                }
            }
        }

        // Added only with the first adapter, so there is never more than one scroll listener.
        if (first)
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down.
                if (!recyclerView.canScrollVertically(1)) {// 1 for down
                    // 맨아래에 도달.
                    if(sourceType == SOURCE_INSTAGRAM && selectedPositions.size() > 23) {
                        // The Instagram session token is read fresh from preferences before every
                        // load.
                        SharedPreferences userInfo = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instaSession = userInfo.getString("account_instagram_session", "");
                        // Trace: with 120 photos shown the limit becomes 220, so the loader keeps
                        // paging until about 100 more images are collected.
                        instaLimit = selectedPositions.size() + 100;
                        // While a load is running, further scrolls to the bottom are ignored.
                        if(!instaLoading) {
                            InstagramMediaLoader loader = new InstagramMediaLoader();
                            loader.execute();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        // Cancelled or failed results leave the screen as it was.
        if(resultCode == RESULT_OK) {
            // The zoom viewer may have changed the selection, so the grid is redrawn.
            if (requestCode == REQUEST_ZOOM) {
                refreshPhotoList();
            } else if (requestCode == REQUEST_KAKAO_LOGIN) {
                // The login branches do the same as the SNS buttons in onClick when the source
                // already has photos: switch the source, hide the sort button and panels, and list
                // every photo of the source.
                sourceType = SOURCE_KAKAO;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                imgSel.setImageResource(R.drawable.yello_triangle_down);
                snsBottomLayout.setVisibility(View.GONE);

                // SNS photos are shown in their stored order; buildItems does not sort them.
                selectedPositions.clear();

                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    selectedPositions.add(i);
                }

                // Mode 0 is passed, but buildItems ignores the mode for SNS sources.
                buildItems(0);
            } else if (requestCode == REQUEST_GOOGLE_LOGIN) {
                sourceType = SOURCE_GOOGLE;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                imgSel.setImageResource(R.drawable.yello_triangle_down);
                snsBottomLayout.setVisibility(View.GONE);

                selectedPositions.clear();

                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    selectedPositions.add(i);
                }

                buildItems(0);
            } else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
                sourceType = SOURCE_FACEBOOK;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                imgSel.setImageResource(R.drawable.yello_triangle_down);
                snsBottomLayout.setVisibility(View.GONE);

                selectedPositions.clear();

                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    selectedPositions.add(i);
                }

                buildItems(0);
            } else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
                sourceType = SOURCE_INSTAGRAM;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                imgSel.setImageResource(R.drawable.yello_triangle_down);
                snsBottomLayout.setVisibility(View.GONE);

                selectedPositions.clear();

                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    selectedPositions.add(i);
                }

                buildItems(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving asks first; the dialog's confirmed flag is read on dismiss.
        String info = "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?";
        ExitConfirmDialog dialog = new ExitConfirmDialog(this,
                info);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ExitConfirmDialog e = (ExitConfirmDialog) dialog;
                if (e.confirmed) {
                    // finish() only schedules closing, so the cleanup below still runs.
                    finish();
                    overridePendingTransition(0, 0);

                    // The selection is emptied for every source, not just the one shown.
                    SelectedPhotos.selected.clear();
                    try {
                        // restore the instagram photos kept when the screen was opened
                        SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos = savedSelection;
                        SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photoCount = savedSelection.size();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches all clicks of this screen; buttons of the SNS panel, the title, sort, back
        // and next share this handler.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btnSNSPhone:
            case R.id.layoutDetailTitle:
                // An open panel is closed by reshowing the current source: the gallery list is
                // rebuilt for the device, and an SNS source replays its own button click.
                if(snsMenuOpen) {
                    snsMenuOpen = false;
                    // buildGalleryList reopens the chosen album through its row click.
                    if (sourceType == DEFAULT_SOURCE) {
                        buildGalleryList();
                    } else if (sourceType == SOURCE_KAKAO) {
                        onClick(findViewById(R.id.btnSNSKakao));
                    } else if (sourceType == SOURCE_GOOGLE) {
                        onClick(findViewById(R.id.btnSNSGoogle));
                    } else if (sourceType == SOURCE_FACEBOOK) {
                        onClick(findViewById(R.id.btnSNSFacebook));
                    } else if (sourceType == SOURCE_INSTAGRAM) {
                        onClick(findViewById(R.id.btnSNSInstagram));
                    }
                } else {
                    ((TextView) findViewById(R.id.txtDetailTitle)).setText("모든 사진");
                    // Opening the panel hides the grid and flips the arrow up.
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_up);

                    imageLayout.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.VISIBLE);
                    snsMenuOpen = true;
                }
                break;
            case R.id.btnSNSKakao:
                snsMenuOpen = false;
                // A source with no photos yet starts its login screen, and onActivityResult shows
                // the photos after a RESULT_OK; otherwise they are shown at once.
                int phoneKakao = SelectedPhotos.sources.elementAt(SOURCE_KAKAO).photoCount;
                if (phoneKakao == 0) {
                    Intent intent = new Intent(AiroSelectImageActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, REQUEST_KAKAO_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = SOURCE_KAKAO;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    // Every photo of the source is listed, positions 0 to size - 1.
                    selectedPositions.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        selectedPositions.add(i);
                    }

                    buildItems(0);
                }
                break;
            case R.id.btnSNSGoogle:
                snsMenuOpen = false;
                int phoneGoogle = SelectedPhotos.sources.elementAt(SOURCE_GOOGLE).photoCount;
                if (phoneGoogle == 0) {
                    Intent intent = new Intent(AiroSelectImageActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = SOURCE_GOOGLE;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedPositions.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        selectedPositions.add(i);
                    }

                    buildItems(0);
                }
                break;
            case R.id.btnSNSFacebook:
                snsMenuOpen = false;
                int phoneFacebook = SelectedPhotos.sources.elementAt(SOURCE_FACEBOOK).photoCount;
                if (phoneFacebook == 0) {
                    Intent intent = new Intent(AiroSelectImageActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = SOURCE_FACEBOOK;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedPositions.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        selectedPositions.add(i);
                    }

                    buildItems(0);
                }
                break;
            case R.id.btnSNSInstagram:
                snsMenuOpen = false;
                int phoneInstagram = SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photoCount;
                if (phoneInstagram == 0) {
                    Intent intent = new Intent(AiroSelectImageActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = SOURCE_INSTAGRAM;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedPositions.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        selectedPositions.add(i);
                    }

                    buildItems(0);
                }
                break;
            case R.id.txtSortType:
                // The chosen sort is read when the dialog closes; -1 means nothing was chosen.
                SortTypeDialog dialog = new SortTypeDialog(this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SortTypeDialog e = (SortTypeDialog) dialog;

                        int selected = e.selectedType;
                        if (selected != -1) {
                            sortType = selected;
                            // Only the gallery view sorts; for an SNS source the mode is stored
                            // but has no effect.
                            buildItems(selected);
                        }
                    }
                });

                dialog.show();
                break;

            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.btnNext:
                // Fewer than 23 photos blocks going on and shows a message.
                if (SelectedPhotos.selected.size() < 23) {
                    MessageDialog dlg_Message = new MessageDialog(AiroSelectImageActivity.this,
                            String.format("23장의 사진을 선택해 주십시오."));
                    dlg_Message.show();
                    return;
                }

                // Parallel lists: the URL at each index is saved to the path at the same index.
                ArrayList<String> fileUrls = new ArrayList<String>();
                ArrayList<String> filepaths = new ArrayList<String>();

                // SNS photos that are not stored locally yet have to be downloaded first
                for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                    SelectedPhoto item = SelectedPhotos.selected.get(i);

                    // Gallery photos are already files on the device, so only SNS photos are
                    // checked.
                    if (item.sourceType != DEFAULT_SOURCE) {
                        // photoId is used as the position in the source's photo vector; Instagram
                        // photos get an id equal to their position when InstagramMediaLoader
                        // builds them.
                        ImageSources.Photo photo = SelectedPhotos.sources
                                .elementAt(item.sourceType).photos
                                .elementAt(item.photoId.intValue());

                        // Local name: the source's directory followed by the photo's fileName.
                        File imagePath = new File(
                                StoragePaths.sharePlatformDirs[item.sourceType]
                                        + photo.fileName);
                        // Files already on disk are not downloaded again, so a retry fetches only
                        // the ones still missing.
                        if (!FileUtils.exists(imagePath)) {
                            fileUrls.add(photo.url);
                            filepaths.add(StoragePaths.sharePlatformDirs[item.sourceType] + photo.fileName);
                        }

                    }
                }

                // With downloads pending, KakaoImageImporter starts the next screen only after all
                // of them succeed; otherwise it starts at once.
                if (fileUrls.size() > 0) {
                    KakaoImageImporter importer = new KakaoImageImporter();
                    importer.fileUrls = fileUrls;
                    importer.filePaths = filepaths;
                    importer.execute();
                } else {
                    Intent intent = new Intent(this, AiroMakeIxritraActivity.class);
                    intent.putExtra("Product", productType);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
        }
    }

    /**
     * Collects Instagram images in two steps: /me for the account's media_count, then /me/media
     * pages of 100 with next-page links, gathering image URLs up to instaLimit. Single images and
     * the image children of carousel albums are collected; other media types are passed over. The
     * UI-thread part then rebuilds the Instagram source from everything collected so far and
     * rebuilds the grid.
     */
    public class InstagramMediaLoader extends AsyncTask<URL, Integer, Long> {
        public boolean succeeded = true;
        public ProgressDialog progressDialog = null;

        @Override
        public Long doInBackground(URL... url) {
            try {
                String strJson = "";
                int mediaCount=0;

                ArrayList<app.net.RequestParam> params = new ArrayList<app.net.RequestParam>();

                // The client is built with the session token read by the scroll listener.
                InstagramApiClient client = new InstagramApiClient(instaSession);
                params.add(new app.net.ApiParam("fields", "account_type,id,media_count,username"));
                strJson = client.request("GET", "/me", params);

                //first, get user information
                if(!strJson.equals("")) {
                    JSONObject response = (JSONObject) new JSONTokener(strJson).nextValue();
                    if(response.has("id")) {
                        response.getString("id");
                    }
                    // mediaCount stays 0 if this request fails or lacks the field; the paging loop
                    // then stops after its first pass.
                    if(response.has("media_count")) {
                        mediaCount = response.getInt("media_count");
                    }
                }

                params.clear();
                // Asks for images, carousel children and timestamps in pages of up to 100 entries.
                params.add(new app.net.ApiParam("limit", String.valueOf(100)));
                params.add(new app.net.ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                client = new InstagramApiClient(instaSession);
                strJson = client.request("GET", "/me/media", params);
                // Line breaks are removed before parsing.
                strJson = strJson.replace("\n", "").replace("\r", "");

                String nextURL="";
                //second, get the media pages
                Boolean hasPaging = false;
                // Each pass parses the current page and, if it has a next link, fetches that page
                // before reading the current one. The loop stops at instaLimit, at mediaCount, or
                // when there is no next page.
                do {
                    if(!strJson.equals("")) {
                        strJson = strJson.replace("\n", "").replace("\r", "");
                        JSONObject items, response, paging;
                        JSONArray arrayList = null;

                        response = null;
                        items = null;
                        paging = null;
                        // Text that cannot be parsed leaves response null, so the pass reads no
                        // items and finds no next page, which ends the loop.
                        try {
                            response = (JSONObject) new JSONTokener(strJson)
                                    .nextValue();
                        } catch (Exception ex) {

                        }
                        if (response != null)
                            paging = response.optJSONObject("paging");

                        if (paging != null && paging.has("next")) {
                            hasPaging = true;
                            nextURL = paging.getString("next");
                            // The next page replaces strJson now; the current page's items are
                            // still read from response below.
                            strJson = FileDownloader.fetchString(AiroSelectImageActivity.this, nextURL);
                        } else {
                            hasPaging = false;
                        }

                        int total = 0;

                        // A response without a "data" array makes getJSONArray throw, which fails
                        // the whole load through the outer catch.
                        if (response != null) {
                            arrayList = response.getJSONArray("data");
                            total = arrayList.length();
                        }

                        // Items are read only while the limit is not reached, and the inner loop
                        // checks the limit again before each item.
                        if (instaUrls.size() < instaLimit && arrayList != null) {
                            for (int i = 0; i < total && instaUrls.size() < instaLimit; i++) {
                                String id = arrayList.getJSONObject(i).getString("id");
                                // An id already collected is skipped and the rest of the page is
                                // read; a repeated image URL below ends the scan of this page.
                                if (instaMediaIds.contains(id)) {
                                    continue;
                                }

                                items = arrayList.getJSONObject(i);

                                // Plain images add their URL, size, date and id at the same index
                                // of each parallel list.
                                if (items.getString("media_type").equals("IMAGE")) {
                                    String imageUrl = items.getString("media_url");
                                    // check for existence
                                    if (instaUrls.contains(imageUrl)) {
                                        break;
                                    }
                                    // Recorded before the size is read, so instaUrls marks the URL
                                    // as seen.
                                    instaUrls.add(imageUrl);

                                    // 이미지 크기를 Decoder 로 체크하도록.
                                    int[] size = ImageUtils.readImageSize(imageUrl);

                                    // Width and height come from the header of the image at
                                    // media_url.
                                    int width = size[0];
                                    imageWidths.add(width);
                                    int height = size[1];
                                    imageHeights.add(height);
                                    imageUrls.add(imageUrl);
                                    // The timestamp is parsed with a numeric zone offset and
                                    // written as year.month.day in the device's default time zone.
                                    String timestampStr = items.getString("timestamp");
                                    String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";

                                    Date imgDate = new SimpleDateFormat(pattern)
                                            .parse(timestampStr);

                                    String format = "yyyy.MM.dd";
                                    SimpleDateFormat formatter = new SimpleDateFormat(
                                            format);
                                    String strimgDate = formatter.format(imgDate);
                                    imageDates.add(strimgDate);
                                    String uid = items.getString("id");
                                    instaMediaIds.add(uid);

                                } else if (items.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    // All children of a carousel share the album's date.
                                    String timestampStr = items.getString("timestamp");
                                    String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";

                                    Date imgDate = new SimpleDateFormat(pattern)
                                            .parse(timestampStr);

                                    String format = "yyyy.MM.dd";
                                    SimpleDateFormat formatter = new SimpleDateFormat(
                                            format);
                                    String strimgDate = formatter.format(imgDate);

                                    String uid = items.getString("id");
                                    // A carousel without children adds nothing.
                                    if (items.has("children")) {
                                        JSONArray baseArray = items.getJSONObject("children").getJSONArray("data");
                                        // The limit is checked before each child as well.
                                        for (int j = 0; j < baseArray.length()
                                                && instaUrls.size() < instaLimit; j++) {
                                            JSONObject item = baseArray.getJSONObject(j);
                                            item.getString("id");

                                            // Only image children are kept; other child types are
                                            // passed over.
                                            if (item.getString("media_type")
                                                    .equals("IMAGE")) {
                                                String imageUrl = item
                                                        .getString("media_url");

                                                // check for existence
                                                if (instaUrls.contains(imageUrl)) {
                                                    // A child URL already collected ends the scan of
                                                    // this album's children.
                                                    break;
                                                }
                                                instaUrls.add(imageUrl);

                                                int[] size = ImageUtils.readImageSize(imageUrl);

                                                int width = size[0];
                                                imageWidths.add(width);
                                                int height = size[1];
                                                imageHeights.add(height);
                                                imageUrls.add(imageUrl);
                                                imageDates.add(strimgDate);
                                                // Each image child of album X gets the id X_<j>.
                                                instaMediaIds.add(uid + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasPaging = false;
                    }

                }while(instaUrls.size() < instaLimit && instaUrls.size() < mediaCount && hasPaging == true);
            } catch(Exception ex) {
                // Any failure, from the network or from JSON, marks the load as failed;
                // onPostExecute then shows a message and closes the screen.
                succeeded = false;
                ex.printStackTrace();
            }

            // The return value is not used.
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the UI thread: closes the progress dialog, and on success replaces the Instagram
         * source with one Photo per collected URL.
         */
        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // A failed load closes the whole screen after the message.
                if(succeeded == false) {
                    Toast.makeText(AiroSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                if (instaUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                    return;
                }
                // The source is rebuilt from all collected entries, so earlier photos keep their
                // positions and new ones come after them.
                SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos.clear();
                SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photoCount = instaUrls.size();
                for (int i = 0; i < instaUrls.size(); i++) {
                    Log.d("Instagram", "URL:"+instaUrls.get(i));
                    ImageSources.Photo item = new ImageSources.Photo();
                    // The id equals the position in the vector, which the Next handler relies on
                    // when it looks the photo up again.
                    item.id = i;
                    item.mediaId = instaMediaIds.get(i);
                    item.url = instaUrls.get(i);
                    item.url = imageUrls.get(i);
                    item.thumbnailUrl = imageUrls.get(i);
                    // The query is cut off and the first seven characters dropped; for an https
                    // address this leaves the second slash of the scheme, so the name is an
                    // underscore followed by host and path with every slash turned into an
                    // underscore.
                    item.fileName = item.url.split("\\?")[0].substring(7).replace("/", "_");
                    String format = item.url.split("\\?")[0];
                    // Takes the text after the last dot of the address without its query, so a
                    // path ending in photo.jpg gives "jpg"; without a dot the whole address is
                    // kept and later fails the format test.
                    format = format.substring(format.lastIndexOf(".") + 1);
                    item.extension = format;
                    item.width = imageWidths.get(i);
                    item.height = imageHeights.get(i);
                    item.date = imageDates.get(i);
                    SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos.add(item);
                }

                // Lists every Instagram photo, as the SNS buttons do, and rebuilds the grid.
                selectedPositions.clear();

                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    selectedPositions.add(i);
                }

                buildItems(0);
                // Cleared only after a successful rebuild, allowing the next scroll to the bottom
                // to load more.
                instaLoading = false;
            } catch(Exception e) {

            }
        }

        @Override
        public void onPreExecute() {
            // Set before the work starts so the scroll listener cannot start a second loader
            // meanwhile.
            instaLoading = true;
            try {
                progressDialog = new ProgressDialog(AiroSelectImageActivity.this);
                progressDialog.show();
            } catch(Exception ex) {

            }
        }

        @Override
        public void onCancelled() {

        }
    }

    /**
     * Downloads every queued SNS photo, whatever its source, to its local path and counts the
     * successes. If any download fails it shows a message and stays on this screen; otherwise it
     * starts AiroMakeIxritraActivity.
     */
    public class KakaoImageImporter extends AsyncTask<Void, Void, Void> {
        public int succeeded;
        public ArrayList<String> filePaths = new ArrayList<String>();
        public ArrayList<String> fileUrls = new ArrayList<String>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reset on every run, so the count only covers this run's files.
            succeeded = 0;
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(
                        View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            String urlPath;
            String path;

            // fileUrls and filePaths must have the same length; the index pairs each URL with its
            // target file.
            for (int i = 0; i < filePaths.size(); i++) {
                urlPath = fileUrls.get(i);
                path = filePaths.get(i);

                try {
                    URL url = new URL(urlPath);
                    File file = new File(path);

                    long startTime = System.currentTimeMillis();

                    // Opens the connection with default settings; a failure here lands in the
                    // IOException handler and counts as a failed file.
                    InputStream is = url.openConnection().getInputStream();

                    // 입력 스트림 생성. 통신시 stream은 버퍼를 사용하여 읽어야 함.
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // growing byte buffer, starting with 50 bytes
                    byte[] buffer = new byte[50];
                    int length = 0;
                    int current;
                    try {
                    // Reads the body one byte at a time into a buffer that doubles when full.
                    while ((current = bis.read()) != -1) {
                        int newLength = length + 1;
                        if (newLength > buffer.length) {
                            // Trace for a 120-byte body: the 51st byte grows the buffer from 50 to
                            // 100, the 101st from 100 to 200.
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

                    // 읽은 데이터를 다시 파일에 쓰기위하여 FileOutputStream를 생성.
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies exactly the bytes read, so the file has the body's length; an empty
                    // body gives an empty file.
                    byte[] data = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, data, 0, length);
                    }
                    try {
                    fos.write(data);
                    } finally {
                    fos.close();
                    }
                    // Counted only when reading and writing both finished without an IOException.
                    succeeded++;
                } catch (IOException e) {
                    // A malformed URL also ends up here, since MalformedURLException is an
                    // IOException; the loop goes on with the next file.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hides the loading overlay and cancels any pending loadingHandler message before
            // checking the result.
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // Files already saved stay on disk, and the next tap on Next downloads only the ones
            // still missing.
            if (succeeded != filePaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
                showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                return;
            }
            // Starting the next screen is guarded against running out of memory; the screen then
            // stays with a message.
            try {
                Intent intent = new Intent(AiroSelectImageActivity.this, AiroMakeIxritraActivity.class);
                intent.putExtra("Product", productType);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } catch (OutOfMemoryError ex) {
                Toast.makeText(AiroSelectImageActivity.this,
                        "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is skipped; later ones rebuild the album list only when reloadPhotos
        // returns true.
        if(!firstResume) {
            if(reloadPhotos()) {
                buildGalleryList();
            }
        } else {
            firstResume = false;
        }
    }

    /**
     * Rebuilds the album chooser: one "all photos" row tagged -1, then one row per album tagged
     * with its id. Both a row and its thumbnail open that album in the grid, and the loop itself
     * auto-clicks one row so the grid always follows the rebuilt list.
     */
    public final void buildGalleryList() {
        // Old rows are removed first, so repeated calls do not stack duplicates.
        galleryListLayout.removeAllViews();

        int size = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        // One more row than there are albums, for "all photos".
        for (int i = 0; i < size + 1; i++) {
            View view = inflater.inflate(R.layout.selgallery_item, null);
            int dataId;

            if (i == 0) {
                ((TextView) view.findViewById(R.id.txtGalleryName))
                        .setText("모든 사진");
                // -1 marks the "all photos" row for the click handler and the auto-click below.
                dataId = -1;

                TextView txtphotoCount = (TextView) view
                        .findViewById(R.id.txtTotalCount);

                StringBuilder sb = new StringBuilder();
                txtphotoCount.setText(sb.append(PhotoStore.photos.size())
                        .append("장").toString());

                // The "all photos" row uses the first album's cover; with no albums it shows no
                // picture.
                if (PhotoStore.albums.size() > 0) {
                    PhotoAlbum firstAlbum = PhotoStore.albums.elementAt(0);
                    try {
                        // Any failure looking up or loading the cover leaves the row without a
                        // picture.
                        PhotoEntry curFirst = PhotoStore.getPhoto(firstAlbum.coverPhotoId);

                        imageLoader
                                .displayImage(
                                        "file://" + curFirst.path,
                                        (ImageView) view
                                                .findViewById(R.id.imgGalleryPhoto),
                                        displayOptions, null);
                    } catch (Exception ex) {
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // Album rows are shifted by one because row 0 is "all photos".
                PhotoAlbum curAlbum = PhotoStore.albums.elementAt(i - 1);
                dataId = curAlbum.id;

                ((TextView) view.findViewById(R.id.txtGalleryName))
                        .setText(curAlbum.name);

                TextView txtphotoCount = (TextView) view
                        .findViewById(R.id.txtTotalCount);

                StringBuilder sb = new StringBuilder();
                txtphotoCount.setText(sb.append(curAlbum.photoCount)
                        .append("장").toString());

                try {
                    PhotoEntry curFirst = PhotoStore.getPhoto(curAlbum.coverPhotoId);

                    imageLoader
                            .displayImage(
                                    "file://" + curFirst.path,
                                    (ImageView) view
                                            .findViewById(R.id.imgGalleryPhoto),
                                    displayOptions, null);
                } catch (Exception ex) {
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }
            // The tag carries the album id so the shared click code knows which album was chosen.
            view.setTag(dataId);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the grid with the sort button and hides the panel, then lists the
                    // album's photos from the gallery in the current sort.
                    selectedGalleryId = (Integer) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if(selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        // An id no longer found returns with the panel already hidden and the grid
                        // unchanged.
                        if (selectedGallery == null)
                            return;

                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    selectedPositions.clear();

                    // Keeps the positions of photos in the chosen album, or all positions for -1.
                    for (int i = 0; i < PhotoStore.photos.size(); i++) {
                        PhotoEntry curItem = PhotoStore.photos.elementAt(i);
                        if(selectedGalleryId < 0 || curItem.albumId == selectedGalleryId) {
                            selectedPositions.add(i);
                        }
                    }

                    snsMenuOpen = false;
                    // Switching back to the gallery must happen before buildItems, which reads
                    // sourceType.
                    sourceType = DEFAULT_SOURCE;
                    // The new list starts at its top.
                    photoRecycler.scrollToPosition(0);
                    buildItems(sortType);
                }
            });

            View thumbImage = view.findViewById(R.id.imgGalleryPhoto);
            thumbImage.setTag(dataId);

            // The thumbnail runs the same steps as the row, since it takes its own clicks.
            thumbImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgSel = (ImageView) findViewById(R.id.imageGallerySelect);
                    imgSel.setImageResource(R.drawable.yello_triangle_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if(selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null)
                            return;

                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    selectedPositions.clear();

                    for (int i = 0; i < PhotoStore.photos.size(); i++) {
                        PhotoEntry curItem = PhotoStore.photos.elementAt(i);

                        if(selectedGalleryId < 0 || curItem.albumId == selectedGalleryId) {
                            selectedPositions.add(i);
                        }
                    }

                    snsMenuOpen = false;

                    sourceType = DEFAULT_SOURCE;

                    photoRecycler.scrollToPosition(0);

                    buildItems(sortType);
                }
            });

            // opens "all photos" on the first load, afterwards the previously chosen album
            if(!firstLoad && selectedGalleryId >= 0 || i != 0) {
                // Trace: on the first load row 0 goes to the else branch and is clicked, setting
                // the id to -1, so no later row matches. On later loads with album 5 chosen, row 0
                // takes this branch and only the row tagged 5 is clicked; with -1 chosen, row 0 is
                // clicked again.
                if (dataId == selectedGalleryId) {
                    view.callOnClick();
                }
            } else {
                view.callOnClick();
                firstLoad = false;
            }

            // The last row has no splitter below it.
            if (i == size) {
                view.findViewById(R.id.layoutSplitter).setVisibility(
                        View.GONE);
            }

            galleryListLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    // turns a year.month.day (or year-month-day) text into a number that sorts by date
    private static long dateKey(String date) {
        // Trace: year y, month 3, day 5 gives y * 10000 + 305, which sorts after month 2 day 28 (y
        // * 10000 + 228) of the same year.
        String[] parts = date.split("\\.");
        // Falls back to dashes when the text has fewer than three dot parts.
        if (parts.length < 3) parts = date.split("-");
        try {
            return Long.parseLong(parts[0].trim()) * 10000L + Long.parseLong(parts[1].trim()) * 100L
                    + Long.parseLong(parts[2].trim());
        } catch (RuntimeException e) {
            // Unreadable text or fewer than three parts, which raises an index error, gives -1,
            // placed before every valid key in ascending order.
            return -1L;
        }
    }

    /**
     * Rebuilds items for the current source. Gallery positions are sorted by mode, then grouped
     * into date headers with their photo rows, each header's check state set as it is finished.
     * SNS positions become plain rows with no headers and no sorting. Ends by refreshing the grid.
     */
    public final void buildItems(int mode) {
        // Cleared first; the grid then shows whatever is added below.
        items.clear();

        if(sourceType == DEFAULT_SOURCE) {
            // date
            if (mode == 0) {
                // Mode 0: newest createdAt first.
                Collections.sort(selectedPositions, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer one = (Integer) o1;
                        Integer two = (Integer) o2;

                        return PhotoStore.photos.elementAt(two).createdAt
                                .compareTo(PhotoStore.photos.elementAt(one).createdAt);
                    }
                });
            } else if (mode == 1) {
                // Mode 1: oldest createdAt first.
                Collections.sort(selectedPositions, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer one = (Integer) o1;
                        Integer two = (Integer) o2;

                        return PhotoStore.photos.elementAt(one).createdAt
                                .compareTo(PhotoStore.photos.elementAt(two).createdAt);
                    }
                });
            } else if (mode == 2) {
                // Mode 2: by the shooting-date text, newest first, using dateKey.
                Collections.sort(selectedPositions, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer one = (Integer) o1;
                        Integer two = (Integer) o2;

                        return Long.valueOf(dateKey(PhotoStore.photos.elementAt(two).dateText))
                                .compareTo(dateKey(PhotoStore.photos.elementAt(one).dateText));
                    }
                });
            } else {
                // Any other mode: by the shooting-date text, oldest first.
                Collections.sort(selectedPositions, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer one = (Integer) o1;
                        Integer two = (Integer) o2;

                        return Long.valueOf(dateKey(PhotoStore.photos.elementAt(one).dateText))
                                .compareTo(dateKey(PhotoStore.photos.elementAt(two).dateText));
                    }
                });
            }

            SelectableItem<Integer> header = null;
            // The sentinel differs from real date texts, so the first visible photo opens a
            // header.
            String lastDate = "-1";
            // Starts at 0 so the first header always shows its year.
            int lastYear = 0;
            // Position in items of the header being filled; -1 until the first header exists.
            int cacheIndex = -1;
            String outDate = "";
            for(int i = 0 ; i < selectedPositions.size() ; i ++) {
                // Only an explicit false hides a photo; null counts as visible.
                Boolean valid = PhotoStore.photos.elementAt(selectedPositions.get(i)).visible;
                if (valid != null && valid == false)
                    continue;

                // Headers follow changes of this text between consecutive photos in sorted order.
                String curDate = PhotoStore.photos.elementAt(selectedPositions.get(i)).dateText;

                // a new header starts for every new shooting date
                if (!lastDate.equals(curDate)) {
                    // Empty text and the epoch start text both get the "no shooting date" label.
                    if (curDate.equals("") || curDate.equals("1970.1.1")) {
                        outDate = "촬영일 없음";
                    } else {
                        // Dot-separated text is tried first, dashes second, the same as dateKey.
                        String[] dates = curDate.split("\\.");

                        if(dates.length < 3) {
                            dates = curDate.split("-");
                        }

                        // Fewer than three parts also falls back to the "no shooting date" label.
                        if(dates.length >= 3) {
                            int year = Integer.valueOf(dates[0]);
                            int month = Integer.valueOf(dates[1]);
                            int day = Integer.valueOf(dates[2]);
                            String weekDay = ModelNameUtil.appendFormatted(year, month, day,
                                    new StringBuilder(), "요일");

                            // The year is left out while it matches the previous header's year, so
                            // only the first header of each year shows it.
                            if(lastYear == year)
                                outDate = String.format("%d월 %d일 %s", month, day, weekDay);
                            else
                                outDate = String.format("%d년 %d월 %d일 %s", year, month, day, weekDay);
                            lastYear = year;
                        } else {
                            //unknown date
                            outDate = "촬영일 없음";
                        }
                    }

                    // Today and yesterday replace the formatted label.
                    if(curDate.equals(ImageUtils.todayString())) {
                        outDate = "오늘";
                    } else if(curDate.equals(ImageUtils.yesterdayString())) {
                        outDate = "어제";
                    }

                    // The finished previous header gets its check state before the new header is
                    // started; the last header gets it after the loop.
                    if(cacheIndex != -1) {
                        updateHeaderCheck(cacheIndex);
                    }
                    // The header label is the formatted date; its row positions collect in
                    // selectedIndices as rows are added.
                    header = new SelectableItem<>(0, BaseHeaderAdapter.TYPE_HEADER, outDate);
                    items.add(header);
                    cacheIndex = items.size()-1;

                    lastDate = curDate;
                }
                // A photo row holds its position in PhotoStore.photos, its header's label and the
                // position of its header.
                SelectableItem<Integer> item = new SelectableItem<Integer>(selectedPositions.get(i), BaseHeaderAdapter.TYPE_DATA, outDate, cacheIndex);
                items.add(item);

                // The entry remembers where its row sits in the grid.
                PhotoStore.photos.elementAt(selectedPositions.get(i)).listPosition = items.size()-1;

                // Each row joins the current header's group.
                if(outDate != null) {
                    header.selectedIndices.add(items.size() - 1);
                }
            }
            // The last header gets its check state here, because the loop only settles a header
            // when the next one starts.
            if(cacheIndex != -1) {
                updateHeaderCheck(cacheIndex);
            }
        } else {
            // SNS rows have no header, and the positions keep their stored order.
            for (int i = 0; i < selectedPositions.size(); i++) {
                items.add(new SelectableItem<Integer>(selectedPositions.get(i), BaseHeaderAdapter.TYPE_DATA, ""));
            }
        }

        // Redraws the grid from the new items.
        refreshPhotoList();
    }
}
