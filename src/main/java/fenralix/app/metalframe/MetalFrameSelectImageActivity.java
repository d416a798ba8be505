/*
 * Lets the user pick photos to fill the slots of a frame template, from the on-device photo store
 * (source 0) or from a remote source (1 to 4), and then opens the photo-setting screen. onCreate
 * reads the template and content item from the intent and builds one group of slot flags with
 * matching minimum pixel sizes. A chain of polling handlers then waits for the photo load and for
 * layout, and builds the album list, which fills the grid. Taps, group checks, the select-all walk
 * and AutoSelectTask all place a photo in the first free slot: they add a SelectedPhoto with its
 * page and slot to the static SelectedPhotos.selected list and set that slot's flag in
 * selectStatus. After each change they refresh the grid and either redraw the quarter-scale
 * preview or update the thumbnail strip. proceedToSettings downloads any remote file not yet on
 * disk, reorders the selection by slot and starts the next activity.
 */
package fenralix.app.metalframe;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.PathListUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.chad.library.adapter.base.listener.OnItemClickListener;

import app.book.model.ContentItem;
import app.book.model.FrameTemplate;
import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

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

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ImportWarningDialog;
import app.upload.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.search.SelPhotoAdapter;
import app.cydavan.ui.AntiAliasPaint;

import decoration.DividerDecoration;
import dd.ItemActionListener;
import app.aluminum.util.ProgressTextFormatter;
import app.net.InstagramApiClient;
import app.mivavex.page.ImageItem;
import app.net.ApiParam;
import app.net.RequestParam;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;
import util.ListFactory;

/**
 * Selection state lives in two places that must stay in step: the static SelectedPhotos.selected
 * list holds the chosen photos, and the inherited selectStatus holds one flag per slot. Every add
 * or remove here updates both, and the photo's selected flag too when it comes from PhotoStore.
 */
public class MetalFrameSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener
{
    public TextView txtTitle;
    public LinearLayout layoutList;
    public LinearLayout layoutLoading;
    public LinearLayout layoutSnsBottom;
    public LinearLayout layoutBottom;
    public RelativeLayout layoutSubPhone;
    public RecyclerView recyclerView;
    public RelativeLayout layoutImage;

    /**
     * Set only when an album row is tapped with a non-negative id and PhotoStore.getAlbum finds
     * it; the row for all photos leaves it unchanged.
     */
    public PhotoStore.PhotoAlbum selectedAlbum;
    /**
     * buildGalleryList clicks the all-photos row on the first build and then clears this flag.
     * After that it clicks the row whose id matches selectedAlbumId.
     */
    public boolean firstLoad = true;
    /**
     * Built once by refreshAdapter over gridItems. View type 1 is a date header and type 2 is a
     * photo, whose data is an index into PhotoStore.photos or into the current source's photo
     * list.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;

    /**
     * Album filter for the local grid. -1, the tag of the first row, means every photo; any other
     * value is matched against PhotoEntry.albumId.
     */
    public int selectedAlbumId;
    /**
     * The first onResume after creation is skipped because onCreate's handler chain does the first
     * load. Each later resume asks reloadPhotos whether photos were added.
     */
    public boolean skipResume = true;
    /**
     * Source numbers index both SelectedPhotos.sources and StoragePaths.sharePlatformDirs. 0 is
     * the local PhotoStore and has no constant here.
     */
    public int SOURCE_KAKAO = 1, SOURCE_GOOGLE = 2, SOURCE_FACEBOOK = 3, SOURCE_INSTAGRAM = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them. Only a
     * RESULT_OK result is handled.
     */
    public int REQUEST_GALLERY = 10, REQUEST_KAKAO_LOGIN = 21, REQUEST_GOOGLE_LOGIN = 22, REQUEST_FACEBOOK_LOGIN = 23, REQUEST_INSTAGRAM_LOGIN = 24;
    /**
     * Source whose photos the grid currently shows. Grid items, SelectedPhoto.sourceType and the
     * header checks are all read against this value, so switching sources needs a rebuildList.
     */
    public int sourceType = 0;

    /**
     * Cap on the number of image URLs InstagramMediaLoadTask collects. The bottom-scroll listener
     * raises it to the visible count plus 100 before each further load.
     */
    public int maxInstagramItems = 96;
    /**
     * Set in InstagramMediaLoadTask.onPreExecute and cleared only at the end of a successful
     * onPostExecute. The scroll listener uses it to start one load at a time.
     */
    public Boolean loadingInstagram = false;
    /**
     * Token read from shared preferences by the scroll listener just before it starts a load, then
     * passed to InstagramApiClient.
     */
    public String instagramSession = "";

    /**
     * The Instagram lists are only appended to and never cleared, so later loads skip ids and URLs
     * that are already present. onPostExecute reads entry i of each list to build photo i.
     */
    public ArrayList<String> instagramIds = new ArrayList<String>();
    public ArrayList<String> instagramUrls = new ArrayList<String>();
    public ArrayList<String> instagramThumbUrls = new ArrayList<String>();
    public ArrayList<String> instagramDates = new ArrayList<String>();
    public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();
    public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();

    /**
     * Upper bound for the select-all walk in selectFromIndex. It is recomputed from the current
     * album or source before each walk.
     */
    public int photoCount;
    /**
     * Position of the select-all walk within the visible photos. It is advanced by selectFromIndex
     * and by its warning-dialog listener.
     */
    public int currentIndex = 0;
    /**
     * The dialog index picked from these labels becomes sortMode and is passed to rebuildList: 0
     * sorts newest creation time first and 1 sorts oldest first.
     */
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};

    /**
     * Grid rows in display order: a type-1 header followed by its type-2 photos for local sources,
     * and only photos for remote sources. Header positions and member positions stored in the
     * items refer to indexes in this list.
     */
    public List<SelectableItem<Integer>> gridItems = new ArrayList<>();
    /**
     * Cleared while a PhotoCopyTask runs, so photo taps are ignored until the download ends.
     */
    public boolean itemClickable = true;
    /**
     * True while the album list and source panel are shown in place of the grid. A second tap on
     * the title then returns to the current source.
     */
    public boolean snsPanelOpen = false;
    /**
     * Header whose members AutoSelectTask is processing. pendingCount says how many of its members
     * are still left.
     */
    public SelectableItem<Integer> pendingGroup;
    /**
     * Set by a header long press. The next long press on a photo item only clears it, so that
     * press does not open the viewer.
     */
    public boolean longPressPending = false;
    public int pendingCount = 0;
    /**
     * When true, photos that fail the checks are skipped without a dialog. AutoSelectTask also
     * accepts under-sized photos in this mode and marks them lowResolution. Users turn it on by
     * choosing apply-to-all in a warning dialog.
     */
    public boolean autoSelectMode = false;

    /**
     * True when the preview image is shown and the selection strip is hidden; false is the
     * reverse. The callers read it to choose between drawPreview and updateSelectionBar.
     */
    public boolean previewExpanded = true;
    public int sortMode = 0;
    /**
     * Indexes into PhotoStore.photos for the local source, or into the current source's photo list
     * otherwise. rebuildList sorts them in place for the local source, and grid items copy them as
     * their data.
     */
    public ArrayList<Integer> visiblePhotoIndexes = new ArrayList<Integer>();
    /**
     * Minimum pixel width and height, per group and per slot, in the same shape as selectStatus.
     * Warnings and the lowResolution flag compare a photo's size against the entry for its target
     * slot.
     */
    public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<>();
    public ImageView previewImage;

    public RelativeLayout btnUpDownPreview;
    public RelativeLayout layoutPreview;

    public ContentItem designInfo;
    public FrameTemplate photoInfo;

    /**
     * Number of slots in the template. A selection is complete only when SelectedPhotos.selected
     * holds exactly this many entries.
     */
    public int maxSelectCount;

    /**
     * Group 0, the only group onCreate builds; several paths read and write selectStatus and
     * minSizes through it directly.
     */
    public static final int DEFAULT_INDEX = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        Intent intent = getIntent();
        // Both extras are dereferenced at once below, so a missing extra fails here in onCreate.
        photoInfo = (FrameTemplate) intent.getSerializableExtra("PhotoInfo");
        designInfo = (ContentItem) intent.getSerializableExtra("DesignInfo");

        // One slot flag and one minimum size are built per template slot. A template with 2 slots
        // gives selectStatus [[false, false]] and two size pairs in minSizes[0].
        maxSelectCount = photoInfo.slots.size();
        ArrayList<Boolean> group = new ArrayList<Boolean>();
        ArrayList<IntPair> minSize = new ArrayList<IntPair>();
        for (int j = 0; j < maxSelectCount; j++){
            group.add(false);
            // The minimum width and height come from ImageUtils, given 150, the template size, the
            // design type twice and the slot's own width or height. Selection code only compares
            // photo sizes against the results.
            int minW = ImageUtils.minPixelWidth(150, photoInfo.width, photoInfo.height, designInfo.type, photoInfo.slots.get(j).width, designInfo.type);
            int minH = ImageUtils.minPixelHeight(150, photoInfo.width, photoInfo.height, designInfo.type, photoInfo.slots.get(j).height, designInfo.type);
            IntPair dummy = new IntPair(); dummy.first = minW; dummy.second = minH;
            minSize.add(dummy);
        }
        // selectStatus is inherited. Its single group is added here, so index DEFAULT_INDEX refers
        // to these flags.
        selectStatus.add(group);
        minSizes.add(minSize);

        txtTitle = findViewById(R.id.txtDetailTitle);
        txtTitle.setOnClickListener(this);
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
        layoutList = findViewById(R.id.layoutList);
        layoutLoading = findViewById(R.id.layoutLoading);
        RelativeLayout layoutNewLoading = findViewById(R.id.layoutNewLoading);
        layoutSnsBottom = findViewById(R.id.layoutSNSBottom);
        layoutBottom = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView GalleryList = findViewById(R.id.GalleryList);
        GridView ImageGrid = findViewById(R.id.ImageGrid);
        layoutSubPhone = findViewById(R.id.layoutSubPhone);
        recyclerView = findViewById(R.id.recyclerView);
        layoutImage = findViewById(R.id.layoutImage);
        layoutImage.setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);

        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        layoutPreview = findViewById(R.id.layoutPreview);
        layoutPreview.setVisibility(View.GONE);

        btnUpDownPreview = findViewById(R.id.btnUpDownPreview);
        btnUpDownPreview.setVisibility(View.GONE);
        btnUpDownPreview.setOnClickListener(this);
        // With more than one slot, the gallery panels are hidden and the composite preview
        // ImageView is shown. previewImage is only assigned in this branch, which is why most
        // preview redraws check maxSelectCount first.
        if (maxSelectCount > 1){
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            previewImage = findViewById(R.id.imgView);
            previewImage.setVisibility(View.VISIBLE);
        }

        // Builds the adapter over the still empty gridItems so that the grid and the selection bar
        // exist before any photo is loaded.
        refreshAdapter();
        updateSelectionBar();

        if (maxSelectCount > 1){
            drawPreview();
        }

        // Shows the loading layout and hides select-all until the handler chain finishes.
        layoutSnsBottom.setVisibility(View.GONE);
        layoutSubPhone.setVisibility(View.GONE);
        layoutImage.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        // Starts the load chain. loadWaitHandler polls every 50 ms until loadedPhotoCount equals
        // totalPhotoCount. It then hands off to layoutReadyHandler, which waits for layoutImage to
        // be measured before loading the photos and building the album list.
        this.loadWaitHandler.sendEmptyMessageDelayed(0, 50);

        try {
            Vector<ImageSources.Photo> photos = SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos;
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Renders the template at a quarter of its size into a new bitmap. Backgrounds go first, then
     * a photo or an empty grey box for each slot, then icons, so icons sit on top. The selected
     * photos are first arranged by slot number: index j holds the photo whose slot is j, or null.
     */
    public final void drawPreview(){
        ArrayList<ImageItem> selPhoto = ListFactory.newList();
        ArrayList<SelectedPhotos.SelectedPhoto> locationSorted = ListFactory.newList();
        for (int j = 0; j < maxSelectCount; j++){
            boolean added = false;
            for (int m = 0; m < SelectedPhotos.selected.size(); m++){
                SelectedPhotos.SelectedPhoto tempInfo = SelectedPhotos.selected.get(m);
                // The first photo found with this slot wins; a second entry with the same slot
                // number is not drawn.
                if (tempInfo.slot == j){
                    locationSorted.add(tempInfo);
                    added = true;
                    break;
                }
            }
            if (!added){
                locationSorted.add(null);
            }
        }

        for (int j = 0; j < locationSorted.size(); j++){
            if (locationSorted.get(j) == null){
                selPhoto.add(null);
            } else {
                SelectedPhotos.SelectedPhoto selectedPhoto = locationSorted.get(j);
                ImageItem imageInfo = new ImageItem();
                imageInfo.lowResolution = selectedPhoto.lowResolution;
                // Local photos keep their own path. Remote photos are located through the source
                // directory and file name, and the file is only present after a download has
                // finished.
                if (selectedPhoto.sourceType == 0) {
                    PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selectedPhoto.photoId);
                    if (photo.path != null) imageInfo.path = photo.path;
                    imageInfo.id = photo.id;
                    imageInfo.fromSns = false;
                    imageInfo.prepare();
                } else {
                    // A remote selection whose id is past the end of its source list is drawn
                    // as an empty slot in the preview.
                    if (SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.size() > selectedPhoto.photoId.intValue()) {
                        ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
                        String fName = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photo.fileName;
                        if (fName != null) imageInfo.path = fName;
                        imageInfo.id = photo.id;
                        imageInfo.fromSns = true;
                    } else {
                        selPhoto.add(null);
                        continue;
                    }
                }
                selPhoto.add(imageInfo);
            }
        }
        FrameTemplate baseSize = photoInfo;
        Bitmap bitmap = null;
        Paint paint = null; paint = new AntiAliasPaint();
        FrameTemplate photoDesignInfo = photoInfo;
        try {
            // Every coordinate is scaled by 0.25. A 2000 by 3000 template gives a 500 by 750
            // bitmap, and a slot at left 400 is drawn from x 100.
            bitmap = Bitmap.createBitmap((int)(baseSize.width * 0.25f), (int)(baseSize.height * 0.25f), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < photoDesignInfo.backgrounds.size(); i++){
                FrameTemplate.FrameBackground bg = photoDesignInfo.backgrounds.get(i);
                float left = bg.left * 0.25f;
                float top = bg.top * 0.25f;
                float w = bg.width * 0.25f;
                float h = bg.height * 0.25f;
                String path = bg.getLocalPath();
                // Backgrounds that fail to decode (null) are skipped and leave transparent pixels.
                Bitmap bmp = FileDownloader.decodeBitmap(path, 256);

                if (bmp != null) {
                    Rect rect1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    Rect rect2 = new Rect((int) left, (int) top, (int) (left + w), (int) (top + h));
                    canvas.drawBitmap(bmp, rect1, rect2, paint);
                    bmp.recycle();
                }
            }

            for (int i = 0; i < photoDesignInfo.slots.size(); i++) {
                FrameTemplate.FrameSlot slot = photoDesignInfo.slots.get(i);
                float left = slot.left * 0.25f;
                float top = slot.top * 0.25f;
                float w = slot.width * 0.25f;
                float h = slot.height * 0.25f;

                // selPhoto has one entry per slot, so this only stops the loop if the template has
                // more slots than maxSelectCount counted at creation.
                if (i >= selPhoto.size()) {
                    break;
                }
                ImageItem img = selPhoto.get(i);

                // An empty slot is drawn as a grey border over a lighter fill. The inner rectangle
                // is inset by 1 px at the left and top and 2 px at the right and bottom.
                if (img == null) {
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.parseColor("#b3b3b3"));
                    canvas.drawRect((int) left, (int) top, (int) (left + w), (int) (top + h), paint2);
                    paint2.setColor(Color.parseColor("#e6e6e6"));
                    canvas.drawRect((int) left + 1, (int) top + 1, (int) (left + w) - 2, (int) (top + h) - 2, paint2);
                } else {
                    // PhotoCopyTask saves remote downloads under the file name with "_.jpg" added,
                    // so the same suffix is appended here to find the file.
                    if (img.fromSns) {
                        img.path += "_.jpg";
                    }
                    File file = new File(img.path);
                    // If the download has not finished yet, the slot is left as the background
                    // shows it, with no grey box. PhotoCopyTask.onPostExecute redraws once the
                    // file is there.
                    if (!file.exists()) {
                        continue;
                    }
                    // fitToFrame leaves a crop rectangle in img.left, top, right and bottom, in
                    // the units of img.width, fitted to the slot's size. The crop is mapped onto
                    // the sampled bitmap below.
                    img.prepare();
                    img.fitToFrame((int) slot.width, (int) slot.height);
                    Bitmap bmpTemp = FileDownloader.decodeSampledBitmap(img.path, 256, (int) img.rotation);
                    // ratioMod converts crop coordinates to the decoded bitmap. If the image is
                    // 4000 wide and decodes at 500, the ratio is 0.125, so a crop left of 800
                    // becomes 100.
                    float ratioMod = (float) bmpTemp.getWidth() / img.width;

                    int left2 = (int) (img.left * ratioMod);
                    int top2 = (int) (img.top * ratioMod);
                    int width2 = (int) ((img.right - img.left) * ratioMod);
                    int height2 = (int) ((img.bottom - img.top) * ratioMod);

                    // The crop is clamped to the decoded bitmap. With left2 0, width2 520 and a
                    // 500-pixel-wide bitmap, width2 becomes 500, so drawBitmap never reads outside
                    // the source.
                    left2 = left2 >= 0 ? left2 : 0;
                    top2 = top2 >= 0 ? top2 : 0;
                    width2 = left2 + width2 <= bmpTemp.getWidth() ? width2 : bmpTemp.getWidth() - left2;
                    height2 = top2 + height2 <= bmpTemp.getHeight() ? height2 : bmpTemp.getHeight() - top2;
                    Rect rect1 = new Rect(left2, top2, left2 + width2, top2 + height2);
                    Rect rect2 = new Rect((int) left, (int) top, (int) (left + w), (int) (top + h));
                    canvas.drawBitmap(bmpTemp, rect1, rect2, paint);
                    bmpTemp.recycle();
                }
            }
            for (int i = 0; i < photoDesignInfo.icons.size(); i++){
                FrameTemplate.FrameIcon icon = photoDesignInfo.icons.get(i);
                float left = icon.left * 0.25f;
                float top = icon.top * 0.25f;
                float w = icon.width * 0.25f;
                float h = icon.height * 0.25f;
                String path = icon.getLocalPath();

                Bitmap bmp = FileDownloader.decodeBitmap(path, 512);
                if (bmp != null) {
                    Rect rect1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    Rect rect2 = new Rect((int) left, (int) top, (int) (left + w), (int) (top + h));
                    canvas.drawBitmap(bmp, rect1, rect2, paint);
                    bmp.recycle();
                }
            }
        } catch (OutOfMemoryError ex){
            ex.printStackTrace();
            bitmap = null;
        } catch (Exception ex){
            ex.printStackTrace();
            bitmap = null;
        }
        if (bitmap != null && ! bitmap.isRecycled()) {
            this.previewImage.setImageBitmap(bitmap);
        }
        // The bounds and the 35 dp side padding are set even when drawing failed, so the view's
        // layout is the same either way.
        this.previewImage.setAdjustViewBounds(true);
        int offset = FileDownloader.dpToPx(this,35);
        this.previewImage.setPadding(offset,0, offset,0);
    }

    /**
     * Polls every 50 ms until layoutImage has a non-zero width. reloadPhotos runs before
     * buildGalleryList because the list reads PhotoStore's albums and photos and clicks a row that
     * fills the grid.
     */
    public final Handler layoutReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (layoutImage.getWidth() <= 0) {
                layoutReadyHandler.sendEmptyMessageDelayed(0, 50);
            }
            else {
                reloadPhotos();
                buildGalleryList();
                // Cancels the inherited loading handler's pending message before hiding the
                // loading layout.
                loadingHandler.removeMessages(0);
                layoutLoading.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    /**
     * Waits for the inherited photo-loading counters to meet. An equal pair of counts, including 0
     * and 0, moves on at once.
     */
    public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (loadedPhotoCount != totalPhotoCount) {
                loadWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                layoutReadyHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Downloads remoteUrls[i] to localPaths[i] for each pair. proceedToSettings starts it for
     * every selected remote photo whose local file is missing, whatever its source. Only when
     * every pair has saved does onPostExecute open the setting screen.
     */
    public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
        public ArrayList<String> localPaths = new ArrayList<String>();
        public ArrayList<String> remoteUrls = new ArrayList<String>();
        public int savedCount;

        @Override
        public Void doInBackground(Void... voids) {
            URL url;
            // The loop runs over localPaths, so remoteUrls must be at least as long;
            // proceedToSettings fills both lists together.
            for (int i = 0; i < localPaths.size(); i++) {
                String distFilePath = remoteUrls.get(i);
                String filePath = localPaths.get(i);
                try {
                    url = new URL(distFilePath);
                    File file = new File(filePath);
                    long startTime = System.currentTimeMillis();
                    InputStream is = url.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    // The body is read one byte at a time into a buffer that starts at 50 bytes
                    // and at least doubles when full. A 120-byte body grows the buffer to 100 at
                    // byte 51 and to 200 at byte 101.
                    byte[] buffer = new byte[50];
                    int length = 0;
                    int current;
                    try {
                    while ((current = bis.read()) != -1) {
                        int newLength = length + 1;
                        // grow the buffer when it is full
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
                    // The target file is opened only after the whole body has been read. An
                    // IOException while reading leaves the file untouched and only skips
                    // savedCount for that pair.
                    FileOutputStream fos = new FileOutputStream(file);
                    // The buffer is trimmed to the exact length, so no spare capacity is written.
                    // An empty body still creates an empty file and counts as saved.
                    byte[] data = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, data, 0, length);
                    }
                    try {
                    fos.write(data);
                    } finally {
                    fos.close();
                    }
                    savedCount += 1;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            savedCount = 0;
            if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // A shortfall is logged and reported, and the settings screen is not opened.
            if (savedCount != localPaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
                if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
                showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                return;
            }
            if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // The setting screen gets the design type and the content item. This activity finishes
            // with no transition animation, so back does not return here.
            Intent intent0 = new Intent(MetalFrameSelectImageActivity.this, MetalFramePhotoSettingActivity.class);
            intent0.putExtra("SEL_SIZE", designInfo.type);
            intent0.putExtra("SEL_DESIGN", designInfo);
            startActivity(intent0);
            finish();
            overridePendingTransition(0,0);
        }
    }

    /**
     * Downloads one remote photo to a local path unless a file is already there. While it runs,
     * the copying animation shows and photo taps are blocked. When it ends, the preview is redrawn
     * so the new file can appear in its slot.
     */
    public class PhotoCopyTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String path;
        public PhotoCopyTask(String url, String path){
            this.url = url;
            this.path = path;
        }
        @Override
        public void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            // Starts the animation loop, which reschedules itself until onPostExecute removes its
            // message.
            applyAnimHandler.sendEmptyMessage(0);
            itemClickable = false;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.GONE);
            applyAnimHandler.removeMessages(0);
            if (maxSelectCount > 1) {
                if (previewExpanded){
                    drawPreview();
                }
            }
            itemClickable = true;
        }

        @Override
        public Void doInBackground(Void... voids) {
            File copyFile = new File(path);
            // An existing file is reused; nothing in the shown code checks whether it is complete.
            if (!copyFile.exists()) {
                FileDownloader.download(url, path);
            }
            return null;
        }
    }

    /**
     * Selects a header's member photos one at a time into free slots. Members that fail the
     * format, size or resolution checks are skipped, except that batch mode accepts under-sized
     * photos as low resolution. The run ends when pendingCount reaches 0 or every slot is filled.
     * The dismiss listener restarts the task to carry on after a dialog.
     */
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {

        public ImageWarningDialog selectionDialog;

        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            // The dialog is shown in onPostExecute only when pendingPhoto is set; onPreExecute
            // clears it.
            selectionDialog = new ImageWarningDialog(MetalFrameSelectImageActivity.this);
            selectionDialog.fromSns = false;
            selectionDialog.pendingPhoto = null;
            // On confirm, the dialog's pending photo goes into the first free slot, marked
            // lowResolution, and apply-to-all turns on batch mode. Confirmed or not, one member is
            // counted as handled and a new task carries on.
            selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog dlg = (ImageWarningDialog)dialog;
                    if (dlg.confirmed) {
                        int grpWant = 0, posWant = 0;
                        boolean posFound = false;
                        // The first free slot is found by scanning groups in order and slots in
                        // order within each group. If nothing is free, group 0 slot 0 is used.
                        for (int i = 0; i < selectStatus.size(); i++){
                            for (int j = 0; j < selectStatus.get(i).size(); j++){
                                if (!selectStatus.get(i).get(j)){
                                    grpWant = i;
                                    posWant = j;
                                    posFound = true;
                                    break;
                                }
                            }
                            if (posFound){
                                break;
                            }
                        }
                        PhotoStore.PhotoEntry photo = dlg.pendingPhoto;
                        photo.selected = true;
                        SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
                        sel.sourceType = sourceType;
                        sel.photoId = photo.id;
                        sel.lowResolution = true;
                        sel.page = grpWant;
                        sel.slot = posWant;
                        SelectedPhotos.selected.add(sel);
                        selectStatus.get(grpWant).set(posWant, true);
                        if (dlg.applyToAll) {
                            autoSelectMode = true;
                        } else {
                            autoSelectMode = false;
                        }
                    }
                    pendingCount--;
                    new AutoSelectTask().execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... voids) {
            int max = maxSelectCount;
            // A selection that is already full does no work, and onPostExecute then finishes the
            // group.
            if (SelectedPhotos.selected.size() != max) {
                for (;;) {
                    if (pendingCount <= 0) {
                        break;
                    }

                    // This reads the header's members from first to last. With 5 members,
                    // pendingCount 5 reads member 0, 4 reads member 1, and 1 reads member 4.
                    int shouldSel = pendingGroup.selectedIndices.get(pendingGroup.selectedIndices.size() - 1 - (pendingCount - 1));
                    // selectedIndices hold grid positions; the item at that position carries the
                    // photo index.
                    int photoIndex = (int) adapter.getData().get(shouldSel).data;
                    SelectedPhotos.SelectedPhoto photoInfo = new SelectedPhotos.SelectedPhoto();
                    PhotoStore.PhotoEntry photo = null;
                    ImageSources.Photo photoFile = null;
                    int ourSourceType = sourceType;
                    photoInfo.sourceType = ourSourceType;
                    if (ourSourceType == 0) {
                        photo = PhotoStore.photos.elementAt(photoIndex);
                        photoInfo.photoId = photo.id;
                    } else {
                        photoFile = SelectedPhotos.sources.elementAt(ourSourceType).photos.elementAt(photoIndex);
                        photoInfo.photoId = photoFile.id;
                    }
                    // A photo already in the selection is only counted off at the end of the loop,
                    // without changing its slot.
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, photoInfo) < 0) {
                        int width = 0, height = 0;
                        if (photo != null) {
                            // Width and height are loaded lazily when still 0, together with the
                            // orientation.
                            if (photo.width == 0 || photo.height == 0) {
                                photo.loadSize();
                                photo.orientation = ImageUtils.readOrientation(photo.path);
                            }
                            width = photo.width;
                            height = photo.height;
                            // For a photo rotated 90 or 270 degrees and stored landscape, width
                            // and height are swapped to the shown orientation. A 4000 by 3000 file
                            // with rotation 90 is checked as 3000 by 4000.
                            int rot = FileDownloader.getRotation(photo.path);
                            if (90 == rot || 270 == rot) {
                                if (photo.width > photo.height) {
                                    width = photo.height;
                                    height = photo.width;
                                }
                            }
                        }
                        String ext;
                        String path = null;
                        long fileSize;
                        if (photoInfo.sourceType == 0) {
                            ext = photo.extension;
                            if (photo.width == 0 || photo.height == 0) {
                                photo.loadSize();
                                photo.orientation = ImageUtils.readOrientation(photo.path);
                            }
                            fileSize = photo.fileSize;
                        } else {
                            // A remote photo's size comes from the source metadata, and its
                            // download starts here so the preview can use it later. Its file size
                            // is set to exactly the 30 MiB limit, which passes the size check.
                            width = photoFile.width;
                            height = photoFile.height;
                            path = StoragePaths.sharePlatformDirs[photoInfo.sourceType] + photoFile.fileName;
                            ext = photoFile.extension;
                            new PhotoCopyTask(photoFile.url, MathHelper.concat(path, "_.jpg")).execute();
                            fileSize = 30 * 1024 * 1024;
                        }
                        // A negative width or height makes the extension UNKNOWN, which fails the
                        // format test below.
                        if (width < 0 || height < 0) {
                            ext = "UNKNOWN";
                        }

                        int grpWant = 0, posWant = 0;
                        boolean posFound2 = false;
                        for (int i = 0; i < selectStatus.size(); i++){
                            for (int j = 0; j < selectStatus.get(i).size(); j++){
                                if (!selectStatus.get(i).get(j)){
                                    grpWant = i;
                                    posWant = j;
                                    posFound2 = true;
                                    break;
                                }
                            }
                            if (posFound2){
                                break;
                            }
                        }

                        int minW = minSizes.get(grpWant).get(posWant).first, minH = minSizes.get(grpWant).get(posWant).second;
                        if (autoSelectMode){
                            // In batch mode only format, the 13000-pixel bound and the 30 MiB
                            // limit reject a photo. Minimum size is not checked, and an
                            // under-sized photo is taken with lowResolution set.
                            if (!((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000) || fileSize > 30 * 1048576) {
                                pendingCount -= 1;
                                continue;
                            }
                            if (photoInfo.sourceType == 0) {
                                photo.selected = true;
                            }
                            if (width < minW || height < minH) {
                                photoInfo.lowResolution = true;
                            }
                            photoInfo.page = grpWant;
                            photoInfo.slot = posWant;
                            // The list and the slot flag are updated inside the lambda passed to
                            // onMainThread, not directly in this background loop.
                            onMainThread(() -> {
                            SelectedPhotos.selected.add(photoInfo);
                            selectStatus.get(photoInfo.page).set(photoInfo.slot, true);
                            });
                            pendingCount -= 1;
                            if (SelectedPhotos.selected.size() == max) {
                                break;
                            }
                            continue;
                        }
                        // Outside batch mode a photo must pass every check, including the minimum
                        // size for its slot. A failing photo is dropped here without a dialog and
                        // counted off at the end of the loop.
                        if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 30 * 1048576 && width >= minW && height >= minH) {
                            if (photoInfo.sourceType == 0) {
                                photo.selected = true;
                            }
                            if (width < minW || height < minH) {
                                photoInfo.lowResolution = true;
                            }
                            photoInfo.page = grpWant;
                            photoInfo.slot = posWant;
                            onMainThread(() -> {
                            SelectedPhotos.selected.add(photoInfo);
                            selectStatus.get(photoInfo.page).set(photoInfo.slot, true);
                            });
                            pendingCount -= 1;
                            if (SelectedPhotos.selected.size() == max) {
                                break;
                            }
                            continue;
                        }

                    }

                    // Counts off a member that was already selected or did not pass the checks.
                    pendingCount -= 1;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void s) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            if (this.selectionDialog.pendingPhoto != null) {
                this.selectionDialog.show();
            }
            // The grid, the group check and the preview or strip are refreshed only when the run
            // has finished. The first member's count is passed to updateGroupCheck as the header
            // position. Batch mode is reset so that the next group starts out strict.
            if (pendingCount == 0 || SelectedPhotos.selected.size() == maxSelectCount) {
                autoSelectMode = false;
                updateGroupCheck(gridItems.get(pendingGroup.selectedIndices.get(0)).count);
                refreshAdapter();
                updateSelectionBar();
                if (previewExpanded){
                    if (maxSelectCount > 1) {
                        drawPreview();
                    }
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (result == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY) {
                // With a one-slot template, a photo chosen in the viewer goes straight to the
                // setting screen.
                if (maxSelectCount == 1 && SelectedPhotos.selected.size() == 1) {
                    proceedToSettings();
                    return;
                }
                // The viewer's slot flags replace the local ones wholesale.
                selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshAdapter();
                if (previewExpanded){
                    if (maxSelectCount > 1) {
                        drawPreview();
                    }
                } else {
                    updateSelectionBar();
                }
            } else if (requestCode == REQUEST_KAKAO_LOGIN) {
                sourceType = SOURCE_KAKAO;
                txtTitle.setText("카카오스토리");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                // A remote source shows every photo in source order. rebuildList does not sort
                // remote lists or give them headers.
                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
            } else if (requestCode == REQUEST_GOOGLE_LOGIN) {
                sourceType = SOURCE_GOOGLE;
                txtTitle.setText("구글드라이브");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
            } else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
                sourceType = SOURCE_FACEBOOK;
                txtTitle.setText("페이스북");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
            } else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
                sourceType = SOURCE_INSTAGRAM;
                txtTitle.setText("인스타그램");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (snsPanelOpen){
                    snsPanelOpen = false;
                    if (sourceType == 0) {
                        buildGalleryList();
                    } else {
                        if (sourceType == SOURCE_KAKAO) {
                            onClick(findViewById(R.id.btnSNSKakao));
                        } else if (sourceType == SOURCE_GOOGLE) {
                            onClick(findViewById(R.id.btnSNSGoogle));
                        } else if (sourceType == SOURCE_FACEBOOK) {
                            onClick(findViewById(R.id.btnSNSFacebook));
                        } else if (sourceType == SOURCE_INSTAGRAM) {
                            onClick(findViewById(R.id.btnSNSInstagram));
                        }
                    }
                    return;
                }
                layoutSubPhone.setVisibility(View.VISIBLE);
                txtTitle.setText("모든 사진");
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                btnUpDownPreview.setVisibility(View.GONE);
                layoutPreview.setVisibility(View.GONE);
                layoutImage.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.VISIBLE);
                snsPanelOpen = true;
                return;
            case R.id.btnSNSKakao:
                snsPanelOpen = false;
                // A source with no photos yet opens its login screen first; onActivityResult then
                // fills the grid.
                if (SelectedPhotos.sources.elementAt(SOURCE_KAKAO).photoCount == 0) {
                    Intent kakaoLoginIntent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(kakaoLoginIntent, REQUEST_KAKAO_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = SOURCE_KAKAO;
                txtTitle.setText("카카오스토리");
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
                return;
            case R.id.btnSNSInstagram:
                snsPanelOpen = false;
                if (SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photoCount == 0) {
                    Intent intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = SOURCE_INSTAGRAM;
                txtTitle.setText("인스타그램");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
                return;
            case R.id.btnSNSGoogle:
                snsPanelOpen = false;
                if (SelectedPhotos.sources.elementAt(SOURCE_GOOGLE).photoCount == 0) {
                    Intent intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = SOURCE_GOOGLE;
                txtTitle.setText("구글드라이브");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
                return;
            case R.id.btnSNSFacebook:
                snsPanelOpen = false;
                if (SelectedPhotos.sources.elementAt(SOURCE_FACEBOOK).photoCount == 0) {
                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = SOURCE_FACEBOOK;
                txtTitle.setText("페이스북");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);

                visiblePhotoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePhotoIndexes.add(i);
                }
                rebuildList(0);
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnNext:
                // Moving on needs exactly one photo per slot.
                if (SelectedPhotos.selected.size() != maxSelectCount) {
                    new ConfirmDialog(this, "" + maxSelectCount + "장을 선택해 주십시오.").show();
                    return;
                }
                proceedToSettings();
                return;
            // Collapsing shows the strip and falls through to updateSelectionBar after the switch.
            // Expanding redraws the preview and returns.
            case R.id.btnUpDownPreview:
                if (previewExpanded){
                    layoutPreview.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                } else {
                    layoutPreview.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.GONE);
                    btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
                    previewExpanded = true;
                    if (maxSelectCount > 1) {
                        drawPreview();
                    }
                    return;
                }
                break;
            // Clears every selection: local photos lose their selected flag, the slot flags in
            // group 0 are reset, every header is unchecked and batch mode ends. updateSelectionBar
            // then runs after the switch.
            case R.id.btnAllRemoveSelected:
                for (SelectedPhotos.SelectedPhoto sel: SelectedPhotos.selected){
                    if (sel.sourceType == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(sel.photoId);
                        photo.selected = false;
                    }
                }
                for (int i = 0; i < maxSelectCount; i++) {
                    selectStatus.get(DEFAULT_INDEX).set(i, false);
                }
                for (int i = 0; i < gridItems.size(); i++){
                    if (gridItems.get(i).checked) {
                        gridItems.get(i).checked = false;
                    }
                }
                autoSelectMode = false;
                SelectedPhotos.selected.clear();
                refreshAdapter();
                break;
            case R.id.btnAllSelect:
                // photoCount is taken from the selected album or source before the walk starts at
                // index 0.
                if (this.sourceType == 0) {
                    if (this.selectedAlbumId < 0)
                        this.photoCount = PhotoStore.photos.size();
                    else
                        this.photoCount = PhotoStore.countPhotosInAlbum(this.selectedAlbumId);
                } else {
                    this.photoCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                }
                selectFromIndex(0);
                return;
            case R.id.txtSortType:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alertBuilder.setTitle("정렬방식선택");
                alertBuilder.setItems(sortNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sortMode = which;
                        rebuildList(which);
                    }
                });
                alertBuilder.create().show();
                return;
            default:
                return;
        }
        updateSelectionBar();
    }

    /**
     * Walks the visible photos from start, placing each one that passes into the first free slot.
     * It stops at the end of the list or when every slot is full. A failing photo shows
     * ImportWarningDialog, and its dismiss listener either continues the walk or, with
     * apply-to-all, switches to the batch loop. Already selected photos are skipped.
     */
    public final void selectFromIndex(int start) {
        currentIndex = start;
        if (this.currentIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelectCount) {
            refreshAdapter();
            if (previewExpanded) {
                drawPreview();
                return;
            }
            updateSelectionBar();
            return;
        }
        // The batch loop handles every remaining photo in one pass with no dialogs and then clears
        // autoSelectMode.
        if (autoSelectMode) {
            if (sourceType == 0) {
                if (selectedAlbumId < 0)
                    photoCount = PhotoStore.photos.size();
                else
                    photoCount = PhotoStore.countPhotosInAlbum(selectedAlbumId);
            } else {
                photoCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
            }
            int i;
            for (i = 0; i < photoCount; i++) {
                if (SelectedPhotos.selected.size() >= maxSelectCount)
                    break;
                SelectedPhotos.SelectedPhoto photoInfo = new SelectedPhotos.SelectedPhoto();
                PhotoStore.PhotoEntry photo = null;
                int minWidth, minHeight;
                ImageSources.Photo photoFile = null;
                String ext;
                int width, height;
                long fileSize;
                if (sourceType == 0) {
                    // Local photos are taken in display order through visiblePhotoIndexes. Remote
                    // photos are taken by list position, which is the same order because remote
                    // lists are shown unsorted.
                    photo = PhotoStore.photos.elementAt(visiblePhotoIndexes.get(i));
                    width = photo.width;
                    height = photo.height;
                    photoInfo.sourceType = 0;
                    photoInfo.photoId = photo.id;
                    ext = photo.extension;
                    fileSize = photo.fileSize;
                } else {
                    photoFile = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
                    width = photoFile.width;
                    height = photoFile.height;
                    photoInfo.sourceType = sourceType;
                    photoInfo.photoId = photoFile.id;
                    ext = photoFile.extension;
                    // Remote photos use the 30 MiB limit as their size, so the size test always
                    // passes for them.
                    fileSize = 30 * 1048576;
                }
                int posWant = 0;
                // Only group 0 is searched for a free slot. The loop breaks as soon as the
                // selection is full, so a free slot exists here.
                for (int j = 0; j < maxSelectCount; j++){
                    if (!selectStatus.get(DEFAULT_INDEX).get(j)){
                        posWant = j;
                        break;
                    }
                }
                minWidth = minSizes.get(DEFAULT_INDEX).get(posWant).first;
                minHeight = minSizes.get(DEFAULT_INDEX).get(posWant).second;

                if (!SelectedPhotos.contains(SelectedPhotos.selected, photoInfo)) {
                    // Width and height are swapped so that width is the shorter side. A 4000 by
                    // 3000 photo is compared as 3000 wide and 4000 high against the slot minimum.
                    if (width > height) {
                        int temp = width;
                        width = height;
                        height = temp;
                    }
                    if (width >= minWidth && height >= minHeight && (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 30 * 1048576) {
                        photoInfo.slot = posWant;
                        SelectedPhotos.selected.add(photoInfo);
                        selectStatus.get(DEFAULT_INDEX).set(posWant, true);
                        if (sourceType == 0) {
                            photo.selected = true;
                        }
                    }
                }
                // Refreshes the header check for the photo just handled; findGroupPosition gives
                // its grid item, and count is used as the header position.
                updateGroupCheck(gridItems.get(findGroupPosition(i)).count);
            }
            refreshAdapter();
            updateSelectionBar();
            refreshAdapter();
            if (previewExpanded) {
                drawPreview();
            } else {
                updateSelectionBar();
            }
            // Batch mode is turned off so that the next select-all starts with dialogs again.
            autoSelectMode = false;
            return;
        }
        SelectedPhotos.SelectedPhoto photoInfo = new SelectedPhotos.SelectedPhoto();
        PhotoStore.PhotoEntry photo = null;
        ImageSources.Photo photoFile = null;
        String ext;
        int width, height;
        long fileSize;
        String path = null;
        if (sourceType == 0) {
            // Local sizes are loaded lazily before the checks, as on a tap.
            photo = PhotoStore.photos.elementAt(visiblePhotoIndexes.get(currentIndex));
            photoInfo.photoId = photo.id; photoInfo.sourceType = 0;
            if (photo.width == 0 || photo.height == 0) {
                photo.loadSize();
                photo.orientation = ImageUtils.readOrientation(photo.path);
            }
            width = photo.width;
            height = photo.height;
            ext = photo.extension;
            path = photo.path;
            fileSize = photo.fileSize;
        } else {
            photoFile = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
            photoInfo.photoId = photoFile.id; photoInfo.sourceType = sourceType;
            width = photoFile.width;
            height = photoFile.height;
            ext = photoFile.extension;
            // For a remote photo, path is the local download location and is only shown in a
            // warning dialog.
            path = StoragePaths.sharePlatformDirs[photoInfo.sourceType] + photoFile.fileName;
            fileSize = 30 * 1024 * 1024;
        }
        int grpWant = 0, posWant = 0;
        boolean posFound = false;
        for (int i = 0; i < selectStatus.size(); i++){
            for (int j = 0; j < selectStatus.get(i).size(); j++){
                if (!selectStatus.get(i).get(j)){
                    grpWant = i;
                    posWant = j;
                    posFound = true;
                    break;
                }
            }
            if (posFound){
                break;
            }
        }
        int minW = minSizes.get(grpWant).get(posWant).first, minH = minSizes.get(grpWant).get(posWant).second;

        ImportWarningDialog warningDialog = new ImportWarningDialog(MetalFrameSelectImageActivity.this);
        warningDialog.fromSns = (photoInfo.sourceType != 0);
        // Already selected: move to the next index, or finish if the end or a full selection is
        // reached.
        if (SelectedPhotos.contains(SelectedPhotos.selected, photoInfo)) {
            currentIndex += 1;
            if (this.currentIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelectCount) {
                this.autoSelectMode = false;
                refreshAdapter();
                if (previewExpanded) {
                    drawPreview();
                } else {
                    updateSelectionBar();
                }
                return;
            }
            updateGroupCheck(gridItems.get(findGroupPosition(currentIndex - 1)).count);
            selectFromIndex(currentIndex);
        } else {
            if (width > height) {
                int temp = height;
                height = width;
                width = temp;
            }

            // Only the first failing check is reported, in the order format, low resolution, over
            // 13000 pixels, over 30 MiB. Reason "PNG" covers any format outside jpg, jpeg, png,
            // heic and heif. A 100 by 100 gif is reported as "PNG", not "LOW".
            if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))) {
                warningDialog.paths.add(path);
                warningDialog.reasons.add("PNG");
            } else if (width < minW || height < minH) {
                warningDialog.paths.add(path);
                warningDialog.reasons.add("LOW");
            } else if (width > 13000 || height > 13000) {
                warningDialog.paths.add(path);
                warningDialog.reasons.add("HIGH");
            } else if (fileSize > 30 * 1048576) {
                warningDialog.paths.add(path);
                warningDialog.reasons.add("SIZE");
            } else {
                // A passing photo takes the first free slot, and the walk recurses to the next
                // index unless it has reached the end or filled every slot.
                if (sourceType == 0) {
                    photo.selected = true;
                }
                photoInfo.page = grpWant;
                photoInfo.slot = posWant;
                SelectedPhotos.selected.add(photoInfo);
                selectStatus.get(grpWant).set(posWant, true);
                updateGroupCheck(gridItems.get(findGroupPosition(currentIndex)).count);
                currentIndex += 1;
                if (this.currentIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelectCount) {
                    this.autoSelectMode = false;
                    refreshAdapter();
                    if (previewExpanded) {
                        drawPreview();
                    } else {
                        updateSelectionBar();
                    }
                    return;
                }
                selectFromIndex(currentIndex);
            }
        }
        // The listener is attached just after show. It only runs when the user closes the dialog,
        // which happens after this call returns.
        if (warningDialog.paths.size() > 0){
            warningDialog.show();
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImportWarningDialog dlg = (ImportWarningDialog)dialog;
                    // Cancelling stops the walk; photos already placed stay selected.
                    if (dlg.cancelled) {
                        return;
                    }
                    // The rejected photo is not selected; the walk moves past it. Apply-to-all
                    // switches the rest of the walk to the batch loop.
                    updateGroupCheck(gridItems.get(findGroupPosition(currentIndex)).count);
                    currentIndex += 1;
                    if (dlg.applyToAll) {
                        autoSelectMode = true;
                    } else {
                        autoSelectMode = false;
                    }
                    if (currentIndex < photoCount && SelectedPhotos.selected.size() < maxSelectCount) {
                        selectFromIndex(currentIndex);
                    } else {
                        autoSelectMode = false;
                        refreshAdapter();
                        if (previewExpanded) {
                            drawPreview();
                        } else {
                            updateSelectionBar();
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes the selected count out of the slot count into txtSelInfo as HTML-coloured text,
     * builds the thumbnail strip's adapter once, and refreshes it. Tapping a thumbnail removes
     * that photo, frees its slot in group 0 and, for a local photo, clears its flag and refreshes
     * its header.
     */
    public final void updateSelectionBar() {
        final HorizontalListView strip = findViewById(R.id.selPhotoListView);
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtSelInfo = findViewById(R.id.txtSelInfo);
            StringBuilder selectedInfo = new StringBuilder();
            selectedInfo.append("<font color='#ffc73c'>");
            ImageHelper.appendListSize(SelectedPhotos.selected, selectedInfo, "</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(selectedInfo, maxSelectCount, "</font>장", txtSelInfo);
            if (selectedPhotoAdapter == null) {
                View.OnClickListener listener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each strip thumbnail carries its SelectedPhoto as the view tag, and the
                        // slot to free is read from it.
                        SelectedPhotos.SelectedPhoto selPhotoInfo = (SelectedPhotos.SelectedPhoto) v.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, selPhotoInfo);
                        selectStatus.get(DEFAULT_INDEX).set(selPhotoInfo.slot, false);
                        int srcType = selPhotoInfo.sourceType;
                        if (srcType == 0) {
                            PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selPhotoInfo.photoId);
                            photo.selected = false;
                            // listPosition is the photo's grid position set by rebuildList; its
                            // count is passed as the header position.
                            updateGroupCheck(gridItems.get(photo.listPosition).count);
                        }
                        int pos = DEFAULT_INDEX;
                        refreshAdapter();
                        updateSelectionBar();
                    }
                };
                selectedPhotoAdapter = new SelPhotoAdapter(this, listener, displayOptions, imageLoader);
                strip.setAdapter(selectedPhotoAdapter);
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            // Resizes the strip 300 ms later through a new Handler, at 80 dp per selected photo.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int width = FileDownloader.dpToPx(MetalFrameSelectImageActivity.this, 80);
                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, width, strip);
                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300);
        }
    }

    /**
     * Rebuilds the album list: row 0 for all photos, with id -1, the total count and the first
     * album's cover, then one row per album. Tapping a row or its thumbnail filters
     * visiblePhotoIndexes to that album, switches to the local source and rebuilds the grid in the
     * current sort. Building the list also clicks one row, which is what fills the grid.
     */
    public final void buildGalleryList() {
        layoutList.removeAllViews();
        int albumCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < albumCount + 1; i++) {
            View item = inflater.inflate(R.layout.selgallery_item, null);
            int albumId;
            if (i == 0) {
                albumId = -1;
                ((TextView) item.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView txtTotalCount = (TextView) item.findViewById(R.id.txtTotalCount);
                StringBuilder altCountInfo = new StringBuilder();
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, altCountInfo, "장", txtTotalCount);
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(uri, (ImageView)item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) { } catch (OutOfMemoryError ex){
                        ex.printStackTrace();
                    }

                }
            } else {
                PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                albumId = album.id;
                ((TextView) item.findViewById(R.id.txtGalleryName)).setText(album.name);
                TextView txtTotalCount = (TextView) item.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", txtTotalCount);
                try {
                    String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                    imageLoader.displayImage(uri, (ImageView)item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) { } catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                }
            }
            item.setTag(albumId);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedAlbumId = (int) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);

                    if (selectedAlbumId >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
                        // An id with no album returns with the panel already hidden but the title
                        // and grid unchanged.
                        if (selectedAlbum == null) return;
                        txtTitle.setText(selectedAlbum.name);
                    } else {
                        txtTitle.setText("모든 사진");
                    }

                    visiblePhotoIndexes.clear();
                    final int photoCount = PhotoStore.photos.size();
                    for (int i = 0; i < photoCount; i++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(i);
                        // Keeps each photo index whose album matches, or all of them for id -1.
                        // Sorting is left to rebuildList.
                        if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId)
                            visiblePhotoIndexes.add(i);
                    }
                    snsPanelOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    rebuildList(sortMode);
                }
            });

            ImageView thumbImg = item.findViewById(R.id.imgGalleryPhoto);
            // The listener reads the album id from the clicked view's tag, so the thumbnail view
            // returned here must carry albumId as its tag.
            ThumbnailLoader.tagAndFind(albumId, thumbImg, item, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedAlbumId = (int) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);

                    if (selectedAlbumId >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
                        if (selectedAlbum == null) return;
                        txtTitle.setText(selectedAlbum.name);
                    } else {
                        txtTitle.setText("모든 사진");
                    }

                    visiblePhotoIndexes.clear();
                    final int photoCount = PhotoStore.photos.size();
                    for (int i = 0; i < photoCount; i++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(i);
                        if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId)
                            visiblePhotoIndexes.add(i);
                    }
                    snsPanelOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    rebuildList(sortMode);
                }
            });
            // On the first build row 0 is clicked and firstLoad is cleared. Later, row 0 is
            // clicked again only when selectedAlbumId is negative, and an album row is clicked
            // when its id equals selectedAlbumId. If the selected album is gone, no row is
            // clicked.
            if ((!firstLoad && selectedAlbumId >= 0) || i != 0) {
                if (albumId == selectedAlbumId) {
                    item.callOnClick();
                }
            } else {
                item.callOnClick();
                firstLoad = false;
            }
            // The last row hides its splitter line.
            if (i == albumCount) {
                item.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            layoutList.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * For the local source, sorts visiblePhotoIndexes by mode and fills gridItems with a header
     * for each run of photos sharing a date text, followed by those photos. Each header's
     * selectedIndices collect its members' grid positions. Remote sources get a flat list. The
     * preview or strip is then shown to match previewExpanded, and both are hidden for a one-slot
     * template.
     */
    public final void rebuildList(int mode) {
        gridItems.clear();
        if (sourceType == 0) {
            // Mode 0 sorts by creation time with the newest first, 1 with the oldest first, 2 by
            // date text descending, and any other value by date text ascending.
            if (mode == 0) {
                Collections.sort(visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        int idx1 = (int) lhs;
                        int idx2 = (int) rhs;
                        return PhotoStore.photos.elementAt(idx2).createdAt.compareTo(PhotoStore.photos.elementAt(idx1).createdAt);
                    }
                });
            } else if (mode == 1) {
                Collections.sort(visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        int idx1 = (int) lhs;
                        int idx2 = (int) rhs;
                        return PhotoStore.photos.elementAt(idx1).createdAt.compareTo(PhotoStore.photos.elementAt(idx2).createdAt);
                    }
                });
            } else if (mode == 2) {
                Collections.sort(visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        int idx1 = (int) lhs;
                        int idx2 = (int) rhs;
                        return PhotoStore.photos.elementAt(idx2).dateText.compareTo(PhotoStore.photos.elementAt(idx1).dateText);
                    }
                });
            } else {
                Collections.sort(visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        int idx1 = (int) lhs;
                        int idx2 = (int) rhs;
                        return PhotoStore.photos.elementAt(idx1).dateText.compareTo(PhotoStore.photos.elementAt(idx2).dateText);
                    }
                });
            }

            SelectableItem<Integer> currentHeader = null;
            int lastYear = 0;
            String lastDate = "-1";
            String prevDate = "";
            int groupIndex = -1;
            for (int i = 0; i < visiblePhotoIndexes.size(); i++) {
                // Photos whose visible flag is explicitly false get no grid item; null counts as
                // visible.
                Boolean photoIsVisible = PhotoStore.photos.elementAt(visiblePhotoIndexes.get(i)).visible;
                if (photoIsVisible != null && !photoIsVisible) {
                    continue;
                }
                String photoDate = PhotoStore.photos.elementAt(visiblePhotoIndexes.get(i)).dateText;
                // A new header starts whenever the date text differs from the previous photo's, so
                // photos must arrive grouped by date for one header per day.
                if (!lastDate.equals(photoDate)) {
                    String labelText = "촬영일 없음";
                    // An empty date or the epoch date keeps the no-date label.
                    if (!photoDate.equals("") && !photoDate.equals("1970.1.1")) {
                        // The date is split on dots, with a dash split as fallback. Both "Y.M.D"
                        // and "Y-M-D" give three numeric parts.
                        String[] dateParts = photoDate.split("\\.");
                        if (dateParts.length < 3) {
                            dateParts = photoDate.split("-");
                        }
                        if (dateParts.length >= 3) {
                            int year = Integer.valueOf(dateParts[0]);
                            int month = Integer.valueOf(dateParts[1]);
                            int day = Integer.valueOf(dateParts[2]);
                            String weekday = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
                            // The year is left out when it matches the previous header's year, so
                            // only the first header of each year shows it.
                            if (lastYear == year)
                                labelText = String.format("%d월 %d일 %s", month, day, weekday);
                            else
                                labelText = String.format("%d년 %d월 %d일 %s", year, month, day, weekday);
                            lastYear = year;
                        }
                    }

                    // Today and yesterday replace the formatted label.
                    if (photoDate.equals(ImageUtils.todayString())) {
                        labelText = "오늘";
                    } else if (photoDate.equals(ImageUtils.yesterdayString())) {
                        labelText = "어제";
                    }
                    // The previous group's check state is updated when the next header starts,
                    // and the last group's after the loop.
                    if (groupIndex != -1) {
                        updateGroupCheck(groupIndex);
                    }
                    currentHeader = new SelectableItem<>(0, 1, labelText);
                    gridItems.add(currentHeader);
                    groupIndex = gridItems.size() - 1;
                    lastDate = photoDate;
                    prevDate = labelText;
                }
                // Each photo item keeps its header's grid position, and listPosition records the
                // item's own position for the strip's remove action.
                gridItems.add(new SelectableItem<>(visiblePhotoIndexes.get(i), 2, prevDate, groupIndex));
                PhotoStore.photos.elementAt(visiblePhotoIndexes.get(i)).listPosition = gridItems.size() - 1;
                if (prevDate != null){
                    // Adds the new item's grid position to the header's members; updateGroupCheck,
                    // selectGroup and AutoSelectTask read these positions.
                    ItemGrouper.addLastIndex(gridItems, 1, currentHeader.selectedIndices);
                }
            }
            if (groupIndex != -1) {
                updateGroupCheck(groupIndex);
            }
        } else {
            for (int i = 0; i < visiblePhotoIndexes.size(); i++) {
                gridItems.add(new SelectableItem<>(visiblePhotoIndexes.get(i), 2, ""));
            }
        }
        refreshAdapter();
        if (previewExpanded){
            layoutPreview.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.GONE);
            btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
            btnUpDownPreview.setVisibility(View.VISIBLE);
        } else {
            layoutPreview.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.VISIBLE);
            btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
            btnUpDownPreview.setVisibility(View.VISIBLE);
            updateSelectionBar();
        }
        if (maxSelectCount == 1) {
            layoutPreview.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            btnUpDownPreview.setVisibility(View.GONE);
        }
    }

    /**
     * The first call builds the adapter and wires the grid: three columns, tap and long-press
     * handling, header long press through the divider decoration, and a bottom-scroll listener for
     * loading more Instagram images. Every later call only notifies the adapter that its data
     * changed.
     */
    public final void refreshAdapter() {
        if (adapter == null) {
            adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(gridItems) {
                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }

                @Override
                public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
                    int itemIndex;
                    Long _id;
                    long sourceIndex;
                    String thumbPath;
                    switch (holder.getItemViewType()) {
                        case 1:
                            // A one-slot template hides the group check on headers, because group
                            // selection is turned off for it.
                            if (maxSelectCount == 1) {
                                holder.getView(R.id.imgAll).setVisibility(View.GONE);
                            } else {
                                holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            }
                            holder.setText(R.id.txt_header, item.label);
                            break;
                        case 2:
                            itemIndex = item.data;
                            if (sourceType == 0) {
                                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(itemIndex);
                                thumbPath = "file://" + photo.path;
                                sourceIndex = photo.id;
                            } else {
                                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(itemIndex);
                                thumbPath = photo.url;
                                sourceIndex = photo.id;
                            }
                            _id = sourceIndex;
                            int foundIndex = -1;
                            for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                                SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
                                // A photo is shown as selected when an entry with the same id and
                                // the current source is found. The search is linear over the
                                // selection for each bound cell.
                                if (selPhoto.photoId.equals(_id) && selPhoto.sourceType == sourceType) {
                                    foundIndex = i;
                                    break;
                                }
                            }

                            if (foundIndex >= 0){
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            imageLoader.displayImage(thumbPath, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
                            break;
                    }
                }
            };
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemClick(adapter, view, position);
                    int viewType = MetalFrameSelectImageActivity.this.adapter.getItemViewType(position);
                    switch(viewType) {
                        case 1:
                            if (maxSelectCount != 1) {
                                selectGroup(MetalFrameSelectImageActivity.this, position);
                            }
                            break;
                        case 2:
                            int idx = (int)((SelectableItem<Integer>)adapter.getData().get(position)).data;
                            // While a download runs, taps on photos are ignored.
                            if (!itemClickable) {
                                return;
                            }
                            SelectedPhotos.SelectedPhoto info = new SelectedPhotos.SelectedPhoto();
                            PhotoStore.PhotoEntry photo = null;
                            ImageSources.Photo photoFile = null;
                            info.sourceType = sourceType;
                            if (info.sourceType == 0) {
                                photo = PhotoStore.photos.elementAt(idx);
                                info.photoId = photo.id;
                            } else {
                                photoFile = SelectedPhotos.sources.elementAt(info.sourceType).photos.elementAt(idx);
                                info.photoId = photoFile.id;
                            }
                            int posFound = SelectedPhotos.indexOf(SelectedPhotos.selected, info);
                            if (posFound < 0) {
                                // When every slot is full, a tap on an unselected photo only shows
                                // a message.
                                if (SelectedPhotos.selected.size() == maxSelectCount){
                                    showMessageDialog("" + maxSelectCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int width = 0, height = 0;
                                if (photo != null) {
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadSize();
                                        photo.orientation = ImageUtils.readOrientation(photo.path);
                                    }
                                    width = photo.width;
                                    height = photo.height;
                                    // Photos rotated 90 or 270 degrees and stored landscape are
                                    // checked in their shown orientation, as in AutoSelectTask.
                                    int rot = FileDownloader.getRotation(photo.path);
                                    if (90 == rot || 270 == rot) {
                                        if (photo.width > photo.height){
                                            width = photo.height;
                                            height = photo.width;
                                        }
                                    }
                                }
                                String ext;
                                String path = null;
                                long fileSize;
                                if (info.sourceType == 0) {
                                    ext = photo.extension;
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadSize();
                                        photo.orientation = ImageUtils.readOrientation(photo.path);
                                    }
                                    path = photo.path;
                                    fileSize = photo.fileSize;
                                } else {
                                    width = photoFile.width;
                                    height = photoFile.height;
                                    ext = photoFile.extension;
                                    String localPath = StoragePaths.sharePlatformDirs[info.sourceType] + photoFile.fileName;
                                    path = photoFile.url;
                                    // A tapped remote photo starts downloading at once, even if a
                                    // warning follows. The warning shows its URL as the path.
                                    new PhotoCopyTask(photoFile.url, MathHelper.concat(localPath, "_.jpg")).execute();
                                    fileSize = 30 * 1024 * 1024;
                                }
                                if (width < 0 || height < 0) {
                                    ext = "UNKNOWN";
                                }

                                int grpWant = 0, posWant = 0;
                                boolean posFound2 = false;
                                for (int i = 0; i < selectStatus.size(); i++){
                                    for (int j = 0; j < selectStatus.get(i).size(); j++){
                                        if (!selectStatus.get(i).get(j)){
                                            grpWant = i;
                                            posWant = j;
                                            posFound2 = true;
                                            break;
                                        }
                                    }
                                    if (posFound2){
                                        break;
                                    }
                                }
                                int minW = minSizes.get(grpWant).get(posWant).first, minH = minSizes.get(grpWant).get(posWant).second;
                                ImageWarningDialog warningDialog = new ImageWarningDialog( MetalFrameSelectImageActivity.this );
                                // Taps check one photo, so the dialog hides its apply-to-all
                                // choice.
                                warningDialog.showApplyAll = false;
                                if (info.sourceType == 0){
                                    warningDialog.fromSns = false;
                                } else {
                                    warningDialog.fromSns = true;
                                }

                                warningDialog.minWidth = minW;
                                warningDialog.minHeight = minH;
                                warningDialog.imageWidth = width;
                                warningDialog.imageHeight = height;

                                // Copies for the listener; they keep the slot chosen now even if
                                // other selections change before the dialog closes.
                                PhotoStore.PhotoEntry photoRef = photo;
                                int groupRef = grpWant;
                                int posRef = posWant;

                                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ImageWarningDialog dlg = (ImageWarningDialog)dialog;
                                        // Confirming places the photo whatever the reason shown,
                                        // always with lowResolution set.
                                        if (dlg.confirmed) {
                                            if (info.sourceType == 0) {
                                                photoRef.selected = true;
                                            }
                                            info.page = groupRef;
                                            info.slot = posRef;
                                            info.lowResolution = true;
                                            SelectedPhotos.selected.add(info);
                                            selectStatus.get(groupRef).set(posRef, true);
                                            if (MetalFrameSelectImageActivity.this.maxSelectCount == 1){
                                                if (SelectedPhotos.selected.size() == 1) {
                                                    proceedToSettings();
                                                    return;
                                                }
                                            }
                                            updateGroupCheck(gridItems.get(position).count);
                                            refreshAdapter();
                                            if (previewExpanded) {
                                                if (maxSelectCount > 1) {
                                                    drawPreview();
                                                }
                                            } else {
                                                updateSelectionBar();
                                            }
                                        }
                                    }
                                });
                                // A tap checks in the order format, over 13000 pixels, over 30
                                // MiB, then low resolution; the walk in selectFromIndex checks low
                                // resolution second. A 200 by 14000 jpg is reported as HIGH here
                                // but as LOW in the walk.
                                if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))) {
                                    warningDialog.paths.add(path);
                                    warningDialog.reasons.add("PNG");
                                    warningDialog.singleImage = true;
                                    warningDialog.show();
                                    return;
                                } else if (width > 13000 || height > 13000) {
                                    warningDialog.paths.add(path);
                                    warningDialog.reasons.add("HIGH");
                                    warningDialog.singleImage = true;
                                    warningDialog.show();
                                    return;
                                } else if (fileSize > 30 * 1048576) {
                                    warningDialog.paths.add(path);
                                    warningDialog.reasons.add("SIZE");
                                    warningDialog.singleImage = true;
                                    warningDialog.show();
                                    return;
                                } else if (width < minW || height < minH) {
                                    warningDialog.paths.add(path);
                                    warningDialog.reasons.add("LOW");
                                    warningDialog.singleImage = true;
                                    warningDialog.show();
                                    return;
                                }

                                // A photo that passes every check takes the free slot as full
                                // resolution, and a one-slot template moves straight on.
                                if (info.sourceType == 0) {
                                    photo.selected = true;
                                }
                                info.page = grpWant;
                                info.slot = posWant;
                                info.lowResolution = false;
                                SelectedPhotos.selected.add(info);
                                selectStatus.get(grpWant).set(posWant, true);
                                if (MetalFrameSelectImageActivity.this.maxSelectCount == 1){
                                    if (SelectedPhotos.selected.size() == 1) {
                                        proceedToSettings();
                                        return;
                                    }
                                }
                                updateGroupCheck(gridItems.get(position).count);
                                refreshAdapter();
                                if (previewExpanded) {
                                    if (maxSelectCount > 1) {
                                        drawPreview();
                                    }
                                } else {
                                    updateSelectionBar();
                                }
                            } else {
                                // Tapping a selected photo removes it and frees the slot recorded
                                // in its page and slot fields.
                                SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(posFound);
                                if (selectedPhoto.sourceType == 0) {
                                    photo.selected = false;
                                }
                                SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                                selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);
                                if (MetalFrameSelectImageActivity.this.maxSelectCount == 1){
                                    if (SelectedPhotos.selected.size() == 1) {
                                        proceedToSettings();
                                        return;
                                    }
                                }
                                updateGroupCheck(gridItems.get(position).count);
                                refreshAdapter();
                                if (previewExpanded) {
                                    if (maxSelectCount > 1) {
                                        drawPreview();
                                    }
                                } else {
                                    updateSelectionBar();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position){

                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position){
                    super.onItemLongClick(adapter, view, position);
                    int viewType = MetalFrameSelectImageActivity.this.adapter.getItemViewType(position);
                    switch(viewType) {
                        case 1:
                            break;
                        case 2:
                            // The first long press on a photo after a header long press is
                            // swallowed.
                            if (MetalFrameSelectImageActivity.this.longPressPending) {
                                MetalFrameSelectImageActivity.this.longPressPending = false;
                                return;
                            }
                            int idx = (int)((SelectableItem<Integer>)adapter.getData().get(position)).data;
                            if (sourceType == 0){
                                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(idx);
                                long id = photo.id;
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadSize();
                                    photo.orientation = ImageUtils.readOrientation(photo.path);
                                }
                            }
                            // The viewer gets the visible indexes, the slot flags and the minimum
                            // sizes. Its result comes back as REQUEST_GALLERY with updated slot
                            // flags.
                            Intent intent = new Intent( MetalFrameSelectImageActivity.this, ImageZoomViewerActivity.class );
                            intent.putExtra("FromSNS", sourceType);
                            intent.putExtra("IMG_COUNT", maxSelectCount);
                            intent.putExtra("ImageList", visiblePhotoIndexes);
                            intent.putExtra("SelectStatus", selectStatus);
                            intent.putExtra("MinWidHet", minSizes);
                            intent.putExtra("Sel", idx);
                            intent.putExtra("ALLOW_EXCEPTION", false);
                            startActivityForResult(intent, REQUEST_GALLERY);
                            break;
                    }
                }

            });

            ItemActionListener listener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int index, int position) {
                }
                @Override
                public void onHeaderLongClick(View view, int index, int position) {
                    // A header long press toggles the whole group, as a header tap does.
                    if (maxSelectCount != 1) {
                        longPressPending = true;
                        selectGroup(MetalFrameSelectImageActivity.this, position);
                    }
                }

            };
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = listener;
            recyclerView.addItemDecoration(dividerBuilder.build());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            return;
        }

        // This runs only when the adapter is first built.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // At the bottom of an Instagram list with at least 24 items, the cap is raised to
                // the current count plus 100 and a load starts unless one is running. Fewer items
                // never trigger paging.
                if (!recyclerView.canScrollVertically(1)) { // bottom scrolled
                    if (sourceType == SOURCE_INSTAGRAM) {
                        if (visiblePhotoIndexes.size() > 2 * 12 - 1) {
                            SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            String instagramToken = prefs.getString("account_instagram_session", "");

                            instagramSession = instagramToken;

                            maxInstagramItems = visiblePhotoIndexes.size() + 100;
                            if (!loadingInstagram) {
                                new InstagramMediaLoadTask().execute();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Toggles all photos under the header at position. A checked header unselects every member
     * found in the selection. An unchecked one hands all members to AutoSelectTask, unless the
     * selection is full or the header has no members.
     */
    public static void selectGroup(MetalFrameSelectImageActivity self, int position) {
        SelectableItem<Integer> head = self.adapter.getData().get(position);
        if (head.selectedIndices.size() == 0){
            return;
        }
        if (head.checked) {
            head.checked = false;
            PhotoStore.PhotoEntry photo = null;
            // Members are read as the rows right after the header, positions position+1 to
            // position+size, which matches how rebuildList lays out a group.
            for (int i = 1; i <= head.selectedIndices.size(); i++){
                int shouldSel = self.adapter.getData().get(position + i).data;
                Long photoId;
                int ourSourceType = self.sourceType;
                if (ourSourceType == 0) {
                    photo = PhotoStore.photos.elementAt(shouldSel);
                    photoId = photo.id;
                } else {
                    ImageSources.Photo photoFile = SelectedPhotos.sources.elementAt(ourSourceType).photos.elementAt(shouldSel);
                    photoId = photoFile.id;
                }
                int posFound = -1;
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(j);
                    if (p.photoId.equals(photoId) && p.sourceType == ourSourceType) {
                        posFound = j; break;
                    }
                }
                if (posFound >= 0) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(posFound);
                    if (selectedPhoto.sourceType == 0) {
                        // For a local photo, photo is the entry looked up for this member.
                        photo.selected = false;
                    }
                    SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                    self.selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);
                    self.refreshAdapter();
                    if (self.previewExpanded) {
                        self.drawPreview();
                    } else {
                        self.updateSelectionBar();
                    }
                }
            }
            self.refreshAdapter();
        } else {
            // A full selection only shows a message; nothing is added.
            if (SelectedPhotos.selected.size() == self.maxSelectCount){
                self.showMessageDialog("" + self.maxSelectCount + "장의 사진을 선택해 주십시오.");
            } else {
                if (SelectedPhotos.selected.size() < self.maxSelectCount) {
                    if (head.selectedIndices.size() == 0) return;
                    self.pendingGroup = head;
                    // Every member is pending; AutoSelectTask counts them down as it goes.
                    self.pendingCount = head.selectedIndices.size();
                    self.new AutoSelectTask().execute();
                }
            }
        }
    }

    /**
     * Sets a header's check when every member photo is in the selection for the current source.
     * Counting stops at the first unselected member. A header with no members ends up checked,
     * since 0 equals 0.
     */
    public final void updateGroupCheck(int groupPos) {
        SelectableItem<Integer> head = gridItems.get(groupPos);

        int selCount = 0;
        for (int i = 0; i < head.selectedIndices.size(); i++) {
            int posAt = head.selectedIndices.get(i);
            int photoIndexAt = (int)gridItems.get(posAt).data;
            Long photoId;
            int ourSourceType = sourceType;
            if (ourSourceType == 0) {
                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndexAt);
                photoId = photo.id;
            } else {
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(ourSourceType).photos.elementAt(photoIndexAt);
                photoId = photo.id;
            }
            int posFound = -1;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(j);
                if (p.photoId.equals(photoId) && p.sourceType == ourSourceType) {
                    posFound = j; break;
                }
            }
            if (posFound < 0) break;
            selCount += 1;
        }
        head.checked = selCount == head.selectedIndices.size();
    }

    /**
     * Returns the grid position of the photo item for the photoIndex-th visible photo, found by
     * matching its data against visiblePhotoIndexes. If no item matches, 0 is returned.
     */
    public final int findGroupPosition(int photoIndex){
        int groupPos = 0;
        for (int i = 0; i < gridItems.size(); i++) {
            if (gridItems.get(i).itemType == 2) {
                if ((int)visiblePhotoIndexes.get(photoIndex) == (int)gridItems.get(i).data) {
                    groupPos = i;
                    break;
                }
            }
        }
        return groupPos;
    }

    // cycles the copying animation frames while a remote photo is being copied
    public Handler applyAnimHandler = new Handler() {
        // Frame counter for the copying animation, wrapping from 11 back to 0. Because it is
        // incremented first, the first message shows the second frame.
        int frameIndex = 0;
        @Override
        public void handleMessage(Message msg) {
            // Once the animation view is gone, the loop stops rescheduling.
            if (findViewById(R.id.imgApplying) == null) return;
            frameIndex++;
            if (frameIndex == 12){
                frameIndex = 0;
            }
            switch (frameIndex) {
                case 0:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
                    break;
                case 1:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
                    break;
                case 2:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
                    break;
                case 3:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
                    break;
                case 4:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
                    break;
                case 5:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
                    break;
                case 6:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
                    break;
                case 7:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
                    break;
                case 8:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
                    break;
                case 9:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
                    break;
                case 10:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
                    break;
                case 11:
                    ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
                    break;
            }
            // Each frame shows for 100 ms, so the twelve frames cycle every 1.2 s until
            // PhotoCopyTask removes the message.
            applyAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Loads Instagram images in the background. It reads the account's media count, then pages
     * through /me/media 100 at a time, collecting single images and carousel children with their
     * size and date. It stops at the cap, at the media count or when there is no next page.
     * onPostExecute replaces source 4's photo list with the collected images and rebuilds the
     * grid.
     */
    public class InstagramMediaLoadTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Any exception in the background clears this flag, and onPostExecute then shows a toast
         * and finishes the activity.
         */
        public boolean loadSucceeded = true;
        public ProgressDialog progressDialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> params = new ArrayList<RequestParam>();
                InstagramApiClient jsonHttpClient = new InstagramApiClient(instagramSession);
                int totalCount = 0;
                params.add(new ApiParam("fields","account_type,id,media_count,username"));
                // If the media count is missing or the response is empty, totalCount stays 0, and
                // the loop condition then ends paging after the first page.
                String info = jsonHttpClient.request("GET", "/me", params);
                if (!info.equals("")) {
                    JSONObject result = (JSONObject) new JSONTokener(info).nextValue();
                    String userId = "";
                    if (result.has("id")) {
                        userId = result.getString("id");
                    }
                    if (result.has("media_count")) {
                        totalCount = result.getInt("media_count");
                    }
                }
                params.clear();
                params.add(new ApiParam("limit",String.valueOf(100)));
                params.add(new ApiParam("fields","id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                jsonHttpClient = new InstagramApiClient(instagramSession);
                info = jsonHttpClient.request("GET", "/me/media", params).replace("\n", "").replace("\r", "");

                Boolean hasNext = false;

                do {
                    if (!info.equals("")) {
                        info = info.replace("\n", "").replace("\r", "");
                        JSONObject result = null;
                        try {
                            result = (JSONObject) new JSONTokener(info).nextValue();
                        } catch (Exception ex){

                        }
                        JSONObject paging= null;
                        if (result != null) {
                            paging = result.optJSONObject("paging");
                        }
                        // The next page is fetched before the current page's items are read;
                        // result already holds the parsed current page.
                        if (paging != null && paging.has("next")) {
                            hasNext = true;
                            String nextPage = paging.getString("next");
                            info = FileDownloader.fetchString(MetalFrameSelectImageActivity.this, nextPage);
                        } else {
                            hasNext = false;
                        }
                        int photoNum = 0;
                        JSONArray data = null;
                        if (result != null) {
                            // A page without a data array throws here and ends the whole load as
                            // failed.
                            data = result.getJSONArray("data");
                            photoNum = data.length();
                        }
                        if (instagramUrls.size() < maxInstagramItems) {
                            if (data != null) {
                                for (int i = 0; i < photoNum && instagramUrls.size() < maxInstagramItems; i++) {
                                    String id = data.getJSONObject(i).getString("id");
                                    // An id already collected is skipped and the rest of the page
                                    // is read; a URL already collected ends the current page.
                                    if (instagramIds.contains(id)) continue;
                                    JSONObject media = data.getJSONObject(i);
                                    if (media.getString("media_type").equals("IMAGE")) {
                                        String urlString = media.getString("media_url");
                                        if (!instagramUrls.contains(urlString)) {
                                            instagramUrls.add(urlString);
                                        } else {
                                            break;
                                        }

                                        // Only each image's header is read, just to learn its
                                        // width and height.
                                        int[] size = ImageUtils.readImageSize(urlString);
                                        int width = size[0];
                                        instagramWidths.add(width);
                                        int height = size[1];
                                        instagramHeights.add(height);

                                        String thumbUrl = urlString;
                                        instagramThumbUrls.add(thumbUrl);
                                        String timestamp = media.getString("timestamp");
                                        // The timestamp is parsed as date and time with a numeric
                                        // zone offset and stored as a dotted year.month.day
                                        // string.
                                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date date = simpleDate.parse(timestamp);
                                        String dateStrOfPhoto = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                        instagramDates.add(dateStrOfPhoto);

                                        id = media.getString("id");
                                        instagramIds.add(id);
                                    } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                        String timestamp = media.getString("timestamp");
                                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date date = simpleDate.parse(timestamp);
                                        String dateStrOfPhoto = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                        instagramDates.add(dateStrOfPhoto);

                                        // Carousel children get ids of the parent id plus an
                                        // underscore and their index: the third child of parent X
                                        // becomes X_2. Children that are not images are skipped.
                                        id = media.getString("id");

                                        if (media.has("children")) {
                                            JSONObject variants = media.getJSONObject("children");
                                            JSONArray variantList = variants.getJSONArray("data");
                                            for (int j = 0; j < variantList.length() && instagramUrls.size() < maxInstagramItems; j++){
                                                String variantId;
                                                JSONObject mediaItem = variantList.getJSONObject(j);
                                                variantId = mediaItem.getString("id");
                                                if (mediaItem.getString("media_type").equals("IMAGE")) {
                                                    String urlString = mediaItem.getString("media_url");
                                                    if (!instagramUrls.contains(urlString)) {
                                                        instagramUrls.add(urlString);
                                                    } else {
                                                        // A repeated child URL ends this carousel's
                                                        // children.
                                                        break;
                                                    }

                                                    int[] size = ImageUtils.readImageSize(urlString);
                                                    int width = size[0];
                                                    instagramWidths.add(width);
                                                    int height = size[1];
                                                    instagramHeights.add(height);

                                                    String thumbUrl = urlString;
                                                    instagramThumbUrls.add(thumbUrl);
                                                    instagramDates.add(dateStrOfPhoto);

                                                    instagramIds.add(id + "_" + j);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else
                        hasNext = false;
                } while (instagramUrls.size() < maxInstagramItems && instagramUrls.size() < totalCount && hasNext);
            } catch (Exception ex){
                loadSucceeded = false;
                ex.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer ... progress)
        {

        }

        @Override
        public void onPreExecute()
        {
            loadingInstagram = true;
            try {
                progressDialog = new ProgressDialog(MetalFrameSelectImageActivity.this);
                progressDialog.show();
            } catch (Exception ex){

            }
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null) progressDialog.dismiss();
                if (!loadSucceeded) {
                    Toast.makeText(MetalFrameSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // The source's photo list is rebuilt from scratch, and each photo's id is its
                    // list position. drawPreview and proceedToSettings rely on this when they use
                    // a remote photoId as an index.
                    SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos.clear();
                    SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photoCount = instagramUrls.size();

                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ImageSources.Photo instagramPhoto = new ImageSources.Photo();
                        instagramPhoto.id = i;
                        instagramPhoto.mediaId = instagramIds.get(i);
                        instagramPhoto.url = instagramUrls.get(i);
                        instagramPhoto.thumbnailUrl = instagramThumbUrls.get(i);
                        // thumbUrl was collected as the same string as the media URL, so url and
                        // thumbnailUrl end up equal.
                        instagramPhoto.url = instagramThumbUrls.get(i);
                        // The file name is the URL without its query and first seven characters,
                        // with slashes replaced by underscores. For an https URL this drops
                        // "https:/", so the name starts with an underscore.
                        instagramPhoto.fileName = instagramPhoto.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] components = instagramPhoto.url.split("\\?");
                        // The extension is whatever follows the last dot in the part before the
                        // query, and the selection checks test it as is.
                        instagramPhoto.extension = components[0].substring(components[0].lastIndexOf(".") + 1);

                        instagramPhoto.width = instagramWidths.get(i);
                        instagramPhoto.height = instagramHeights.get(i);
                        instagramPhoto.date = instagramDates.get(i);

                        SelectedPhotos.sources.elementAt(SOURCE_INSTAGRAM).photos.add(instagramPhoto);
                    }

                    // Shows every collected image in list order; rebuildList(0) does not sort
                    // remote lists.
                    visiblePhotoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePhotoIndexes.add(i);
                    }
                    rebuildList(0);
                    loadingInstagram = false;
                }
            } catch (Exception ex){

            }
        }

        @Override
        public void onCancelled() {

        }
    }

    /**
     * Queues a download for each selected remote photo whose file is missing, and reorders the
     * selection so entry j is the photo in slot j. Then it starts KakaoImportTask, or opens the
     * setting screen at once when nothing needs downloading.
     */
    public void proceedToSettings() {
        ArrayList<String> remoteFiles = new ArrayList<String>();
        ArrayList<String> localFiles = new ArrayList<String>();
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto sel = SelectedPhotos.selected.get(i);
            if (sel.sourceType != 0) {
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sel.sourceType).photos.elementAt(sel.photoId.intValue());
                File photoFile = new File(StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName);
                if (!FileUtils.exists(photoFile)) {
                    // The helper chain is given the URL, the source directory, the file name and
                    // both lists. KakaoImportTask then reads remoteUrls[i] and localPaths[i] as
                    // pairs, so the two lists must grow together.
                    PathListUtil.appendAndAddUnused(StringListUtil.addAndCreateBuilder(remoteFiles, photo.url).append(StoragePaths.sharePlatformDirs[sel.sourceType]), photo.fileName, localFiles);
                }
            }
        }

        ArrayList<SelectedPhotos.SelectedPhoto> locationSorted = ListFactory.newList();
        // Positions 0 to size-1 are filled by slot number. Selected slots 2, 0 and 1 become the
        // order slot 0, slot 1, slot 2. A position with no matching slot holds null.
        for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
            boolean added = false;
            for (int m = 0; m < SelectedPhotos.selected.size(); m++) {
                SelectedPhotos.SelectedPhoto tempInfo = SelectedPhotos.selected.get(m);
                if (tempInfo.slot == j) {
                    locationSorted.add(tempInfo);
                    added = true;
                    break;
                }
            }
            if (!added) {
                locationSorted.add(null);
            }
        }
        // The static list is rewritten in place, so the next screen sees it in slot order.
        SelectedPhotos.selected.clear();
        for (SelectedPhotos.SelectedPhoto sel: locationSorted){
            SelectedPhotos.selected.add(sel);
        }

        if (remoteFiles.size() > 0) {
            KakaoImportTask task = new KakaoImportTask();
            task.remoteUrls = remoteFiles;
            task.localPaths = localFiles;
            task.execute();
        } else {
            Intent intent0 = new Intent(MetalFrameSelectImageActivity.this, MetalFramePhotoSettingActivity.class);
            intent0.putExtra("SEL_SIZE", designInfo.type);
            intent0.putExtra("SEL_DESIGN", designInfo);
            startActivity(intent0);
            finish();
            overridePendingTransition(0,0);
        }
    }

    @Override
    public void onBackPressed() {
        ConfirmDialog3 dlg = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((ConfirmDialog3)dialog).confirmed){
                    Intent intent = new Intent(MetalFrameSelectImageActivity.this, MetalFrameDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0,0);
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!skipResume) {
            boolean added = reloadPhotos();
            if (added) {
                buildGalleryList();
            }
        } else {
            skipResume = false;
        }
    }

}
