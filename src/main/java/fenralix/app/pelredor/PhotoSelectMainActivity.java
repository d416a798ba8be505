package fenralix.app.pelredor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import app.search.SelPhotoAdapter;
import app.net.ApiParam;
import photo.db.PhotoSelectDbAdapter;
import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;
import app.net.InstagramApiClient;
import app.photoframe.model.SelectableItem;
import app.ixritra.ui.IndexHelper;
import app.book.model.CartItem2;
import app.book.model.ImageSources;
import app.book.model.MediaFile;
import app.book.model.SelectedPhotos;
import app.net.RequestParam;
import preview.MediaFilePreparer;
import app.pelredor.preview.PhotoSelectDismissListener;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.aluminum.util.ProgressTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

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
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.utils.HorizontalListView;

/**
 * The activity is its own click listener for every button, and onClick dispatches on the view id.
 * The lint suppression covers the whole-list notifyDataSetChanged refreshes used after every
 * change to the selection.
 */
@SuppressLint("NotifyDataSetChanged")
public class PhotoSelectMainActivity extends PelreDorBaseActivity implements View.OnClickListener {
    public static final int PRODUCT_TYPE = 0;
    /** Position the selection dialogs start from. */
    public static int defaultPosition = 0;

    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public RelativeLayout imageLayout;
    // 0: 폰 갤러리, 1: 카카오스토리, 2: 구글드라이브, 3: 페이스북, 4: 인스타그램
    public int sourceType;
    /**
     * Cart item passed in the "PRINT_INFO" extra. Next appends one MediaFile per picked photo to
     * its mediaFiles list and hands the item on, either as the activity result or to
     * PrintSettingActivity.
     */
    public CartItem2 printInfo;
    /**
     * Filled in onCreate only when addPhoto is set. On Next these entries are put back in front of
     * the newly built ones.
     */
    public ArrayList<MediaFile> previousMediaFiles = new ArrayList<>();        // 장바구니에서 선택 사진을 늘릴 때 기존 사진을 저장해두기 위한 리스트
    public boolean fromCart = false;                    // 장바구니 클릭 경로 확인용 플래그
    /**
     * When true, onCreate empties the selection, Next returns printInfo with RESULT_OK instead of
     * opening print settings, and back returns RESULT_CANCELED.
     */
    public boolean addPhoto = false;                // 추가일 경우 구분자

    /**
     * Built once, on the first refreshList call. View type 1 is a date header row and type 2 is a
     * photo row.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
    /**
     * Flat row list rebuilt by sortItems. A photo row's data is an index into the current source's
     * photo list, and its count is the value passed to updateHeaderState as the row of its header.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();

    /**
     * Index last picked in the sort dialog and reused when an album is chosen. sortItems also
     * accepts 2 and 3, which sort by dateText instead of createdAt.
     */
    public int sortType = 0;
    public String[] sortNames = { "생성일 최신순", "생성일 오래된순" };

    /**
     * Number of photos the select-all pass walks. It is set by the select-all button, and
     * processNextPhoto stops when currentIndex reaches it.
     */
    public int totalCount;
    /**
     * Negative means every gallery photo. Any other value is an album id, and sortItems then shows
     * only that album's photos.
     */
    public int albumId;
    public PhotoStore.PhotoAlbum album;

    /**
     * Positions in the current source's photo list for the photos on screen. sortItems reorders it
     * for gallery photos, and findHeaderIndex and the select-all code index into it.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();

    /**
     * Defaults kept only when printSize has no case in onCreate. minWidth is compared with a
     * photo's shorter side and minHeight with its longer side.
     */
    public int minWidth = 350;
    public int minHeight = 500;
    public int printSize = 0;

    /**
     * Set from the "apply to all" choice of a low-resolution warning. While it is true,
     * SelectionTask and processNextPhoto stop asking and handle the remaining photos in bulk, and
     * both clear it when they finish.
     */
    public boolean applyToAll = false;
    /**
     * Answer given to the last select-all warning. In bulk mode true lets photos under the
     * resolution minimum in as well, while false keeps them out.
     */
    public boolean autoAccepted = false;
    /**
     * Position in photoIndexes, or in the remote list, that processNextPhoto is examining.
     */
    public int currentIndex = 0;

    /**
     * Makes buildGalleryList click the "all photos" row on its first run even when albumId is not
     * negative.
     */
    public boolean firstLoad = true;
    public boolean galleryListOpen = false;

    /**
     * Counts down while a header's photos are selected. The next child is selectedIndices.get(size
     * - remainingCount), so with children at rows [5, 6, 7] a value of 3 picks row 5 and a value
     * of 1 picks row 7.
     */
    public int remainingCount = 0;                        // 헤더 선택시 아직 처리하지 않은 사진의 개수
    /**
     * onCreate already starts a load, so the first onResume skips the reload and later ones
     * refresh the album list.
     */
    public boolean firstResume = true;

    /**
     * Header whose photos SelectionTask is adding. Its selectedIndices holds the rows of the
     * photos under it.
     */
    public SelectableItem<Integer> selectedHeader;

    /**
     * Caps instagramUrls in InstagramLoadTask. A scroll to the bottom raises it to the number of
     * shown photos plus 100, so each further load can add about one more page of up to 100 images.
     */
    public int maxPhotoCount = 96;                        // 사진 개수 제한

    /**
     * Set in InstagramLoadTask.onPreExecute and cleared only after a successful load, so the
     * scroll listener never starts a second load while one is running.
     */
    public Boolean instagramLoading = false;

    // 사진선택 인스타그램 데이터
    public String instagramToken = "";          // 엑세스토큰
    /**
     * These six lists grow together, one entry per image found, in the same order.
     * InstagramLoadTask.onPostExecute reads index i of each to build photo i of source 4, and the
     * lists are never cleared, so later loads append to them.
     */
    public ArrayList<String> instagramIds = new ArrayList<String>();        // 인스타그램 사진 ID 리스트
    public ArrayList<String> instagramUrls = new ArrayList<String>();          // 인스타그램 사진 URL 리스트
    public ArrayList<String> instagramThumbUrls = new ArrayList<String>();        // 인스타그램 사진 표시용 URL 리스트
    public ArrayList<String> instagramDates = new ArrayList<String>();        // 인스타그램 사진 촬영일 리스트
    public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();        // 인스타그램 사진 Height 리스트
    public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();        // 인스타그램 사진 Width 리스트
    /**
     * Set on the first accepted Next and never reset here, so a second press does nothing even
     * after a failed download.
     */
    public Boolean nextClicked = false;        // 다음 버튼 중복 처리 방지

    /**
     * Swapped in when a recycled row shows a visible photo again, undoing hiddenParams.
     */
    public final RecyclerView.LayoutParams visibleParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    /**
     * Zero-size parameters for the rows of hidden photos, so those cells take no space in the
     * grid.
     */
    public final RecyclerView.LayoutParams hiddenParams = new RecyclerView.LayoutParams(0, 0);

    // 사진 목록 영역의 크기가 정해진 뒤 갤러리 목록을 만든다.
    public final Handler layoutReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A width of 0 means the photo area has not been laid out yet, so the message re-posts
            // itself every 50 ms until it has.
            if ( imageLayout.getWidth() <= 0 ) {
                layoutReadyHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                // buildGalleryList clicks an album row, which sorts and shows the photos. The
                // loading overlay is hidden only after that and before onGalleryReady runs.
                reloadPhotos();
                buildGalleryList();

                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }

            return true;
        }
    });

    // 사진 로딩이 끝날 때까지 대기
    public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The two counters are compared every 50 ms. Only when they match is
            // layoutReadyHandler told to go on, so the chain started in onCreate is load first,
            // then layout, then the album list.
            if ( loadedPhotoCount != totalPhotoCount ) {
                loadWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                layoutReadyHandler.sendEmptyMessage(0);
            }

            return true;
        }
    });

    // 헤더를 눌렀을 때 해당 날짜의 사진을 모두 선택하거나 해제한다.
    public static void toggleHeader(PhotoSelectMainActivity activity, int position) {
        SelectableItem<Integer> header = activity.photoAdapter.getData().get(position);
        // A header with no photo rows under it does nothing.
        if (header.selectedIndices.size() != 0) {
            boolean checked = header.checked;
            if (checked) {
                header.checked = false;
                PhotoStore.PhotoEntry photo = null;
                // The children are the rows right after the header (position + 1 up to position +
                // size), which holds because sortItems always adds a header's photos directly
                // after it.
                for (int i = 1; i <= header.selectedIndices.size(); i++) {
                    int photoIndex = activity.photoAdapter.getData().get(position + i).data;
                    int fromsns = activity.sourceType;
                    long id;
                    if (fromsns == 0) {
                        photo = PhotoStore.photos.elementAt(photoIndex);
                        id = photo.id;
                    } else {
                        ImageSources.Photo simage = SelectedPhotos.sources.elementAt(fromsns).photos.elementAt(photoIndex);
                        id = simage.id;
                    }
                    Long photoId = id;
                    ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                    // Linear search over the selection matching both id and source. Remote ids are
                    // list positions, so a Facebook photo and an Instagram photo can share id 3.
                    int foundIndex = 0;
                    while (true) {
                        if (foundIndex >= selected.size()) {
                            foundIndex = -1;
                            break;
                        }
                        if (selected.get(foundIndex).photoId.equals(photoId) && selected.get(foundIndex).sourceType == fromsns) {
                            break;
                        }
                        foundIndex++;
                    }
                    if (foundIndex >= 0) {
                        SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(foundIndex);
                        // Only gallery photos carry a selected flag. For a remote source photo
                        // stays null, and this branch is never taken.
                        if (sp.sourceType == 0) {
                            photo.selected = false;
                        }
                        SelectedPhotos.remove(SelectedPhotos.selected, sp);
                    }
                }
                // Rebinds the rows. The header image follows header.checked, which was cleared
                // above.
                activity.refreshList();
            } else {
                // SelectionTask reads these two fields to know which photos to add and how many
                // are left.
                activity.selectedHeader = header;
                activity.remainingCount = header.selectedIndices.size();
                activity.new SelectionTask().execute();
            }
        }
    }

    /**
     * The first call creates the adapter, the grid layout and the touch listener. Later calls only
     * rebind. Every call also refreshes the bottom strip of selected photos.
     */
    public final void refreshList() {
        boolean first = photoAdapter == null;
        if (photoAdapter == null) {
            photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                @Override
                public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
                    int itemViewType = holder.getItemViewType();
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int photoIndex = item.data;
                            int fromsns = PhotoSelectMainActivity.this.sourceType;
                            String uri;
                            Long photoId;
                            Boolean visible;
                            if (fromsns == 0) {
                                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndex);
                                uri = "file://" + photo.path;
                                photoId = photo.id;
                                visible = photo.visible;
                            } else {
                                ImageSources.Photo simage = SelectedPhotos.sources.elementAt(fromsns).photos.elementAt(photoIndex);
                                uri = simage.thumbnailUrl;
                                photoId = simage.id;
                                visible = null;
                            }
                            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                            // Same id and source search as in toggleHeader. A match shows the
                            // close and fill overlays that mark the photo as picked.
                            int foundIndex = 0;
                            while (true) {
                                if (foundIndex >= selected.size()) {
                                    foundIndex = -1;
                                    break;
                                }
                                if (selected.get(foundIndex).photoId.equals(photoId) && selected.get(foundIndex).sourceType == fromsns) {
                                    break;
                                }
                                foundIndex++;
                            }
                            if (foundIndex >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }
                            // 숨김 처리된 사진은 자리를 차지하지 않도록 한다.
                            if (visible != null && !visible) {
                                // The row is collapsed only while it is still visible, and the
                                // return skips loading an image that would not be seen.
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(PhotoSelectMainActivity.this.hiddenParams);
                                }
                                return;
                            }
                            // Holders are recycled, so a row collapsed for a hidden photo may come
                            // back for a visible one and must be restored here.
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(PhotoSelectMainActivity.this.visibleParams);
                            PhotoSelectMainActivity.this.imageLoader.displayImage(uri,
                                    (ImageView) holder.getView(R.id.iv_animal),
                                    PhotoSelectMainActivity.this.displayOptions, null);
                        }
                    } else {
                        holder.setImageResource(R.id.imgAll,
                                item.checked ? R.drawable.circle_check_on_new_1
                                : R.drawable.circle_check_off_new_1);
                        holder.setText(R.id.txt_header, item.label);
                    }
                }

                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };
            // Three columns, laid out top to bottom.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
            OnItemClickListener itemClickListener = new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    super.onItemClick(baseAdapter, view, position);
                    int itemViewType = photoAdapter.getItemViewType(position);
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            // A tap on a photo builds a candidate SelectedPhoto. If it is not
                            // already picked, the checks below run in order: format, pixel limit,
                            // file size, then print resolution. The first check that fails shows
                            // one warning and returns, and the photo is added only if the dialog
                            // is confirmed. A tap on a picked photo removes it.
                            int photoIndex = photoAdapter.getData().get(position).data;
                            final SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                            int fromsns = sourceType;
                            sp.sourceType = fromsns;
                            final PhotoStore.PhotoEntry photo;
                            ImageSources.Photo simage;
                            if (fromsns == 0) {
                                photo = PhotoStore.photos.elementAt(photoIndex);
                                sp.photoId = photo.id;
                                simage = null;
                            } else {
                                simage = SelectedPhotos.sources.elementAt(fromsns).photos.elementAt(photoIndex);
                                sp.photoId = simage.id;
                                photo = null;
                            }
                            if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
                                int width = 0;
                                int height = 0;
                                if (photo != null) {
                                    // Dimensions and orientation are read lazily, the first time a
                                    // photo is tapped with a zero size.
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadSize();
                                        photo.orientation = ImageUtils.readOrientation(photo.path);
                                    }
                                    width = photo.width;
                                    height = photo.height;
                                    // For a 90 or 270 degree rotation a landscape size is swapped:
                                    // a 4000 x 3000 file rotated 90 becomes width 3000 and height
                                    // 4000.
                                    int rotate = FileDownloader.getRotation(photo.path);
                                    if (90 == rotate || 270 == rotate) {
                                        if (photo.width > photo.height) {
                                            height = photo.width;
                                            width = photo.height;
                                        }
                                    }
                                }
                                String format;
                                long fileSize;
                                String filePath;
                                if (sp.sourceType == 0) {
                                    format = photo.extension;
                                    filePath = photo.path;
                                    fileSize = photo.fileSize;
                                } else {
                                    width = simage.width;
                                    height = simage.height;
                                    format = simage.extension;
                                    String platformDir = StoragePaths.sharePlatformDirs[sp.sourceType];
                                    filePath = simage.url;
                                    // Remote photos get a file size equal to the limit, so the
                                    // later fileSize > 31457280 check never rejects them.
                                    fileSize = 31457280L;
                                }
                                // A negative dimension marks the file type "UNKNOWN", which fails
                                // the format check and reports reason "PNG".
                                String fileType = width < 0 || height < 0 ? "UNKNOWN" : format;
                                int shortSide;
                                int longSide;
                                // With printSize 0 (minimum 525 x 600), a 3000 x 2000 photo has
                                // short side 2000 and long side 3000 and passes. A 500 x 800 photo
                                // fails because 500 < 525.
                                if (width > height) {
                                    shortSide = height;
                                    longSide = width;
                                } else {
                                    shortSide = width;
                                    longSide = height;
                                }
                                ImageWarningDialog imgWarning = new ImageWarningDialog(PhotoSelectMainActivity.this);
                                if (sp.sourceType == 0) {
                                    imgWarning.fromSns = false;
                                } else {
                                    imgWarning.fromSns = true;
                                }
                                imgWarning.minWidth = minWidth;
                                imgWarning.minHeight = minHeight;
                                imgWarning.imageWidth = shortSide;
                                imgWarning.imageHeight = longSide;
                                imgWarning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Any confirmed warning adds the photo with lowResolution
                                        // set, whatever reason the dialog showed. Dismissing
                                        // without confirming leaves the selection unchanged.
                                        if (((ImageWarningDialog) dialog).confirmed) {
                                            if (sp.sourceType == 0) {
                                                photo.selected = true;
                                            }
                                            sp.lowResolution = true;
                                            SelectedPhotos.selected.add(sp);
                                            // The tapped row's count gives its header, so the
                                            // header's check mark is settled before the rows are
                                            // redrawn.
                                            updateHeaderState(items.get(position).count);
                                            refreshList();
                                        }
                                    }
                                });
                                // Accepted types, compared in lower case, are jpg, jpeg, png, heic
                                // and heif. Any other type is reported with the reason code "PNG".
                                if (!fileType.toLowerCase().equals("jpg") && !fileType.toLowerCase().equals("jpeg")
                                        && !fileType.toLowerCase().equals("png") && !fileType.toLowerCase().equals("heic")
                                        && !fileType.toLowerCase().equals("heif")) {
                                    imgWarning.paths.add(filePath);
                                    imgWarning.reasons.add("PNG");
                                    imgWarning.singleImage = true;
                                    imgWarning.show();
                                    return;
                                }
                                // Either side above 13000 pixels is refused with reason "HIGH".
                                if (shortSide > 13000 || longSide > 13000) {
                                    imgWarning.paths.add(filePath);
                                    imgWarning.reasons.add("HIGH");
                                    imgWarning.singleImage = true;
                                    imgWarning.show();
                                    return;
                                }
                                if (fileSize > 31457280L) {
                                    imgWarning.paths.add(filePath);
                                    imgWarning.reasons.add("SIZE");
                                    imgWarning.singleImage = true;
                                    imgWarning.show();
                                    return;
                                }
                                // Resolution is checked last, so a photo reaches this test only
                                // after its type, pixel size and file size have passed.
                                if (shortSide < minWidth || longSide < minHeight) {
                                    imgWarning.paths.add(filePath);
                                    imgWarning.reasons.add("LOW");
                                    imgWarning.singleImage = true;
                                    imgWarning.show();
                                    return;
                                }
                                // Every check passed, so the photo is added at once with no
                                // dialog.
                                if (sp.sourceType == 0) {
                                    photo.selected = true;
                                }
                                SelectedPhotos.selected.add(sp);
                            } else {
                                // The photo was already picked, so this tap removes it, and for a
                                // gallery photo its flag is cleared too.
                                if (sp.sourceType == 0) {
                                    photo.selected = false;
                                }
                                SelectedPhotos.remove(SelectedPhotos.selected, sp);
                            }
                            updateHeaderState(items.get(position).count);
                            refreshList();
                        }
                    } else {
                        // A tap on a header row selects or clears every photo under it.
                        PhotoSelectMainActivity.toggleHeader(PhotoSelectMainActivity.this, position);
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    super.onItemLongClick(baseAdapter, view, position);
                    // A long press on a photo opens the zoom viewer with request code 10.
                    // onActivityResult redraws the grid when the viewer returns RESULT_OK.
                    if (photoAdapter.getItemViewType(position) == 2) {
                        int photoIndex = photoAdapter.getData().get(position).data;
                        if (sourceType == 0) {
                            PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndex);
                            long photoId = photo.id;
                            // Gallery sizes are loaded before the viewer opens, as is done before
                            // a tap's checks.
                            if (photo.width == 0 || photo.height == 0) {
                                photo.loadSize();
                                photo.orientation = ImageUtils.readOrientation(photo.path);
                            }
                        }
                        Intent intent = new Intent(PhotoSelectMainActivity.this, ImageZoomViewerActivity.class);
                        intent.putExtra("FromSNS", sourceType);
                        intent.putExtra("ImageList", photoIndexes);
                        intent.putExtra("Sel", photoIndex);
                        intent.putExtra("MIN_WIDTH", minWidth);
                        intent.putExtra("MIN_HEIGHT", minHeight);
                        startActivityForResult(intent, 10);
                    }
                }

                // Plain item clicks are ignored. Taps are handled in onItemClick above.
                @Override
                public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View view, int position) {}
            };
            recyclerView.addOnItemTouchListener(itemClickListener);
            recyclerView.setAdapter(photoAdapter);
        } else {
            // Later calls only rebind the rows from items.
            photoAdapter.notifyDataSetChanged();
        }
        refreshSelectedBar();
        // 인스타그램 목록 끝까지 스크롤하면 다음 사진을 더 불러온다.
        if (first)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // canScrollVertically(1) is false once the grid can scroll no further down. More
                // photos are fetched only for Instagram and only when more than 23 are already
                // shown.
                if (!view.canScrollVertically(1)) {
                    if (sourceType == 4 && photoIndexes.size() > 23) {
                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        instagramToken = prefs.getString("account_instagram_session", "");
                        // Raising the cap to the shown count plus 100 lets the next load append
                        // new images instead of stopping at the old cap.
                        maxPhotoCount = photoIndexes.size() + 100;
                        if (!instagramLoading) {
                            new InstagramLoadTask().execute();
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds every photo under selectedHeader, checking them off the UI thread. The loop stops at
     * the first gallery photo below the print resolution and leaves it to warningDialog, whose
     * dismissal counts that photo as done and starts a fresh task for the rest. Photos that pass
     * are gathered in pendingSelected and joined to the selection in onPostExecute.
     */
    public class SelectionTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Created in onPreExecute for each run. doInBackground fills it with the photo that needs
         * a decision.
         */
        public ImageWarningDialog warningDialog;
        // Photos picked in the background, added to the selection on the UI thread afterwards.
        private final ArrayList<SelectedPhotos.SelectedPhoto> pendingSelected = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            PhotoSelectMainActivity parent = PhotoSelectMainActivity.this;
            ImageWarningDialog imgWarning = warningDialog;
            // Each pass takes the next child row from the front of selectedIndices, using the
            // remainingCount arithmetic described on that field.
            while ( parent.remainingCount > 0 ) {
                ArrayList<Integer> children = parent.selectedHeader.selectedIndices;
                int gallIdx = children.get(children.size() - parent.remainingCount);
                // gallIdx is a row in the adapter, and selIdx is the photo index stored in that
                // row.
                int selIdx = parent.photoAdapter.getData().get(gallIdx).data;
                SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();

                PhotoStore.PhotoEntry photo;
                ImageSources.Photo simage;

                int fromsns = parent.sourceType;
                sp.sourceType = fromsns;
                if ( fromsns == 0 ) {
                    photo = PhotoStore.photos.elementAt(selIdx);
                    sp.photoId = photo.id;
                    simage = null;
                } else {
                    simage = SelectedPhotos.sources.elementAt(fromsns).photos.elementAt(selIdx);
                    sp.photoId = simage.id;
                    photo = null;
                }

                // A photo already in the selection falls through to the decrement at the bottom of
                // the loop and is left as it is.
                if (SelectedPhotos.indexOf(SelectedPhotos.selected, sp) < 0) {
                    int width = 0;
                    int height = 0;
                    if (photo != null) {
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadSize();
                            photo.orientation = ImageUtils.readOrientation(photo.path);
                        }
                        width = photo.width;
                        height = photo.height;
                        int rotate = FileDownloader.getRotation(photo.path);
                        if ((90 == rotate || 270 == rotate)) {
                            if (photo.width > photo.height) {
                                height = photo.width;
                                width = photo.height;
                            }
                        }
                    }

                    String format;
                    String filePath;
                    long fileSize;
                    if ( sp.sourceType == 0 ) {
                        format = photo.extension;
                        filePath = photo.path;
                        fileSize = photo.fileSize;
                    } else {
                        width = simage.width;
                        height = simage.height;
                        format = simage.extension;
                        filePath = simage.url;
                        fileSize = 31457280L;
                    }
                    // Negative dimensions turn the format into "UNKNOWN", so the photo fails the
                    // type test below.
                    if (width < 0 || height < 0) {
                        format = "UNKNOWN";
                    }
                    // After this swap width is the shorter side and height the longer, matching
                    // minWidth and minHeight.
                    if ( width > height ) {
                        int temp = height;
                        height = width;
                        width = temp;
                    }
                    // In bulk mode only type, the 13000 limit and file size are tested. Photos
                    // below the print resolution are added as well, and failures are skipped
                    // without a prompt.
                    if ( parent.applyToAll ) {
                        // JPG, PNG, HEIC가 아니거나 가로,세로 사이즈가 13000 넘어가면 선택에서 제외
                        if ((format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg")
                                || format.toLowerCase().equals("png") || format.toLowerCase().equals("heic")
                                || format.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 31457280L) {
                            if (sp.sourceType == 0) {
                                photo.selected = true;
                            }
                            pendingSelected.add(sp);
                        }
                        parent.remainingCount--;
                        continue;
                    }
                    // Without bulk mode a photo that passes type and size is still held to the
                    // print resolution.
                    if ((format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg")
                            || format.toLowerCase().equals("png") || format.toLowerCase().equals("heic")
                            || format.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 31457280L) {
                        if ( width < parent.minWidth || height < parent.minHeight ) {
                            // The loop returns without decrementing remainingCount, so this photo
                            // stays the current one until the dialog is dismissed.
                            imgWarning.pendingPhoto = photo;
                            imgWarning.imageWidth = width;
                            imgWarning.imageHeight = height;
                            imgWarning.paths.add(filePath);
                            imgWarning.reasons.add("LOW");
                            return null;
                        }
                        // Gallery flags are set on the worker thread, but the selection list
                        // itself changes only in onPostExecute.
                        if (sp.sourceType == 0) {
                            photo.selected = true;
                        }
                        pendingSelected.add(sp);
                        parent.remainingCount--;
                        continue;
                    }
                }
                // Reached for photos already picked and for those failing type or size. Both are
                // skipped silently.
                parent.remainingCount--;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The selection list is touched only here, on the UI thread, in one addAll.
            SelectedPhotos.selected.addAll(pendingSelected);
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            // Drops any pending message 0 on the base class's loading handler.
            PhotoSelectMainActivity.this.loadingHandler.removeMessages(0x00);
            // pendingPhoto is set only when the loop stopped on a gallery photo below the print
            // resolution, so only then is the dialog shown.
            if ( warningDialog.pendingPhoto != null )
                warningDialog.show();
            // Once every child is processed, bulk mode ends and the header's check mark is worked
            // out from the first child's header value.
            if ( remainingCount == 0 ) {
                applyToAll = false;
                updateHeaderState(items.get(selectedHeader.selectedIndices.get(0)).count);
                refreshList();
            }
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            // A new dialog per run, marked as not remote, carrying the current print minimums.
            warningDialog = new ImageWarningDialog(PhotoSelectMainActivity.this);
            warningDialog.fromSns = false;
            warningDialog.minWidth = PhotoSelectMainActivity.this.minWidth;
            warningDialog.minHeight = PhotoSelectMainActivity.this.minHeight;
            warningDialog.pendingPhoto = null;
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Whether confirmed or not, the photo counts as handled. A confirmed photo is
                    // added with lowResolution set, and a new task is started because an AsyncTask
                    // instance can run only once.
                    ImageWarningDialog dl = (ImageWarningDialog) dialog;
                    if (dl.confirmed) {
                        PhotoStore.PhotoEntry photo = dl.pendingPhoto;
                        photo.selected = true;
                        SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                        sp.sourceType = sourceType;
                        sp.photoId = photo.id;
                        sp.lowResolution = true;
                        SelectedPhotos.selected.add(sp);

                        // If the user chose to apply the answer to all, the next run handles the
                        // rest in bulk mode without further prompts.
                        if ( dl.applyToAll )
                            applyToAll = true;
                        else
                            applyToAll = false;
                    }
                    remainingCount--;

                    new SelectionTask().execute();
                }
            });
        }
    }

    /**
     * A header is checked only when every photo under it is in the selection. The loop breaks at
     * the first photo not found, leaving i below the size. A header with no children stays at i ==
     * 0 == size and comes out checked.
     */
    public final void updateHeaderState(int headerPosition) {
        SelectableItem<Integer> header = items.get(headerPosition);

        int i;
        for ( i = 0; i < header.selectedIndices.size(); i ++ ) {
            // Each child index is a row in items, and that row's data is the photo's index in the
            // current source.
            int gallIdx = items.get(header.selectedIndices.get(i)).data;

            int fromsns = this.sourceType;
            // Photo ids come from PhotoStore for the gallery and from the source's photo list for
            // remote sources, and are matched together with the source type.
            Long photoId = fromsns == 0 ? PhotoStore.photos.elementAt(gallIdx).id
                    : SelectedPhotos.sources.elementAt(fromsns).photos.elementAt(gallIdx).id;

            int foundIndex = -1;
            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
            for ( int cntr = 0; cntr < selected.size(); cntr ++ ) {
                SelectedPhotos.SelectedPhoto sp = selected.get(cntr);
                if ( sp.photoId.equals(photoId) && sp.sourceType == fromsns ) {
                    foundIndex = cntr;
                    break;
                }
            }

            if ( foundIndex < 0 )
                break;
        }

        if ( i == header.selectedIndices.size() )
            header.checked = true;
        else
            header.checked = false;
    }

    /**
     * Deletes the saved selection that onTrimMemory writes and onCreate offers to restore: rows of
     * type 0 in PHOTOSELECT_INFO and of product_type 0 in PHOTOSELECT_ID_INFO.
     */
    public void clearSavedSelection() {
        SQLiteOpenHelper help = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
        SQLiteDatabase db = help.getWritableDatabase();
        db.delete("PHOTOSELECT_INFO", "type=" + 0, null);
        db.delete("PHOTOSELECT_ID_INFO", "product_type=" + 0, null);
        help.close();
    }

    @Override
    public void onClick(View v) {
        // Cases that return handle everything themselves. The four remote-source cases end with
        // break, which falls to the sortItems(0) call after the switch to rebuild the rows for the
        // new source.
        switch (v.getId()) {
        case R.id.btnAllRemoveSelected:
            // Gallery entries have their flags cleared before the list is emptied, so every row
            // shows as not picked.
            for (SelectedPhotos.SelectedPhoto sp : SelectedPhotos.selected) {
                if (sp.sourceType == 0) {
                    PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(sp.photoId);
                    photo.selected = false;
                } else {
                    SelectedPhotos.sources.elementAt(sp.sourceType).photos.elementAt(sp.photoId.intValue());
                }
            }

            // Header check marks are cleared directly, since no header can be full once the
            // selection is empty.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).checked) {
                    items.get(i).checked = false;
                }
            }
            SelectedPhotos.selected.clear();

            refreshList();
            return;

        // Select all first scans every photo not yet picked and lists all type, pixel and
        // file-size problems in one warning. It then hands the photos to processNextPhoto one by
        // one, starting at 0. Print resolution is not part of the scan and is checked photo by
        // photo later.
        case R.id.btnAllSelect: {
            int count;
            int fromsns = sourceType;

            // The count comes from the remote source's photoCount, or from the whole gallery or
            // one album depending on albumId.
            if (fromsns != 0) {
                count = SelectedPhotos.sources.elementAt(fromsns).photoCount;
            } else {
                if ( albumId < 0 )
                    count = PhotoStore.photos.size();
                else
                    count = PhotoStore.countPhotosInAlbum(albumId);
            }

            totalCount = count;
            final ImageWarningDialog imgWarning = new ImageWarningDialog(this);

            // Gallery photos are read in shown order through photoIndexes, while remote photos are
            // read by their list position i.
            for (int i = 0; i < totalCount; i++) {
                int width;
                int height;
                long fileSize;
                String filePath;
                String fileType;
                Long photoId;
                int source;

                if (sourceType == 0) {
                    PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndexes.get(i));
                    photoId = photo.id;
                    width = photo.width;
                    height = photo.height;
                    fileType = photo.extension;
                    filePath = photo.path;
                    fileSize = photo.fileSize;
                    source = 0;
                } else {
                    ImageSources.Photo simage = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
                    photoId = simage.id;
                    source = sourceType;
                    width = simage.width;
                    height = simage.height;
                    fileType = simage.extension;
                    filePath = simage.url;
                    fileSize = 31457280L;
                }

                if (source == 0) {
                    imgWarning.fromSns = false;
                } else {
                    imgWarning.fromSns = true;
                }

                // 이미 선택된 항목 찾기
                boolean isExist = false;
                ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                for (int cntr = 0; cntr < selected.size(); cntr++) {
                    SelectedPhotos.SelectedPhoto sp = selected.get(cntr);
                    if (sp.photoId.equals(photoId) && sp.sourceType == source) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    int procTemp;
                    // Swapped so width is the short side and height the long side before the
                    // limits are compared.
                    if (width > height) {
                        procTemp = height;
                        height = width;
                        width = procTemp;
                    }

                    // The first failing test gives the reason: a bad type gives "PNG", a side over
                    // 13000 gives "HIGH", and otherwise a file over 31457280 gives "SIZE".
                    if (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
                            || fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
                            || fileType.toLowerCase().equals("heif")) {
                        if (width <= 13000 && height <= 13000) {
                            if (fileSize > 31457280L) {
                                imgWarning.paths.add(filePath);
                                imgWarning.reasons.add("SIZE");
                            }
                        } else {
                            imgWarning.paths.add(filePath);
                            imgWarning.reasons.add("HIGH");
                        }
                    } else {
                        imgWarning.paths.add(filePath);
                        imgWarning.reasons.add("PNG");
                    }
                }
            }
            // The warning is shown only if the scan found problems. It has no dismiss listener, so
            // its answer does not change what processNextPhoto adds.
            if ( imgWarning.paths.size() > 0 ) {
                imgWarning.show();
            }

            processNextPhoto(0);
            return;
        }

        case R.id.btnBack:
            onBackPressed();
            return;

        case R.id.btnNext: {
            // Nothing picked shows a message and keeps the screen open.
            if (SelectedPhotos.selected.size() == 0) {
                MessageDialog msgDlg = new MessageDialog(this, "인화할 사진을 선택해 주십시오.");
                msgDlg.show();
                return;
            }

            if ( nextClicked ) return;
            nextClicked = true;

            // 선택 페이지에서 선택이 지워진 사진은, 지워진 상태로 나타나야 한다.
            for (int i = printInfo.mediaFiles.size() - 1; i >= 0; i--) {
                // Walks backwards so removing an entry never shifts one not yet visited. Entries
                // whose id is no longer in the selection are dropped, and ids are compared without
                // the source type.
                boolean isFoundPic = false;
                MediaFile mf = printInfo.mediaFiles.get(i);
                for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
                    if (SelectedPhotos.selected.get(k).photoId.equals(mf.id)) {
                        isFoundPic = true;
                    }
                }

                if ( !isFoundPic ) {
                    printInfo.mediaFiles.remove(mf);
                }
            }

            // 장바구니에서 추가 진입시 기존 항목을 앞쪽에 둔다.
            if (addPhoto) {
                // Copies the current entries aside and rebuilds the list as previous files
                // followed by those entries. With previous [A, B] and current [C], the result is
                // [A, B, C].
                ArrayList<MediaFile> temp = new ArrayList<>();
                for ( MediaFile mf: printInfo.mediaFiles ) {
                    temp.add(mf);
                }

                printInfo.mediaFiles.clear();
                for ( MediaFile mf : previousMediaFiles )
                    printInfo.mediaFiles.add(mf);

                for ( MediaFile mf : temp )
                    printInfo.mediaFiles.add(mf);
            }

            PhotoStore.PhotoEntry photo = null;
            ImageSources.Photo simage = null;
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();

            // Every picked photo becomes a new MediaFile appended to printInfo, carrying the print
            // size as its zoom level.
            for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(i);
                MediaFile mp = new MediaFile();
                mp.zoomLevel = printSize;

                if (sp.sourceType == 0) {
                    photo = PhotoStore.getPhoto(sp.photoId);
                    mp.fileName = photo.fileName;
                    mp.folderName = photo.folderPath;
                    mp.filePath = photo.path;
                    mp.fileSize = photo.fileSize;
                    mp.id = photo.id;
                    mp.imageInfo = mp.loadImageInfo();

                    // Bounds-only decoding reads the pixel size without loading the bitmap. A
                    // failure is ignored, and the sizes are left as the decode set them.
                    try {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mp.filePath, opt);
                        mp.widthPx = opt.outWidth;
                        mp.heightPx = opt.outHeight;
                    } catch(Exception e) {
                    }
                } else {
                    // Remote photo ids are positions in the source's photo list, so the id selects
                    // the photo directly.
                    simage = SelectedPhotos.sources.elementAt(sp.sourceType).photos.elementAt(sp.photoId.intValue());
                    mp.folderName = StoragePaths.sharePlatformDirs[sp.sourceType];
                    if (sp.sourceType != 2) {
                        mp.fileName = simage.url.split("\\?")[0].substring(7).replace("/", "_");
                    } else {
                        mp.fileName = simage.fileName;
                    }

                    mp.widthPx = simage.width;
                    mp.heightPx = simage.height;
                    // The local path is the source's share folder plus that name, which is where
                    // KakaoImportTask writes the download.
                    mp.filePath = mp.folderName + mp.fileName;
                    mp.id = simage.id;

                    // 아직 내려받지 않은 파일은 다운로드 목록에 넣는다.
                    if (!FileUtils.exists(new File(mp.filePath))) {
                        // urls and paths stay parallel: entry i is downloaded to path i.
                        urls.add( simage.url );
                        paths.add( mp.filePath );
                    } else {
                        mp.imageInfo = mp.loadImageInfo();
                    }
                }

                // Print dimensions are derived from the zoom level, which is the print size passed
                // in.
                mp.printWidth = ImageUtils.printWidth(mp.zoomLevel);
                mp.printHeight = ImageUtils.printHeight(mp.zoomLevel);

                MediaFilePreparer.prepare(mp);
                Log.e("PhotoSelect = " + mp.fileName, "width = " + mp.widthPx);
                Log.e("PhotoSelect = " + mp.fileName, "height = " + mp.heightPx);
                Log.e("PhotoSelect = " + mp.fileName, "Orientation = " + FileDownloader.getRotation(mp.filePath) );

                MediaFilePreparer.prepare(mp);

                // 장바구니 리스트에 선택한 사진 데이터 담기
                printInfo.mediaFiles.add(mp);
            }

            // If any file still has to be downloaded, leaving the screen is deferred to
            // KakaoImportTask.onPostExecute, which does the same as the code below once every file
            // is saved.
            if ( urls.size() > 0 ) {
                // URL로 된 이미지 파일을 다운로드하는 작업
                KakaoImportTask importTask = new KakaoImportTask();
                importTask.urls = urls;
                importTask.paths = paths;
                importTask.execute();
                return;
            }
            try {
                // When opened to add photos, the updated cart item goes back to the caller.
                if (addPhoto) {
                    Intent intent = new Intent();
                    intent.putExtra("PRINT_INFO", printInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0x00, 0x00);
                    return;
                }
                // 설정으로 넘어가기
                Intent intent = new Intent(PhotoSelectMainActivity.this, PrintSettingActivity.class);
                intent.putExtra("PRINT_INFO", printInfo);
                intent.putExtra("fromcart", fromCart);
                startActivity(intent);

                // The saved selection is cleared only after print settings are opened, so it is no
                // longer offered on the next visit.
                finish();
                overridePendingTransition(0x00, 0x00);

                clearSavedSelection();
            } catch(OutOfMemoryError e) {
                Toast.makeText(this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // A photoCount of 0 means the source has not been loaded, so its login screen is opened
        // with code 23. Otherwise the grid switches to Facebook, the sort button is hidden because
        // remote lists are not sorted, and photoIndexes is refilled.
        case R.id.btnSNSFacebook: {
            galleryListOpen = false;
            if ( SelectedPhotos.sources.elementAt(3).photoCount == 0 ) {
                // 페이스북 로그인으로 이동
                Intent intent = new Intent(this, FacebookLoginActivity.class);
                startActivityForResult(intent, 23 );
                overridePendingTransition(0x00, 0x00);
                return;
            }
            sourceType = 3;
            titleText.setText("페이스북");

            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            photoIndexes.clear();
            // The loop has no body. IndexHelper.addIndex in the update step is given photoIndexes
            // and i, and its return value becomes the next i.
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
            break;
        }

        case R.id.btnSNSGoogle: {
            galleryListOpen = false;

            // Same switch as Facebook, for source 2 with login request code 22.
            if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                Intent intent = new Intent(this, GoogleSignInActivity.class);
                startActivityForResult(intent, 22);
                overridePendingTransition(0x00, 0x00);
                return;
            }
            sourceType = 2;
            titleText.setText("구글드라이브");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            photoIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
            break;
        }

        case R.id.btnSNSInstagram: {
            galleryListOpen = false;
            // Same switch as Facebook, for source 4 with login request code 24.
            if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                // 인스타그램 로그인으로 이동
                Intent intent = new Intent(this, InstagramLoginActivity.class);
                startActivityForResult(intent, 24);
                overridePendingTransition(0x00, 0x00);
                return;
            }
            sourceType = 4;
            titleText.setText("인스타그램");

            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            photoIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
            break;
        }

        case R.id.btnSNSKakao: {
            galleryListOpen = false;

            // Same switch as Facebook, for source 1 with login request code 21.
            if ( SelectedPhotos.sources.elementAt(1).photoCount == 0 ) {
                Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
                startActivityForResult(intent, 21);
                overridePendingTransition(0x00, 0x00);
                return;
            }
            sourceType = 1;
            titleText.setText("카카오스토리");

            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            photoIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
            break;
        }

        // 갤러리 목록 열기/닫기
        case R.id.btnSNSPhone:
        case R.id.txtDetailTitle:
            // While the album list is open, this closes it by going back to the current source.
            // For the gallery the album list is rebuilt, which clicks the current album again. For
            // a remote source that source's button goes back through onClick.
            if (galleryListOpen) {
                galleryListOpen = false;
                int fromsns = sourceType;
                if (fromsns == 0) {
                    buildGalleryList();
                    return;
                }
                int snsIndex;
                if (fromsns == 1) {
                    snsIndex = R.id.btnSNSKakao;
                } else if (fromsns == 2) {
                    snsIndex = R.id.btnSNSGoogle;
                } else if (fromsns == 3) {
                    snsIndex = R.id.btnSNSFacebook;
                } else {
                    if (fromsns != 4) {
                        return;
                    }
                    snsIndex = R.id.btnSNSInstagram;
                }
                // For a loaded remote source this reaches the source's case, whose break leads to
                // sortItems(0).
                onClick(findViewById(snsIndex));
                return;
            }
            ((TextView)findViewById(R.id.txtDetailTitle)).setText("모든 사진");
            subPhoneLayout.setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
            imageLayout.setVisibility(View.GONE);
            snsBottomLayout.setVisibility(View.VISIBLE);
            galleryListOpen = true;
            return;

        case R.id.txtSortType: {
            // The picked entry becomes sortType and rebuilds the rows. Entry 0 is newest first and
            // entry 1 oldest first.
            AlertDialog.Builder sortDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            sortDlg.setTitle("정렬방식선택");
            sortDlg.setItems(sortNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sortType = which;
                    sortItems(which);
                }
            });
            sortDlg.create().show();
            return;
        }

        default:
            return;
        }
        // Reached only by the remote-source cases that switched the grid.
        sortItems(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        // A missing PRINT_INFO leaves printInfo null. The addPhoto block below catches the
        // resulting NullPointerException.
        printInfo = (CartItem2) getIntent().getSerializableExtra("PRINT_INFO");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        addPhoto = getIntent().getBooleanExtra("addPhoto", false);
        printSize = getIntent().getIntExtra("PRINT_SIZE", 0);

        // 인화 크기별 최소 해상도
        switch(printSize) {
        case 0:	minWidth = 525;	minHeight = 600;	break;
        case 1:	minWidth = 525;	minHeight = 750;	break;
        case 2:
        case 3:
                minWidth = 600;	minHeight = 900;	break;
        case 4:	minWidth = 750;	minHeight = 1050;	break;
        case 5:	minWidth = 900;	minHeight = 1200;	break;
        case 6:	minWidth = 1200;	minHeight = 1500;	break;
        case 7:	minWidth = 1500;	minHeight = 2100;	break;
        case 8:	minWidth = 1650;	minHeight = 2100;	break;
        case 9:	minWidth = 1800;	minHeight = 2550;	break;
        case 10:
            minWidth = 1275;
            minHeight = 1650;
            break;
        default:
            break;
        }

        // 추가 진입 처리
        if ( addPhoto ) {
            // Adding photos starts from an empty selection. The cart item's files move to
            // previousMediaFiles and are put back in front on Next.
            try {
                SelectedPhotos.selected.clear();
                previousMediaFiles.clear();
                for ( MediaFile f : printInfo.mediaFiles ) {
                    previousMediaFiles.add(f);
                }
                printInfo.mediaFiles.clear();
            } catch(NullPointerException e ) {
                e.printStackTrace();
            }
        }

        (titleText = (TextView)findViewById(R.id.txtDetailTitle)).setOnClickListener( this );

        galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout)findViewById(R.id.layoutLoading);
        ImageView imgLoading = (ImageView)findViewById(R.id.imgLoading);     // 로딩화면에 표시되는 이미지
        // The loading overlay shows an animated raw resource through Glide.
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
        com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(imageViewTarget);

        RelativeLayout layoutNewLoading = (RelativeLayout)findViewById(R.id.layoutNewLoading);

        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        ScrollView ss = (ScrollView) findViewById(R.id.GalleryList);
        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        GridView gallery_grid = (GridView)findViewById(R.id.ImageGrid);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener( this );
        findViewById(R.id.btnNext).setOnClickListener( this );
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener( this );
        findViewById(R.id.btnAllSelect).setOnClickListener( this );
        findViewById(R.id.txtSortType).setOnClickListener( this );

        findViewById(R.id.btnSNSPhone).setOnClickListener( this );
        findViewById(R.id.btnSNSKakao).setOnClickListener( this );
        findViewById(R.id.btnSNSGoogle).setOnClickListener( this );
        findViewById(R.id.btnSNSFacebook).setOnClickListener( this );
        findViewById(R.id.btnSNSInstagram).setOnClickListener( this );

        if ( PhotoStore.photos.size() > 0 )
            titleText.setText("모든 사진");
        // Creates the adapter over the still-empty row list so later refreshes only rebind.
        refreshList();

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The select-all button is hidden in this layout.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts the wait chain: loaded photos, then a measured layout, then the album list.
        loadWaitHandler.sendEmptyMessageDelayed(0, 50);

        // 저장해 둔 이전 선택 내역 복원 여부 확인
        if (!addPhoto) {
            // A saved selection of type 0 triggers a restore question. PhotoSelectDismissListener
            // receives the saved list and acts on the answer.
            PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
            dbAdapter.open();
            ArrayList<SelectedPhotos.SelectedPhoto> photoInfoList = dbAdapter.loadSelection(0);
            dbAdapter.selectDb.close();
            if (photoInfoList.size() > 0) {
                Dialog dlg3 = new ConfirmDialog3(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
                dlg3.setOnDismissListener( new PhotoSelectDismissListener(this, photoInfoList));
                dlg3.show();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI goes to the background and the auto-save preference is on (default true),
        // the selection is saved as type 0. This is the list onCreate later offers to restore and
        // clearSavedSelection removes.
        if ( level == TRIM_MEMORY_UI_HIDDEN
                && Boolean.valueOf(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) ) {
            PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
            dbAdapter.open();
            dbAdapter.saveSelection(SelectedPhotos.selected, 0);
            dbAdapter.selectDb.close();
        }
    }

    /**
     * Updates the count line and the strip of picked thumbnails. The line shows the picked count
     * over the whole gallery size, in two colours through HTML.
     */
    public final void refreshSelectedBar() {
        final HorizontalListView lv = (HorizontalListView)findViewById(R.id.selPhotoListView);
        if ( findViewById(R.id.txtSelInfo) != null ) {
            if ( SelectedPhotos.selected == null ) return;

            TextView txtSelInfo = (TextView)findViewById(R.id.txtSelInfo);
            StringBuilder str = new StringBuilder();
            str.append("<font color='#ffc73c'>");
            ImageHelper.appendListSize(SelectedPhotos.selected, str, "</font>장 / <font color='#ffffff'>");
            str.append(PhotoStore.photos.size());
            str.append("</font>장");
            txtSelInfo.setText(Html.fromHtml(str.toString()));

            // The strip adapter is made once. Each thumbnail's tag holds its SelectedPhoto, and
            // the delete listener removes that photo and redraws.
            if ( selectedPhotoAdapter == null ) {
                View.OnClickListener delLsn = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectedPhotos.SelectedPhoto photo = (SelectedPhotos.SelectedPhoto)v.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, photo);
                        if (photo.sourceType == 0) {
                            PhotoStore.PhotoEntry image = PhotoStore.getPhoto(photo.photoId);
                            image.selected = false;
                            try {
                                // listPosition comes from the last sortItems run. Its header is
                                // updated only when that row is this photo's in the list now shown.
                                int pos = image.listPosition;
                                // listPosition is read only after pos < items.size(), that row's
                                // type and its photo are confirmed. Any other failure is caught
                                // below.
                                if (sourceType == 0 && pos < items.size() && items.get(pos).itemType == 2
                                        && PhotoStore.photos.elementAt(items.get(pos).data) == image) {
                                    updateHeaderState(items.get(pos).count);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SelectedPhotos.sources.elementAt(photo.sourceType).photos.get(photo.photoId.intValue());
                        }

                        refreshList();
                    }
                };

                lv.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, delLsn, displayOptions, imageLoader));
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            (new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // Runs 300 ms later and passes the selection with an 80 dp icon size, in
                    // pixels, to size the strip to the list.
                    int iconSize = FileDownloader.dpToPx(PhotoSelectMainActivity.this, 80.0F);
                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, iconSize, lv);

                    return true;
                }

            })).sendEmptyMessageDelayed(0x00, 300);
        }
    }

    // 전체 선택: index번째 사진부터 차례로 검사하며 선택한다.
    public void processNextPhoto(int index) {
        // The loading overlay is shown only when a pass starts at 0, and every path that ends the
        // pass hides it again.
        if ( index == 0 && findViewById(R.id.layoutLoading) != null ) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        currentIndex = index;
        final ImageWarningDialog imgWarning = new ImageWarningDialog(this);
        // Past the last photo: redraw the strip and the rows, hide the overlay and drop any
        // pending loading message.
        if (currentIndex >= totalCount) {
            refreshSelectedBar();    // 하단 선택된 사진 영역새로고침
            refreshList();    // 사진목록 새로고침

            if ( findViewById(R.id.layoutLoading) != null )
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0x00);
            return;
        }
        // Bulk mode walks every photo from 0 again and adds each one not yet picked that passes
        // type, pixel and file-size limits. The print resolution is also required unless the last
        // answer was to accept low-resolution photos.
        if (applyToAll) {
            boolean autoSelected = autoAccepted;
            int count;

            int fromsns = sourceType;
            if (fromsns != 0) {
                count = SelectedPhotos.sources.elementAt(fromsns).photoCount;
            } else {
                if (albumId < 0) {
                    count = PhotoStore.photos.size();
                } else {
                    count = PhotoStore.countPhotosInAlbum(albumId);
                }
            }

            for (int i = 0; i < count; i++) {
                SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                PhotoStore.PhotoEntry photo;
                int width;
                int height;
                long fileSize;
                String fileType;

                if (sourceType == 0) {
                    photo = PhotoStore.photos.elementAt(photoIndexes.get(i));
                    width = photo.width;
                    height = photo.height;
                    sp.sourceType = 0;
                    sp.photoId = photo.id;
                    fileType = photo.extension;
                    fileSize = photo.fileSize;
                } else {
                    ImageSources.Photo simage = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
                    width = simage.width;
                    height = simage.height;
                    sp.sourceType = sourceType;
                    sp.photoId = simage.id;
                    fileType = simage.extension;
                    photo = null;
                    fileSize = 31457280L;
                }

                if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
                    int procTemp;
                    if (width > height) {
                        procTemp = width;
                        width = height;
                        height = procTemp;
                    }

                    // JPG, PNG, HEIC가 아니거나 가로,세로 사이즈가 13000 넘어가면 선택에서 제외
                    if ((fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
                            || fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
                            || fileType.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                            && fileSize <= 31457280L && (autoSelected || width >= minWidth && height >= minHeight)) {
                        SelectedPhotos.selected.add(sp);

                        if (sourceType == 0) {
                            photo.selected = true;
                        }
                    }
                }

                // findHeaderIndex(i) gives the row of the i-th shown photo, and that row's count
                // gives its header.
                updateHeaderState(items.get(findHeaderIndex(i)).count);
            }
            // After the bulk pass, applyToAll is cleared, so the next select-all asks again.
            refreshList();
            refreshList();

            applyToAll = false;

            if ( findViewById(R.id.layoutLoading) != null )
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0x00);
            return;
        }

        // Single-photo path: the photo at currentIndex is checked, added if it meets every limit,
        // or held for a warning if it is below the print resolution.
        final SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
        PhotoStore.PhotoEntry photo;
        int width;
        int height;
        long fileSize;
        String filePath;
        String fileType;

        int fromsns = sourceType;
        if (fromsns == 0) {
            photo = PhotoStore.photos.elementAt(photoIndexes.get(currentIndex));
            if (photo.width == 0 || photo.height == 0) {
                photo.loadSize();
                photo.orientation = ImageUtils.readOrientation(photo.path);
            }
            sp.photoId = photo.id;
            sp.sourceType = 0;
            width = photo.width;
            height = photo.height;
            fileType = photo.extension;
            filePath = photo.path;
            fileSize = photo.fileSize;
        } else {
            ImageSources.Photo simage = SelectedPhotos.sources.elementAt(fromsns).photos.get(currentIndex);
            sp.photoId = simage.id;
            sp.sourceType = sourceType;
            width = simage.width;
            height = simage.height;
            fileType = simage.extension;
            // For a remote photo the path shown in the warning is its local save path.
            filePath = StoragePaths.sharePlatformDirs[sp.sourceType] + simage.fileName;
            photo = null;
            fileSize = 31457280L;
        }

        // The warning is marked remote for any source other than the gallery.
        imgWarning.fromSns = sp.sourceType != 0;

        if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
            int procTemp;
            if (width > height) {
                procTemp = height;
                height = width;
                width = procTemp;
            }

            // JPG, PNG, HEIC가 아니거나 가로,세로 사이즈가 13000 넘어가면 선택에서 제외
            if ((fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
                    || fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
                    || fileType.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                    && fileSize <= 31457280L) {
                // A photo that meets the print minimum is added with lowResolution false, and the
                // pass moves on.
                if (width >= minWidth && height >= minHeight) {
                    if (sp.sourceType == 0) {
                        photo.selected = true;
                    }
                    sp.lowResolution = false;
                    SelectedPhotos.selected.add(sp);

                    currentIndex++;
                    if (currentIndex >= totalCount) {
                        refreshSelectedBar();    // 하단 선택된 사진 영역새로고침
                        refreshList();    // 사진목록 새로고침

                        if (findViewById(R.id.layoutLoading) != null)
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                        loadingHandler.removeMessages(0x00);
                        return;
                    }

                    // Settles the header of the photo just added before recursing.
                    updateHeaderState(items.get(findHeaderIndex(currentIndex - 1)).count);
                    processNextPhoto(currentIndex);
                } else {
                    // The gallery flag is set before the user answers, and the dismiss listener
                    // clears it again if the warning is declined.
                    if (sp.sourceType == 0) {
                        PhotoStore.photos.elementAt(photoIndexes.get(currentIndex)).selected = true;
                    } else {
                        SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
                    }

                    // The warning reports the short and long sides against the print minimums with
                    // reason "LOW".
                    imgWarning.minWidth = minWidth;
                    imgWarning.minHeight = minHeight;
                    imgWarning.imageWidth = width;
                    imgWarning.imageHeight = height;
                    imgWarning.paths.add(filePath);
                    imgWarning.reasons.add("LOW");
                }
            } else {
                // Photos failing type, pixel or file-size limits are skipped without a prompt.
                currentIndex++;
                if (currentIndex >= totalCount) {
                    refreshSelectedBar();    // 하단 선택된 사진 영역새로고침
                    refreshList();    // 사진목록 새로고침

                    if (findViewById(R.id.layoutLoading) != null)
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                    loadingHandler.removeMessages(0x00);
                    return;
                }

                updateHeaderState(items.get(findHeaderIndex(currentIndex - 1)).count);
                processNextPhoto(currentIndex);
            }
        } else {
            // Photos already picked are skipped, and the pass moves on.
            currentIndex++;
            if (currentIndex >= totalCount) {
                refreshSelectedBar();    // 하단 선택된 사진 영역새로고침
                refreshList();    // 사진목록 새로고침

                if (findViewById(R.id.layoutLoading) != null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                loadingHandler.removeMessages(0x00);
                return;
            }

            updateHeaderState(items.get(findHeaderIndex(currentIndex - 1)).count);
            processNextPhoto(currentIndex);
        }

        // paths is filled only in the low-resolution branch. The other branches have already
        // recursed or finished and reach here with an empty list.
        if (imgWarning.paths.size() > 0) {
            imgWarning.show();
            final PhotoStore.PhotoEntry photoTemp = photo;
            imgWarning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog dl = (ImageWarningDialog) dialog;
                    // Confirming adds the photo with lowResolution set. autoAccepted keeps the
                    // answer so that bulk mode, if chosen, admits or refuses the other
                    // low-resolution photos the same way.
                    if (dl.confirmed) {
                        if (sp.sourceType == 0) {
                            photoTemp.selected = true;
                        }
                        sp.lowResolution = true;
                        SelectedPhotos.selected.add(sp);

                        autoAccepted = true;
                    } else {
                        if (sp.sourceType == 0) {
                            photoTemp.selected = false;
                        }
                        autoAccepted = false;
                    }

                    if (dl.applyToAll)
                        applyToAll = true;
                    else
                        applyToAll = false;

                    // The pass resumes with the next photo, or finishes with the same clean-up as
                    // the other paths.
                    currentIndex = currentIndex + 1;
                    if (currentIndex < totalCount) {
                        updateHeaderState(items.get(findHeaderIndex(currentIndex - 1)).count);
                        processNextPhoto(currentIndex);
                        return;
                    }
                    refreshSelectedBar();    // 하단 선택된 사진 영역새로고침
                    refreshList();    // 사진목록 새로고침

                    if (findViewById(R.id.layoutLoading) != null)
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                    loadingHandler.removeMessages(0x00);
                }
            });
        }
    }

    /**
     * Code 10 is the zoom viewer. Codes 21 to 24 are the login screens for Kakao,
     * Google, Facebook and Instagram, and each switches to the matching source 1 to 4.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled login leaves the current source
        // in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                refreshList();
            } else {
                if (requestCode == 21) {
                    sourceType = 1;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    // Same refill as in onClick, now that the login has loaded the source's
                    // photos.
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                } else if (requestCode == 22) {
                    sourceType = 2;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                } else if (requestCode == 23) {
                    sourceType = 3;
                    titleText.setText("페이스북");

                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                } else {
                    if (requestCode != 24) {
                        return;
                    }
                    sourceType = 4;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                }
                // Rebuilds the rows as a plain list for the new source.
                sortItems(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Adding photos returns RESULT_CANCELED, and a visit from the cart reopens the cart. Both
        // close at once. Otherwise a confirm dialog decides, and only a confirmed exit finishes
        // and clears the saved selection.
        if (addPhoto) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
        } else if ( fromCart ) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);
        } else {
            Dialog cd = new ConfirmDialog(this, "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?");
            cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface i) {
                    boolean resCode = ((ConfirmDialog)i).confirmed;
                    if ( resCode ) {
                        finish();

                        overridePendingTransition(0x00, 0x00);
                        clearSavedSelection();
                    }
                }
            });
            cd.show();
            return;
        }

        finish();
        overridePendingTransition(0x00, 0x00);
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( firstResume == false ) {
            // The album list is rebuilt only when reloadPhotos returns true.
            if (reloadPhotos()) {
                buildGalleryList();
            }
        } else
            firstResume = false;
    }

    /**
     * Fills the album list: row 0 is "all photos" with tag -1, followed by one row per album
     * tagged with its id. Row and cover image share the same click behaviour. After each row is
     * built, it may be clicked at once to restore the current album.
     */
    public final void buildGalleryList() {
        galleryListLayout.removeAllViews();
        String label;
        int count = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < count + 1; i ++) {
            View gridItem = inflater.inflate(R.layout.selgallery_item, null);

            int albumIndex;

            if (i == 0) {
                label = "모든 사진";
                ((TextView)gridItem.findViewById(R.id.txtGalleryName)).setText(label);
                TextView txtCount = (TextView) gridItem.findViewById(R.id.txtTotalCount);
                StringBuilder tx_str = new StringBuilder();
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, tx_str, "장", txtCount);

                // 가장 최신 앨범의 대표 사진을 표시한다.
                if ( PhotoStore.albums.size() > 0 ) {
                    // Uses the first album's cover. A missing photo or a failed image load is
                    // ignored so the row still appears.
                    PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(uri, (ImageView) gridItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    }
                    // 썸네일이 지워지거나 도중에 사진이 지워지면 예외 발생
                    catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // -1 is the tag that later makes albumId negative, meaning every photo.
                albumIndex = -1;
            } else {
                PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                albumIndex = album.id;

                label = album.name;

                ((TextView)gridItem.findViewById(R.id.txtGalleryName)).setText(label);

                TextView txtCount = (TextView) gridItem.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", txtCount);

                try {
                    String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                    imageLoader.displayImage(uri, (ImageView) gridItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                }
                // 썸네일이 지워지거나 도중에 사진이 지워지면 예외 발생
                catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            gridItem.setTag(Integer.valueOf(albumIndex));
            gridItem.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag becomes albumId. An album id that no longer exists leaves the
                    // list open.
                    albumId = (Integer)view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if ( albumId >= 0 ) {
                        album = PhotoStore.getAlbum(albumId);
                        if ( album == null ) return;

                        titleText.setText(album.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // photoIndexes is refilled with the positions of every gallery photo, or only
                    // those of the chosen album.
                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry p = PhotoStore.photos.elementAt(i);

                        if ((albumId < 0) || (p.albumId == albumId)) {
                            photoIndexes.add(Integer.valueOf(i));
                        }
                    }

                    galleryListOpen = false;
                    // Choosing an album always switches back to the gallery, then redraws from the
                    // top in the current sort order.
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortItems(sortType);
                }
            } );

            // The cover image gets the same handler. tagAndFind is given albumIndex, and the
            // handler reads the view's tag, so the image carries the row's album id.
            ThumbnailLoader.tagAndFind(albumIndex, gridItem.findViewById(R.id.imgGalleryPhoto), gridItem, R.id.imgGalleryPhoto).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    albumId = (Integer)view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if ( albumId >= 0 ) {
                        album = PhotoStore.getAlbum(albumId);
                        if ( album == null ) return;

                        titleText.setText(album.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry p = PhotoStore.photos.elementAt(i);

                        if ((albumId < 0) || (p.albumId == albumId)) {
                            photoIndexes.add(Integer.valueOf(i));
                        }
                    }

                    galleryListOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortItems(sortType);
                }
            });

            // 처음에는 모든 사진을, 이후에는 현재 앨범을 다시 선택한다.
            if ( !firstLoad && albumId >= 0 || i != 0 ) {
                if ( albumIndex == albumId ) {
                    gridItem.callOnClick();
                }
            } else {
                gridItem.callOnClick();

                firstLoad = false;
            }

            // The last row hides its divider.
            if ( i == count ) gridItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            galleryListLayout.addView(gridItem, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Loads Instagram images with the stored token: it reads the account's media count, then pages
     * through the media list, and reads each image's size by fetching it. When it finishes, source
     * 4's photo list is rebuilt from the parallel instagram lists.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
        public boolean success = true;
        public ProgressDialog loadingDialog = null;

        @Override
        protected void onPreExecute() {
            instagramLoading = true;
            // Failures creating or showing the progress dialog are ignored, and the load goes on.
            try {
                loadingDialog = new ProgressDialog(PhotoSelectMainActivity.this);
                loadingDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Long doInBackground(URL... urls) {
            try {
                // 1. 인스타 유저 정보와 미디어 개수 획득
                ArrayList<RequestParam> lstReqParam = new ArrayList<>();
                InstagramApiClient httpClient = new InstagramApiClient(instagramToken);
                lstReqParam.add(new ApiParam("fields", "account_type,id,media_count,username"));
                // The media_count from /me bounds the paging below. An empty reply counts as 0,
                // which ends the loop after the first page.
                String strRes = httpClient.request("GET", "/me", lstReqParam);
                int nMediaCount;
                if (!strRes.equals("")) {
                    JSONObject joUs = (JSONObject) new JSONTokener(strRes).nextValue();
                    if (joUs.has("id")) {
                        joUs.getString("id");
                    }
                    if (joUs.has("media_count")) {
                        nMediaCount = joUs.getInt("media_count");
                    } else {
                        nMediaCount = 0;
                    }
                } else {
                    nMediaCount = 0;
                }

                // 2. 사진 목록 갖고오기
                lstReqParam.clear();
                // Asks for up to 100 items per page with the fields read below, including the
                // children of carousel posts.
                lstReqParam.add(new ApiParam("limit", String.valueOf(100)));    // 100까지 가져옴
                lstReqParam.add(new ApiParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                String strMedia = new InstagramApiClient(instagramToken).request("GET", "/me/media", lstReqParam).replace("\n", "")
                        .replace("\r", "");

                // 3. 사진 개수가 다 채워지지 않았고, 다음 페이지가 있으면 반복
                Boolean bCountFlag = false;
                // Each pass parses the page in strMedia, fetches the next page into strMedia
                // before reading this page's data, and continues while the cap and media count are
                // not reached and a next page existed.
                do {
                    if (!strMedia.equals("")) {
                        strMedia = strMedia.replace("\n", "").replace("\r", "");
                        JSONArray jaData = null;
                        JSONObject jo = null;

                        try {
                            jo = (JSONObject) new JSONTokener(strMedia).nextValue();
                        } catch (Exception e) {}

                        // 다음페이지 URL 얻기
                        JSONObject jaPaging;
                        if (jo != null) {
                            // A reply without "paging" has no next page.
                            jaPaging = jo.optJSONObject("paging");
                        } else {
                            jaPaging = null;
                        }

                        // No next link, or an unparsable page, ends the paging after this page.
                        if (jaPaging != null && jaPaging.has("next")) {
                            bCountFlag = true;
                            String nextPageUrl = jaPaging.getString("next");
                            strMedia = FileDownloader.fetchString(PhotoSelectMainActivity.this, nextPageUrl);
                        } else {
                            bCountFlag = false;
                        }

                        int nSizeJaData;
                        if (jo != null) {
                            jaData = jo.getJSONArray("data");
                            nSizeJaData = jaData.length();
                        } else {
                            nSizeJaData = 0;
                        }

                        if (instagramUrls.size() < maxPhotoCount && jaData != null) {
                            for (int i = 0; i < nSizeJaData && instagramUrls.size() < maxPhotoCount; i++) {
                                // 중복된 ID는 건너뛰고 나머지를 파싱한다
                                String strAlreadyImgIdx = jaData.getJSONObject(i).getString("id");
                                // An id already in the list is skipped and the rest of the page is
                                // read. The lists persist across runs, so a later load started by
                                // scrolling skips what it already has this way.
                                if ( instagramIds.contains(strAlreadyImgIdx) ) continue;

                                JSONObject imageJo = jaData.getJSONObject(i);

                                if (imageJo.getString("media_type").equals("IMAGE")) {
                                    String strImgUrl = imageJo.getString("media_url");
                                    // A URL already present ends this page's loop, not just this
                                    // item.
                                    if (instagramUrls.contains(strImgUrl)) {
                                        break;
                                    }
                                    instagramUrls.add(strImgUrl);

                                    // 미디어 객체에 크기 정보가 없어 이미지를 받아 크기를 구한다.
                                    int[] size = ImageUtils.readImageSize(strImgUrl);
                                    int nWidth = size[0];
                                    instagramWidths.add(nWidth);
                                    int nHeight = size[1];
                                    instagramHeights.add(nHeight);

                                    instagramThumbUrls.add(strImgUrl);

                                    // 사진 촬영일자 설정
                                    String strTimeStamp = imageJo.getString("timestamp");
                                    // Timestamps with a zone offset are reformatted to
                                    // year.month.day for the photo's date.
                                    Date capDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strTimeStamp);
                                    strTimeStamp = new SimpleDateFormat("yyyy.MM.dd").format(capDate);
                                    instagramDates.add(strTimeStamp);

                                    String imgIdx = imageJo.getString("id");
                                    instagramIds.add(imgIdx);
                                } else if (imageJo.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    // 사진 촬영일자 설정
                                    String strTimeStamp = imageJo.getString("timestamp");
                                    Date capDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strTimeStamp);
                                    strTimeStamp = new SimpleDateFormat("yyyy.MM.dd").format(capDate);

                                    String strAlbumIdx = imageJo.getString("id");

                                    // Carousel children share the parent's date. Only IMAGE
                                    // children are added, and each one counts toward the cap.
                                    if (imageJo.has("children")) {
                                        JSONArray albumDataJarr = imageJo.getJSONObject("children").getJSONArray("data");

                                        for (int j = 0; j < albumDataJarr.length() && instagramUrls.size() < maxPhotoCount; j++) {
                                            JSONObject imgJo = albumDataJarr.getJSONObject(j);
                                            imgJo.getString("id");
                                            if (imgJo.getString("media_type").equals("IMAGE")) {
                                                String strChildImgUrl = imgJo.getString("media_url");
                                                if (instagramUrls.contains(strChildImgUrl)) {
                                                    break;
                                                }
                                                instagramUrls.add(strChildImgUrl);

                                                int[] size = ImageUtils.readImageSize(strChildImgUrl);
                                                int nWidth = size[0];
                                                instagramWidths.add(nWidth);
                                                int nHeight = size[1];
                                                instagramHeights.add(nHeight);

                                                instagramThumbUrls.add(strChildImgUrl);
                                                instagramDates.add(strTimeStamp);

                                                // Child ids are the album id, "_" and the child
                                                // index. For parent "P" with children image, video,
                                                // image, the ids become "P_0" and "P_2". The video
                                                // child still advances j.
                                                instagramIds.add(strAlbumIdx + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        bCountFlag = false;
                    }
                } while (instagramUrls.size() < maxPhotoCount && (instagramUrls.size() < nMediaCount && bCountFlag));
            } catch (Exception e) {
                // Any failure, from the network, JSON or date parsing, marks the load failed.
                // onPostExecute then shows a message and closes the screen.
                success = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                // Errors in this method are caught below and silently ignored.
                if (loadingDialog != null) loadingDialog.dismiss();

                if (!success) {
                    Toast.makeText(PhotoSelectMainActivity.this, "인스타그램 로그인에 문제가 있습니다. " +
                            "인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Source 4 is rebuilt from scratch with id = list position, which is what Next
                    // relies on when it looks up a remote photo by id.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ImageSources.Photo photo = new ImageSources.Photo();
                        photo.id = i;
                        photo.mediaId = instagramIds.get(i);
                        photo.url = instagramUrls.get(i);
                        photo.previewUrl = instagramThumbUrls.get(i);
                        photo.thumbnailUrl = instagramThumbUrls.get(i);
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] strFileTypeArr = photo.url.split("\\?");
                        // The extension is the text after the last dot of the URL path without its
                        // query, so .../b.jpg?x=1 gives "jpg".
                        photo.extension = strFileTypeArr[0].substring(strFileTypeArr[0].lastIndexOf(".") + 1);
                        photo.width = instagramWidths.get(i);
                        photo.height = instagramHeights.get(i);
                        photo.date = instagramDates.get(i);

                        SelectedPhotos.sources.elementAt(4).photos.add(photo);
                    }

                    photoIndexes.clear();
                    // Refills photoIndexes with positions 0 to n - 1 and shows them unsorted.
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i ++) {
                        photoIndexes.add(i);
                    }

                    sortItems(0);
                    // Cleared only after a successful load, which lets the next scroll to the
                    // bottom start another one.
                    instagramLoading = false;
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // URL로 된 이미지 파일을 내려받아 저장한 뒤 다음 화면으로 넘어간다.
    public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
        public int downloadCount;
        public ArrayList<String> paths = new ArrayList<>();
        public ArrayList<String> urls = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < paths.size(); i++) {
                String strUrl = urls.get(i);
                String strPath = paths.get(i);
                try {
                    URL url = new URL(strUrl);
                    File file = new File(strPath);
                    // The body is read one byte at a time into a buffer that doubles when full,
                    // growing 50, 100, 200 and so on, and is then written to the file in one call.
                    InputStream inputStream = url.openConnection().getInputStream();
                    BufferedInputStream stream = new BufferedInputStream(inputStream);
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    byte[] buffer = new byte[50];
                    int length = 0;
                    try {
                    while (true) {
                        int read = stream.read();
                        if (read == -1) {
                            break;
                        }
                        int newLength = length + 1;
                        if (newLength > buffer.length) {
                            // Growth is at least to newLength, and existing bytes are copied
                            // before the swap.
                            byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
                            System.arraycopy(buffer, 0, grown, 0, length);
                            buffer = grown;
                        }
                        buffer[length] = (byte) read;
                        length = newLength;
                    }
                    } finally {
                        stream.close();
                    }
                    // Only length bytes are written, not the spare capacity of the buffer.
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
                    // A file counts only after it has been written completely.
                    downloadCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A shortfall closes the picker below with no result, as Next runs only once.
            if (downloadCount != paths.size()) {
                Log.e("TEST", "Kakao file importing error.");
            }
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);
            // Any missing file closes the screen without a result and without reaching print
            // settings.
            if (downloadCount != paths.size()) {
                Toast.makeText(PhotoSelectMainActivity.this, "사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            try {
                // Same exit as Next: the result goes back when adding photos, otherwise print
                // settings open.
                if (addPhoto) {
                    Intent intent = new Intent();
                    intent.putExtra("PRINT_INFO", printInfo);
                    setResult(RESULT_OK, intent);
                } else {
                    Intent intent = new Intent(PhotoSelectMainActivity.this, PrintSettingActivity.class);
                    intent.putExtra("PRINT_INFO", printInfo);
                    intent.putExtra("fromcart", fromCart);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(0, 0);
            } catch (OutOfMemoryError e) {
                Toast.makeText(PhotoSelectMainActivity.this,
                        "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before the run so the comparison in onPostExecute counts only this run's
            // files.
            downloadCount = 0;
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }
    }

    // 목록에서 photoPosition번째 사진이 있는 위치를 찾는다.
    public final int findHeaderIndex(int photoPosition) {
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemType == 2) {
                if (photoIndexes.get(photoPosition).intValue() == items.get(i).data.intValue()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Rebuilds items. For the gallery, photoIndexes is sorted by the given index and grouped under
     * a header each time the date text changes, and every header's check mark is settled. Remote
     * sources get one photo row per index, in order, with no headers.
     */
    public final void sortItems(int index) {
        items.clear();

        if (sourceType == 0) {
            if (index == 0) {
                // Index 0 puts the newest createdAt first and index 1 the oldest. Index 2 and any
                // other value compare dateText strings instead, descending for 2 and ascending
                // otherwise.
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoStore.photos.elementAt(b).createdAt.compareTo(PhotoStore.photos.elementAt(a).createdAt);
                    }
                });
            }
            else if (index == 1) {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoStore.photos.elementAt(a).createdAt.compareTo(PhotoStore.photos.elementAt(b).createdAt);
                    }
                });
            }
            else if (index == 2) {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoStore.photos.elementAt(b).dateText.compareTo(PhotoStore.photos.elementAt(a).dateText);
                    }
                });
            } else {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoStore.photos.elementAt(a).dateText.compareTo(PhotoStore.photos.elementAt(b).dateText);
                    }
                });
            }

            // 날짜가 바뀔 때마다 헤더를 만들고 그 아래에 사진을 넣는다.
            SelectableItem<Integer> headerItem = null;
            // "-1" never equals a real date text, so the first shown photo always opens a header.
            String dt = "-1";
            int tmpYear = 0;
            int groupId = -1;
            String strText = "";
            for (int i = 0; i < photoIndexes.size(); i++) {
                // Hidden gallery photos get no row at all.
                Boolean b = PhotoStore.photos.elementAt(photoIndexes.get(i)).visible;
                if (b != null && b == false) continue;

                String dateStr = PhotoStore.photos.elementAt(photoIndexes.get(i)).dateText;
                if (!dt.equals(dateStr)) {
                    // An empty date or "1970.1.1" keeps the no-date label. Otherwise the text is
                    // split on dots, or on hyphens if that gives fewer than three parts.
                    strText = "촬영일 없음";
                    if (!dateStr.equals("") && !dateStr.equals("1970.1.1")) {
                        String[] Time = dateStr.split("\\.");
                        if (Time.length < 3)
                            Time = dateStr.split("-");
                        if (Time.length >= 3) {
                            int iYear = Integer.valueOf(Time[0]);
                            int iMonth = Integer.valueOf(Time[1]);
                            int iDay = Integer.valueOf(Time[2]);

                            String dayOfWeek = ModelNameUtil.appendFormatted(iYear, iMonth, iDay, new StringBuilder(), "요일");
                            // The year appears only when it differs from the previous header's
                            // year, so the first header of each year carries it and later ones
                            // show month and day.
                            if (tmpYear == iYear) {
                                strText = String.format("%d월 %d일 %s", iMonth, iDay, dayOfWeek);
                            } else {
                                strText = String.format("%d년 %d월 %d일 %s", iYear, iMonth, iDay, dayOfWeek);
                            }
                            tmpYear = iYear;
                        }
                    }
                    // 오늘이나 어제일경우 타이틀 변경
                    if (dateStr.equals(ImageUtils.todayString())) {
                        strText = "오늘";
                    } else if (dateStr.equals(ImageUtils.yesterdayString())) {
                        strText = "어제";
                    }

                    // The previous group's check state is settled when a new header begins,
                    // and the last group's after the loop.
                    if (groupId != -1) {
                        updateHeaderState(groupId);
                    }

                    headerItem = new SelectableItem<>(Integer.valueOf(0), 1, strText);
                    items.add(headerItem);
                    // groupId is the new header's row. It is stored in every photo row below it
                    // and settled by updateHeaderState when the group closes.
                    groupId = items.size() - 1;
                    dt = dateStr;
                }

                items.add(new SelectableItem<>(photoIndexes.get(i), 2, strText, groupId));
                // The photo remembers its row, which the strip's delete handler uses to update the
                // right header.
                PhotoStore.photos.elementAt(photoIndexes.get(i)).listPosition = items.size() - 1;

                // 각 날짜군별로 아래에 속할 아이템들의 index를 담아둔다.
                if (strText != null) {
                    ItemGrouper.addLastIndex(items, 1, headerItem.selectedIndices);
                }
            }
            // Settles the last group, which no later header closes.
            if (groupId != -1) {
                updateHeaderState(groupId);
            }
        } else {
            // Remote photos are listed with an empty label and no header, in photoIndexes order.
            for ( int i = 0; i < photoIndexes.size(); i ++ ) {
                items.add(new SelectableItem<>(photoIndexes.get(i), 2, ""));
            }
        }

        // Redraws the grid from the rebuilt rows.
        refreshList();
    }
}
