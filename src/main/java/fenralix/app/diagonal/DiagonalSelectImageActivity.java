package fenralix.app.diagonal;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.Objects;
import java.util.Vector;

import app.ixritra.ui.IndexHelper;

import design.BasketInfo;
import design.DesignCatalog;
import design.DesignListLoader;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImportWarningDialog;
import app.upload.ImageWarningDialog;
import app.upload.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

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

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.search.SelPhotoAdapter;

import decoration.DividerDecoration;
import dd.ItemActionListener;
import app.net.ApiParam;
import app.net.RequestParam;
import app.net.InstagramApiClient;
import app.mivavex.page.ImageItem;
import app.aluminum.util.ProgressTextFormatter;
import util.ListFactory;

/**
 * Every clickable view registers this activity as its listener in onCreate, so all button taps
 * arrive in the one onClick switch near the end.
 */
public class DiagonalSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * Zero-size params given to grid cells whose gallery photo has visible set to false, so such a
     * cell takes no room in the three-column grid; one instance is shared by every hidden cell.
     */
    public final RecyclerView.LayoutParams hiddenParams =
            new RecyclerView.LayoutParams(0, 0);

    /**
     * Params that restore a recycled cell to full width and wrapped height when it is bound to a
     * shown photo again after having been collapsed.
     */
    public final RecyclerView.LayoutParams visibleParams =
            new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Static frame layout spec. When photoLimit is positive, onCreate calls containerWidth,
     * containerHeight and frames.get(0) on it for every slot, so it must be assigned before this
     * activity starts; updatePreview also passes it to the preview renderer.
     */
    public static DiagonalDocument printSpec;
    /**
     * Number of positions the select-all walk in selectPhotoAt may visit; set by the select-all
     * button and recomputed from the source at the start of the auto-advance branch.
     */
    public int sourceCount;
    /**
     * Source codes double as indexes into SelectedPhotos.sources and
     * StoragePaths.sharePlatformDirs, with 0 meaning the device gallery; several handlers use the
     * literals 1 to 4 directly, so these values must stay in step with them.
     */
    public int sourceKakao = 1;
    public int sourceGoogle = 2;
    public int sourceFacebook = 3;
    public int sourceInstagram = 4;

    public TextView titleText;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public RelativeLayout imageLayout;
    public RelativeLayout subPhoneLayout;
    public RelativeLayout previewToggle;
    public RelativeLayout previewPanel;
    public RecyclerView photoRecycler;
    public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
    public LinearLayout bottomLayout;

    /**
     * Copied from frameInfo.photoCount in onCreate; it is both the slot count of the single
     * selectStatus row and the exact number of photos the next button demands.
     */
    public int photoLimit;
    /**
     * -1 stands for the all-photos row; any other value is the album id taken from the tapped
     * row's tag.
     */
    public int selectedGalleryId;
    /**
     * Request codes let onActivityResult tell the zoom viewer result apart from the four SNS login
     * results.
     */
    public int requestGallery = 10;
    public int requestKakao = 21;
    public int requestGoogle = 22;
    public int requestFacebook = 23;
    public int requestInstagram = 24;
    public BasketInfo frameInfo;
    /**
     * 0 while the device gallery is shown, otherwise one of the source codes above; every place
     * that turns item data into a photo reads PhotoStore.photos or that source's photo list
     * depending on it.
     */
    public int currentSource = 0;
    /**
     * Flat adapter data. itemType 1 is a date header whose selectedIndices holds the item
     * positions of its photos; itemType 2 is a photo whose data is an index into the current
     * source's list and whose count is passed to updateGroupChecked as its header's position.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Index into sortNames; the sort dialog offers only 0 and 1, while sortVisibleItems also
     * handles 2 and any larger value.
     */
    public int sortMode = 0;
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Indexes into the current source's photo list of the photos to show; sortVisibleItems
     * reorders it in place, so the select-all walk and findGroupHeader follow the sorted order.
     */
    public ArrayList<Integer> visibleIndexes = new ArrayList<>();

    /**
     * True while the rendered frame preview is shown and false while the thumbnail bar is; after a
     * selection change the code refreshes whichever of the two is showing.
     */
    public boolean previewExpanded = true;
    public ImageView previewImage;
    /**
     * sizeLimits.get(page).get(slot) holds that slot's minimum pixel width in first and minimum
     * height in second; it has the same shape as selectStatus, one row with photoLimit entries.
     */
    public ArrayList<ArrayList<IntPair>> sizeLimits = new ArrayList<>();
    /**
     * Position in visibleIndexes that the sequential select-all walk is checking; advanced by
     * selectPhotoAt itself and by its warning dialog's dismiss listener.
     */
    public int currentIndex = 0;
    /**
     * Cleared while a DownloadFileTask runs and set again when it ends; photo taps return early
     * while it is false.
     */
    public boolean clickEnabled = true;
    /**
     * Makes populateGalleryList click the all-photos row on its first run, regardless of the
     * stored album id.
     */
    public boolean firstLoad = true;
    /**
     * True while the source chooser panel is open; the title text and phone button use it to
     * decide between opening the panel and closing it.
     */
    public boolean snsSelecting = false;
    /**
     * Set by a header long-press; the next photo long-click that reaches the flag test clears it
     * and returns without opening the viewer.
     */
    public boolean longPressed = false;
    /**
     * Photos of pendingGroup that AutoSelectTask has not handled yet; the next child is at
     * selectedIndices.size() minus this value.
     */
    public int pendingCount = 0;
    /**
     * When true, AutoSelectTask and selectPhotoAt accept photos below a slot's minimum size
     * without asking; it is switched on by a warning dialog's apply-to-all choice and cleared when
     * a walk ends.
     */
    public boolean autoAdvance = false;
    /**
     * Starts true so the onResume that follows onCreate does not reload photos that the handler
     * chain is about to load anyway.
     */
    public boolean skipResume = true;
    public PhotoStore.PhotoAlbum selectedGallery;
    /**
     * Upper bound on Instagram images collected by InstagramMediaTask; the scroll listener raises
     * it to the visible count plus 100 before each further fetch.
     */
    public int maxFetchCount = 96;
    /**
     * Keeps the scroll listener from starting a second InstagramMediaTask while one runs; only a
     * successful onPostExecute clears it.
     */
    public Boolean fetchingInstagram = false;
    public String instagramToken = "";
    /**
     * These six lists are parallel: entry v of each describes the same Instagram image, and
     * InstagramMediaTask.onPostExecute reads them all by that shared index.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramFullUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();
    /**
     * Header whose photos AutoSelectTask walks; selectGroupItems sets it together with
     * pendingCount before starting the task.
     */
    public SelectableItem<Integer> pendingGroup;

    /**
     * Builds the slot limits and the occupancy row, wires the views and listeners, then starts the
     * polling chain that loads the gallery. frameInfo comes from the "DiagonalFrame" extra and
     * must carry sizeName, orientation and photoCount.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_gallery);
        frameInfo = (BasketInfo) getIntent().getSerializableExtra("DiagonalFrame");
        photoLimit = frameInfo.photoCount;
        int maxWidth = 0;
        int maxHeight = 0;
        // firstPage becomes the only row of selectStatus, one false entry per slot, and
        // firstImageSize the matching row of sizeLimits.
        ArrayList<Boolean> firstPage = new ArrayList<Boolean>();
        ArrayList<IntPair> firstImageSize = new ArrayList<IntPair>();
        // Nothing in this loop body depends on i, so every slot receives the same minimum width
        // and height.
        for (int i = 0; i < photoLimit; i++) {
            firstPage.add(false);
            String widthString = "";
            float designSizeWidth = 0;
            float designSizeHeight = 0;
            // The last catalog entry whose name equals frameInfo.sizeName supplies the dimension
            // text; sizeName has to match some entry, because an empty text would make the
            // substring below throw.
            ArrayList<DesignListLoader> catalog = DesignCatalog.loadSizes(this, false);
            for (int j = 0; j < catalog.size(); j++) {
                if (catalog.get(j).name.equals(frameInfo.sizeName)) {
                    widthString = catalog.get(j).dimensions;
                }
            }
            // The last three characters are dropped and the rest is split on 'x'; for example a
            // dimension text of 102x152 followed by a three-character suffix gives width 102 and
            // height 152.
            widthString = widthString.substring(0, widthString.length() - 3);
            String result[] = widthString.split("x");
            designSizeWidth = Float.parseFloat(result[0]);
            designSizeHeight = Float.parseFloat(result[1]);
            // "width" orientation requires width greater than height and any other orientation
            // requires width not greater; 102x152 with "width" is swapped to 152x102, and 152x102
            // with another orientation becomes 102x152.
            boolean bWidth = frameInfo.orientation.equals("width");
            if (bWidth ? !(designSizeWidth > designSizeHeight) : designSizeWidth > designSizeHeight) {
                float temp = designSizeWidth;
                designSizeWidth = designSizeHeight;
                designSizeHeight = temp;
            }
            // Each side is divided by 25.4 through the helpers and the two results are joined with
            // "x"; that text is passed to the minimum-pixel calls below.
            StringBuilder sizeBuilder = new StringBuilder();
            MathHelper.appendQuotientWithSuffix(designSizeWidth, 25.4, sizeBuilder, "x");
            String size = LayoutHelper.appendQuotient(designSizeHeight, 25.4, sizeBuilder);
            float containerW = 0;
            float containerH = 0;
            int widthFit = 0;
            // Both branches read the container size for the orientation; for any orientation other
            // than "width" the first frame's width and height are exchanged before reaching the
            // minimum-width and minimum-height calls.
            if (frameInfo.orientation.equals("width")) {
                containerW = printSpec.containerWidth(frameInfo.orientation);
                containerH = printSpec.containerHeight(frameInfo.orientation);
                float sizeW = printSpec.frames.get(0).width;
                float sizeH = printSpec.frames.get(0).height;
                widthFit = ImageUtils.minPixelWidth(150, containerW, containerH, size, sizeW, size);
                containerW = printSpec.containerWidth(frameInfo.orientation);
                containerH = printSpec.containerHeight(frameInfo.orientation);
                sizeW = printSpec.frames.get(0).width;
                sizeH = printSpec.frames.get(0).height;
                maxHeight = ImageUtils.minPixelHeight(150, containerW, containerH, size, sizeH, size);
                maxWidth = widthFit;
            } else {
                containerW = printSpec.containerWidth(frameInfo.orientation);
                containerH = printSpec.containerHeight(frameInfo.orientation);
                float sizeW = printSpec.frames.get(0).height;
                float sizeH = printSpec.frames.get(0).width;
                widthFit = ImageUtils.minPixelWidth(150, containerW, containerH, size, sizeW, size);
                containerW = printSpec.containerWidth(frameInfo.orientation);
                containerH = printSpec.containerHeight(frameInfo.orientation);
                sizeW = printSpec.frames.get(0).height;
                sizeH = printSpec.frames.get(0).width;
                maxHeight = ImageUtils.minPixelHeight(150, containerW, containerH, size, sizeH, size);
                maxWidth = widthFit;
            }
            // first is the minimum width and second the minimum height; the tap, group and
            // select-all paths all read them in that order.
            IntPair imageSize = new IntPair();
            imageSize.first = maxWidth;
            imageSize.second = maxHeight;

            firstImageSize.add(imageSize);
        }

        // Only one page row is ever added, which is why several paths address selectStatus.get(0)
        // and sizeLimits.get(0) directly.
        selectStatus.add(firstPage);
        sizeLimits.add(firstImageSize);

        titleText = (TextView) this.findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        // Selection here works on a single page row, so page titles and page arrows are hidden.
        this.findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
        listLayout = (LinearLayout) this.findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) this.findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = (RelativeLayout) this.findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) this.findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) this.findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = (LinearLayout) this.findViewById(R.id.selPhotoList);
        ScrollView galleryList = (ScrollView) this.findViewById(R.id.GalleryList);
        GridView gallery = (GridView) this.findViewById(R.id.ImageGrid);
        subPhoneLayout = (RelativeLayout) this.findViewById(R.id.layoutSubPhone);
        photoRecycler = this.findViewById(R.id.recyclerView);
        imageLayout = (RelativeLayout) this.findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);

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
        previewPanel = (RelativeLayout) this.findViewById(R.id.layoutPreview);
        previewPanel.setVisibility(View.GONE);
        previewToggle = (RelativeLayout) this.findViewById(R.id.btnUpDownPreview);
        previewToggle.setVisibility(View.GONE);
        previewToggle.setOnClickListener(this);

        if (photoLimit <= 1) {
            // Single-photo layouts go to the editor on selection, so no next button
            findViewById(R.id.btnNext).setVisibility(View.GONE);
        } else {
            // Multi-photo frames hide the gallery side panels and show the static preview image
            // instead; previewImage is assigned only in this branch.
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            previewImage = (ImageView) findViewById(R.id.imgView);
            previewImage.setVisibility(View.VISIBLE);
        }

        // The first call builds the adapter over the still-empty items list. updatePreview needs
        // previewImage, which exists only for multi-photo frames, hence the guard.
        refreshAdapter();
        updateSelectionInfo();
        if (photoLimit > 1) {
            updatePreview();
        }
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        // The loading layer stays up until sizeWaitHandler has loaded the photos and populated the
        // album list.
        loadingLayout.setVisibility(View.VISIBLE);

        // The select-all button is always hidden here
        this.findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        // Starts the wait chain: galleryWaitHandler polls every 50 ms for the base class to finish
        // counting photos, then hands over to sizeWaitHandler.
        galleryWaitHandler.sendEmptyMessageDelayed(0, 50);

        // elementAt throws when sources has no entry at the Instagram index; the exception is
        // caught and printed so onCreate still completes.
        try {
            Vector<ImageSources.Photo> photos = SelectedPhotos.sources.elementAt(sourceInstagram).photos;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first call creates the adapter, the grid layout, the click and header listeners and the
     * divider decoration; later calls only notify the adapter of changes. Either way the preview
     * is re-rendered for multi-photo frames.
     */
    public final void refreshAdapter() {
        // Captured before the adapter is created, so the scroll listener at the end of the method
        // is attached exactly once.
        boolean first = photoAdapter == null;
        if (photoAdapter == null) {
            photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                // Binds a cell by view type: 2 is a photo cell and 1 a date header, matching
                // addItemTypes below.
                @Override
                public void convert(BaseViewHolder helper, SelectableItem<Integer> singleItemContainer) {
                    switch (helper.getItemViewType()) {
                        case 2: {
                            int photoIndex = singleItemContainer.data;
                            Long photoId = null;
                            String photoUri = "";
                            Boolean photoVisible = null;
                            if (currentSource == 0) {
                                PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(photoIndex);
                                photoUri = "file://" + entry.path;
                                photoId = entry.id;
                                photoVisible = entry.visible;
                            } else {
                                ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.elementAt(photoIndex);
                                photoUri = sourcePhoto.thumbnailUrl;
                                photoId = sourcePhoto.id;
                            }

                            // Find whether this photo is already selected
                            int idx = -1;
                            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                            // A selection matches only when both the photo id and the source type
                            // agree, so equal ids from two sources stay distinct.
                            for (int i = 0; i < selected.size(); i++) {
                                if (selected.get(i).photoId.equals(photoId) && selected.get(i).sourceType == currentSource) {
                                    idx = i;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                // Selected: show both overlays
                                helper.setVisible(R.id.iv_close, true);
                                helper.setVisible(R.id.iv_fill, true);
                            } else {
                                // Not selected: hide both
                                helper.setVisible(R.id.iv_close, false);
                                helper.setVisible(R.id.iv_fill, false);
                            }

                            // Hidden/filtered items: collapse to zero size
                            if (photoVisible == null || photoVisible) {
                                helper.itemView.setVisibility(View.VISIBLE);
                                helper.itemView.setLayoutParams(visibleParams);
                                imageLoader.displayImage(photoUri, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
                            } else if (helper.itemView.getVisibility() == View.VISIBLE) {
                                helper.itemView.setVisibility(View.GONE);
                                helper.itemView.setLayoutParams(hiddenParams);
                            }
                            break;
                        }
                        // The header check icon reflects the group's checked state; it is hidden
                        // for single-photo frames because header taps do nothing there.
                        case 1: {
                            if (photoLimit == 1) {
                                helper.getView(R.id.imgAll).setVisibility(View.GONE);
                            } else {
                                helper.setImageResource(R.id.imgAll, singleItemContainer.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            }
                            helper.setText(R.id.txt_header, singleItemContainer.label);
                            break;
                        }
                    }
                }

                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };
            // Headers and photo cells share one vertical grid of three columns.
            photoRecycler.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            photoRecycler.addOnItemTouchListener(new OnItemClickListener() {
                // Handles taps: a photo tap adds or removes that one photo, and a header tap
                // toggles its whole group through selectGroupItems.
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);

                    switch (photoAdapter.getItemViewType(position)) {
                        case 2:
                            int photoDataIndex = photoAdapter.getData().get(position).data;
                            // Taps are ignored while a thumbnail download holds clickEnabled
                            // false.
                            if (!clickEnabled) {
                                return;
                            }
                            PhotoStore.PhotoEntry entry = null;
                            // Probe carrying only source type and id, used to look the photo up in
                            // the selection; page, slot and the resolution flag are filled in only
                            // when it is actually added.
                            final SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                            ImageSources.Photo sourcePhoto = null;
                            selectedPhoto.sourceType = currentSource;

                            if (selectedPhoto.sourceType == 0) {
                                entry = PhotoStore.photos.elementAt(photoDataIndex);
                                selectedPhoto.photoId = entry.id;
                            } else {
                                sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.elementAt(photoDataIndex);
                                selectedPhoto.photoId = sourcePhoto.id;
                            }
                            // rr is the probe's index in the selection: negative means this tap
                            // adds the photo, otherwise it removes the entry at rr.
                            int rr = SelectedPhotos.indexOf(SelectedPhotos.selected, selectedPhoto);
                            if (rr < 0) {
                                // Adding to a full selection only shows the count message and
                                // changes nothing.
                                if (SelectedPhotos.selected.size() == photoLimit) {
                                    showMessageDialog(photoLimit + "장의 사진을 선택해 주십시오.");
                                    return;
                                }

                                // Defaults: "UNKNOWN" fails the format test below, while the file
                                // size default equals the 31457280-byte limit and therefore passes
                                // the strictly-greater size test.
                                String ext = "UNKNOWN";
                                int w = 0;
                                int h = 0;
                                String basename = "";
                                long filesize = 31457280;

                                int orientation = 0;
                                if (selectedPhoto.sourceType == 0) {
                                    // Width and height are read from the file lazily, the first
                                    // time any path needs them.
                                    if (entry.width == 0 || entry.height == 0) {
                                        entry.loadSize();
                                        entry.orientation = ImageUtils.readOrientation(entry.path);
                                    }
                                    w = entry.width;
                                    h = entry.height;
                                    // Only an image stored wider than tall with a 90 or 270
                                    // rotation is swapped; a 4000x3000 file rotated 90 is checked
                                    // as 3000 wide and 4000 high.
                                    orientation = FileDownloader.getRotation(entry.path);
                                    if (90 == orientation || 270 == orientation) {
                                        if (entry.width > entry.height) {
                                            w = entry.height;
                                            h = entry.width;
                                        }
                                    }

                                    ext = entry.extension;
                                    basename = entry.path;
                                    filesize = entry.fileSize;
                                } else {
                                    w = sourcePhoto.width;
                                    h = sourcePhoto.height;
                                    ext = sourcePhoto.extension;
                                    // SNS picks start a thumbnail download into the source's
                                    // platform folder, named after fileName with "_.jpg" appended;
                                    // DownloadFileTask disables taps until it ends.
                                    String targetPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType];
                                    targetPath += sourcePhoto.fileName;
                                    basename = sourcePhoto.url;
                                    new DownloadFileTask(sourcePhoto.thumbnailUrl, MathHelper.concat(targetPath, "_.jpg")).execute();

                                    // 30 * 1024 * 1024 equals the 31457280-byte limit, so SNS
                                    // photos never fail the size test.
                                    filesize = 30 * 1024 * 1024;
                                }
                                // A negative dimension forces the unsupported-format warning.
                                if (w < 0 || h < 0) {
                                    ext = "UNKNOWN";
                                }

                                // Row-major search for the first false entry in selectStatus; with
                                // every slot taken the indexes stay 0 and 0, but the
                                // full-selection check above returns before that when selectStatus
                                // and the selection agree.
                                int designX = 0;
                                int designY = 0;
                                boolean foundFreeSlot = false;
                                for (int p = 0; p < selectStatus.size(); p++) {
                                    for (int t = 0; t < selectStatus.get(p).size(); t++) {
                                        if (selectStatus.get(p).get(t) == false) {
                                            designX = p;
                                            designY = t;
                                            foundFreeSlot = true;
                                            break;
                                        }
                                    }
                                    if (foundFreeSlot) {
                                        break;
                                    }
                                }
                                int minWidth = 0;
                                int minHeight = 0;
                                // The photo is checked against the minimum of the slot it would
                                // fill, not of any other slot.
                                minWidth = sizeLimits.get(designX).get(designY).first;
                                minHeight = sizeLimits.get(designX).get(designY).second;

                                final int finalX = designX;
                                final int finalY = designY;
                                final PhotoStore.PhotoEntry savedEntry = entry;

                                final ImageSources.Photo savedPhoto = sourcePhoto;
                                // One warning dialog is prepared per tap; it is shown only if a
                                // check below fails, and its apply-to-all option is hidden for
                                // single taps.
                                ImageWarningDialog selectDialog = new ImageWarningDialog(DiagonalSelectImageActivity.this);
                                selectDialog.showApplyAll = false;
                                if (selectedPhoto.sourceType == 0) {
                                    selectDialog.fromSns = false;
                                } else {
                                    selectDialog.fromSns = true;
                                }
                                selectDialog.minWidth = minWidth;
                                selectDialog.minHeight = minHeight;
                                selectDialog.imageWidth = w;
                                selectDialog.imageHeight = h;

                                // On a confirmed warning the photo is added as low resolution
                                // whatever the warning's reason, into the slot chosen before the
                                // dialog opened; a declined dialog changes nothing.
                                selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        if (((ImageWarningDialog) dialog).confirmed) {
                                            if (selectedPhoto.sourceType == 0) {
                                                savedEntry.selected = true;
                                            } else {
                                                Objects.requireNonNull(savedPhoto);
                                            }
                                            selectedPhoto.page = finalX;
                                            selectedPhoto.slot = finalY;
                                            selectedPhoto.lowResolution = true;
                                            SelectedPhotos.selected.add(selectedPhoto);
                                            selectStatus.get(finalX).set(finalY, true);
                                            // A single-photo frame goes to the editor as soon as
                                            // its one photo is in.
                                            if (photoLimit == 1 && SelectedPhotos.selected.size() == 1) {
                                                goToEditScreen();
                                                return;
                                            }
                                            // The tapped item's count is its header's position, so
                                            // that header's checked state is recomputed.
                                            updateGroupChecked(items.get(position).count);
                                            refreshAdapter();
                                            if (!previewExpanded) {
                                                updateSelectionInfo();
                                            }
                                        }
                                    }
                                });
                                // Checks run in order and the first failure names the dialog's
                                // reason: an extension other than jpg, jpeg, png, heic or heif
                                // gives "PNG", either side above 13000 gives "HIGH", more than
                                // 31457280 bytes gives "SIZE" and being under the slot minimum
                                // gives "LOW". A 15000x9000 jpg therefore shows "HIGH" without
                                // reaching the size test.
                                if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic") && !ext.toLowerCase().equals("heif")) {
                                    selectDialog.paths.add(basename);
                                    selectDialog.reasons.add("PNG");
                                    selectDialog.singleImage = true;
                                    selectDialog.show();
                                } else if (w > 13000 || h > 13000) {
                                    selectDialog.paths.add(basename);
                                    selectDialog.reasons.add("HIGH");
                                    selectDialog.singleImage = true;
                                    selectDialog.show();
                                } else if (filesize > 31457280) {
                                    selectDialog.paths.add(basename);
                                    selectDialog.reasons.add("SIZE");
                                    selectDialog.singleImage = true;
                                    selectDialog.show();
                                } else if (w < minWidth || h < minHeight) {
                                    selectDialog.paths.add(basename);
                                    selectDialog.reasons.add("LOW");
                                    selectDialog.singleImage = true;
                                    selectDialog.show();
                                } else {
                                    // A photo that passes every check is added at once with
                                    // lowResolution false, taking the slot found above.
                                    if (selectedPhoto.sourceType == 0) {
                                        entry.selected = true;
                                    } else {
                                        Objects.requireNonNull(sourcePhoto);
                                    }
                                    selectedPhoto.page = designX;
                                    selectedPhoto.slot = designY;
                                    selectedPhoto.lowResolution = false;
                                    SelectedPhotos.selected.add(selectedPhoto);
                                    selectStatus.get(designX).set(designY, true);
                                    if (photoLimit == 1 && SelectedPhotos.selected.size() == 1) {
                                        goToEditScreen();
                                        return;
                                    }
                                    updateGroupChecked(items.get(position).count);
                                    refreshAdapter();
                                    if (!previewExpanded) {
                                        updateSelectionInfo();
                                    }
                                }
                            } else {
                                // Removal frees the page and slot recorded when the photo was
                                // added and clears the gallery entry's selected flag.
                                SelectedPhotos.SelectedPhoto removable = SelectedPhotos.selected.get(rr);
                                if (removable.sourceType == 0) {
                                    entry.selected = false;
                                } else {
                                    Objects.requireNonNull(sourcePhoto);
                                }
                                SelectedPhotos.remove(SelectedPhotos.selected, removable);
                                selectStatus.get(removable.page).set(removable.slot, false);
                                if (photoLimit == 1 && SelectedPhotos.selected.size() == 1) {
                                    goToEditScreen();
                                    return;
                                }
                                updateGroupChecked(items.get(position).count);
                                refreshAdapter();
                                if (!previewExpanded) {
                                    updateSelectionInfo();
                                }
                            }
                            break;
                        case 1:
                            // Tapping a header toggles its whole group when more than one photo is needed
                            if (photoLimit != 1) {
                                selectGroupItems(DiagonalSelectImageActivity.this, position);
                            }
                            break;
                    }

                }

                // Long-press on a photo opens the zoom viewer with the visible list, the occupancy
                // grid, the slot limits and the pressed photo's index; the viewer's result comes
                // back under requestGallery and replaces selectStatus.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    if (photoAdapter.getItemViewType(position) != 2) return;
                    // A flag left by a header long-press consumes this event once.
                    if (longPressed) {
                        longPressed = false;
                        return;
                    }
                    int photoIdx = photoAdapter.getData().get(position).data;
                    if (currentSource == 0) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(photoIdx);
                        Long photoId = entry.id;
                        // The size is loaded before the viewer opens so the shared entry carries
                        // real dimensions.
                        if (entry.width == 0 || entry.height == 0) {
                            entry.loadSize();
                            entry.orientation = ImageUtils.readOrientation(entry.path);
                        }
                    }
                    Intent intent = new Intent(DiagonalSelectImageActivity.this, ImageZoomViewerActivity.class);
                    intent.putExtra("FromSNS", currentSource);
                    intent.putExtra("IMG_COUNT", photoLimit);

                    intent.putExtra("ImageList", visibleIndexes);
                    intent.putExtra("SelectStatus", selectStatus);
                    intent.putExtra("MinWidHet", sizeLimits);
                    intent.putExtra("Sel", photoIdx);
                    intent.putExtra("ALLOW_EXCEPTION", false);
                    startActivityForResult(intent, requestGallery);
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            });
            // Header long-presses arrive through the divider decoration rather than the adapter;
            // with more than one photo needed they set longPressed and toggle the group.
            ItemActionListener itemListener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int id, int position) {

                }

                @Override
                public void onHeaderLongClick(View view, int id, int position) {
                    if (photoLimit != 1) {
                        longPressed = true;
                        selectGroupItems(DiagonalSelectImageActivity.this, position);
                    }
                }
            };

            // The decoration draws no divider here; it carries the header listener into the grid.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = itemListener;
            photoRecycler.addItemDecoration(dividerBuilder.build());
            photoRecycler.setAdapter(photoAdapter);
        } else {
            photoAdapter.notifyDataSetChanged();
        }
        // Every refresh also re-renders the frame preview for multi-photo frames.
        if (photoLimit > 1) {
            updatePreview();
        }

        // When the grid cannot scroll further down and Instagram shows more than 23 photos, the
        // fetch cap is raised to the visible count plus 100 and a fetch starts unless one is
        // running; 96 visible photos raise maxFetchCount to 196. The token is reread from
        // preferences each time.
        if (first)
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(1)) {
                    if (currentSource != sourceInstagram || visibleIndexes.size() <= 23) return;

                    SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                    instagramToken = pref.getString("account_instagram_session", "");
                    maxFetchCount = visibleIndexes.size() + 100;
                    if (!fetchingInstagram)
                        new InstagramMediaTask().execute();
                }
            }
        });
    }

    // Toggles the selection of all photos under a date header.
    public static void selectGroupItems(DiagonalSelectImageActivity activity, int position) {
        // The header's photos are taken to sit directly after it in the adapter, at position+1
        // through position+selectedIndices.size(). A header with no photos is ignored.
        SelectableItem<Integer> headerItem = activity.photoAdapter.getData().get(position);
        if (headerItem.selectedIndices.size() == 0) return;

        // A checked header means every child is selected, so the tap removes them.
        if (headerItem.checked) {
            // Toggle off: deselect all photos in this group
            headerItem.checked = false;
            int photoIdx = 0;
            PhotoStore.PhotoEntry entry = null;
            ImageSources.Photo photo = null;
            // Each selected child is removed and its slot freed, while unselected children are
            // skipped; the grid and the preview or thumbnail bar are refreshed after each removal
            // and once more at the end.
            for (int d = 1; d <= headerItem.selectedIndices.size(); d++) {
                photoIdx = activity.photoAdapter.getData().get(position + d).data;
                Long photoId = null;
                if (activity.currentSource == 0) {
                    entry = PhotoStore.photos.elementAt(photoIdx);
                    photoId = entry.id;
                } else {
                    photo = SelectedPhotos.sources.elementAt(activity.currentSource).photos.elementAt(photoIdx);
                    photoId = photo.id;
                }
                int idx = -1;
                ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                for (int i = 0; i < selected.size(); i++) {
                    if (selected.get(i).photoId.equals(photoId) && selected.get(i).sourceType == activity.currentSource) {
                        idx = i;
                    }
                    if (idx >= 0) break;
                }
                if (idx < 0) continue;

                SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(idx);
                if (selectedPhoto.sourceType == 0) {
                    entry.selected = false;
                } else {
                    Objects.requireNonNull(photo);
                }
                SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                activity.selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);
                activity.refreshAdapter();
                if (activity.previewExpanded) {
                    activity.updatePreview();
                } else {
                    activity.updateSelectionInfo();
                }
            }
            activity.refreshAdapter();
        } else {
            // Toggle on: select all photos in this group
            int limit = activity.photoLimit;

            // A full selection only shows the count message.
            if (SelectedPhotos.selected.size() == limit) {
                activity.showMessageDialog(limit + "장의 사진을 선택해 주십시오.");
                return;
            }
            // The walk runs in AutoSelectTask with autoAdvance cleared, so the first child below
            // its slot's minimum size stops the walk with a dialog.
            if (SelectedPhotos.selected.size() < limit && headerItem.selectedIndices.size() != 0) {
                activity.pendingGroup = headerItem;
                activity.pendingCount = headerItem.selectedIndices.size();
                activity.autoAdvance = false;
                activity.new AutoSelectTask().execute();
            }
        }
    }

    // Background task that walks the pending group, validates each photo
    // and adds eligible ones to the selection. Low-resolution photos open ImageWarningDialog.
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fresh dialog is built for each run; a non-null pendingPhoto after doInBackground means
         * a child below its slot minimum halted the walk and the dialog has to be shown.
         */
        public ImageWarningDialog selectDialog;

        /**
         * Shows the loading layer and prepares the dialog. Its dismiss listener adds the pending
         * photo on confirmation, copies the apply-to-all choice into autoAdvance, consumes the
         * child by decrementing pendingCount either way, and starts a new task, so one group can
         * take a chain of tasks.
         */
        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            selectDialog = new ImageWarningDialog(DiagonalSelectImageActivity.this);
            selectDialog.fromSns = false;
            selectDialog.pendingPhoto = null;
            selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((ImageWarningDialog) dialog).confirmed) {
                        int designX = 0;
                        int designY = 0;
                        boolean foundFreeSlot = false;
                        for (int p = 0; p < selectStatus.size(); p++) {
                            for (int t = 0; t < selectStatus.get(p).size(); t++) {
                                if (selectStatus.get(p).get(t) == false) {
                                    designX = p;
                                    designY = t;
                                    foundFreeSlot = true;
                                    break;
                                }
                            }
                            if (foundFreeSlot) {
                                break;
                            }
                        }
                        ((ImageWarningDialog) dialog).pendingPhoto.selected = true;
                        // The new entry takes the pending entry's id, lowResolution true and the
                        // first free slot found just above.
                        SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                        selectedPhoto.sourceType = currentSource;
                        selectedPhoto.photoId = ((ImageWarningDialog) dialog).pendingPhoto.id;
                        selectedPhoto.lowResolution = true;
                        selectedPhoto.page = designX;
                        selectedPhoto.slot = designY;
                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(designX).set(designY, true);

                        if (((ImageWarningDialog) dialog).applyToAll) {
                            autoAdvance = true;
                        } else {
                            autoAdvance = false;
                        }
                    }
                    // Decremented on both confirm and decline, so the warned child is not offered
                    // again when the next task resumes the walk.
                    pendingCount--;
                    new AutoSelectTask().execute();

                }
            });
        }

        /**
         * Walks the remaining children off the main thread, stopping at once if the selection is
         * already full.
         */
        @Override
        public Void doInBackground(Void... params) {
            if (SelectedPhotos.selected.size() == photoLimit) {
                return null;
            }

            String ext = "UNKNOWN";
            int w = 0;
            int h = 0;
            String basename = "";
            long filesize = 31457280;
            int orientation = 0;

            int designX = 0;
            int designY = 0;
            boolean foundFreeSlot = false;
            // Children are taken in order: with 5 children and pendingCount 5 the index is 0, with
            // pendingCount 2 it is 3. Each pass either consumes a child by decrementing
            // pendingCount or breaks out.
            while (pendingCount > 0) {
                int idx = pendingGroup.selectedIndices.get(pendingGroup.selectedIndices.size() - pendingCount);
                // selectedIndices holds adapter positions, and each item's data is the index into
                // the source list.
                int dataIdx = photoAdapter.getData().get(idx).data;
                SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                selectedPhoto.sourceType = currentSource;
                Long photoId = null;
                PhotoStore.PhotoEntry entry = null;
                ImageSources.Photo sourcePhoto = null;
                if (selectedPhoto.sourceType == 0) {
                    entry = PhotoStore.photos.elementAt(dataIdx);
                    photoId = entry.id;
                    selectedPhoto.photoId = photoId;
                } else {
                    sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.elementAt(dataIdx);
                    photoId = sourcePhoto.id;
                    selectedPhoto.photoId = photoId;
                }
                // Children already in the selection are consumed without any checks.
                if (SelectedPhotos.indexOf(SelectedPhotos.selected, selectedPhoto) >= 0) {
                    pendingCount--;
                    continue;
                }

                if (selectedPhoto.sourceType == 0) {
                    if (entry.width == 0 || entry.height == 0) {
                        entry.loadSize();
                        entry.orientation = ImageUtils.readOrientation(entry.path);
                    }
                    w = entry.width;
                    h = entry.height;
                    orientation = FileDownloader.getRotation(entry.path);
                    if (90 == orientation || 270 == orientation) {
                        if (entry.width > entry.height) {
                            w = entry.height;
                            h = entry.width;
                        }
                    }
                    ext = entry.extension;
                    basename = entry.path;
                    filesize = entry.fileSize;
                } else {
                    w = sourcePhoto.width;
                    h = sourcePhoto.height;
                    ext = sourcePhoto.extension;
                    String targetPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType];
                    targetPath += sourcePhoto.fileName;
                    basename = sourcePhoto.url;
                    new DownloadFileTask(sourcePhoto.thumbnailUrl, MathHelper.concat(targetPath, "_.jpg")).execute();

                    filesize = 30 * 1024 * 1024;
                }

                if (w < 0 || h < 0) {
                    ext = "UNKNOWN";
                }

                // The free-slot search is repeated for each child, since earlier children may have
                // taken slots.
                designX = 0;
                designY = 0;
                foundFreeSlot = false;
                for (int p = 0; p < selectStatus.size(); p++) {
                    for (int t = 0; t < selectStatus.get(p).size(); t++) {
                        if (selectStatus.get(p).get(t) == false) {
                            designX = p;
                            designY = t;
                            foundFreeSlot = true;
                            break;
                        }
                    }
                    if (foundFreeSlot) {
                        break;
                    }
                }
                int minWidth = 0;
                int minHeight = 0;
                minWidth = sizeLimits.get(designX).get(designY).first;
                minHeight = sizeLimits.get(designX).get(designY).second;

                // With autoAdvance set, a child in a supported format, within 13000 pixels a side
                // and 31457280 bytes is accepted and flagged low resolution when under the slot
                // minimum; other children are dropped silently.
                if (autoAdvance) {
                    if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
                            && w <= 13000 && h <= 13000 && filesize <= 31457280) {
                        if (selectedPhoto.sourceType == 0) {
                            entry.selected = true;
                        } else {
                            Objects.requireNonNull(sourcePhoto);
                        }
                        if (w < minWidth || h < minHeight) {
                            selectedPhoto.lowResolution = true;
                        }
                        selectedPhoto.page = designX;
                        selectedPhoto.slot = designY;
                        // The list and grid writes are posted through onMainThread rather than
                        // made on this background thread.
                        onMainThread(() -> {
                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, true);
                        });
                        pendingCount--;
                        if (SelectedPhotos.selected.size() == photoLimit) {
                            break;
                        }
                    } else {
                        pendingCount--;
                    }
                } else {
                    // Without autoAdvance the first acceptable child under the slot minimum fills
                    // the dialog and breaks without decrementing pendingCount; the dismiss
                    // listener consumes it instead.
                    if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
                            && w <= 13000 && h <= 13000 && filesize <= 31457280) {
                        if (w < minWidth || h < minHeight) {
                            selectDialog.pendingPhoto = entry;
                            selectDialog.minWidth = minWidth;
                            selectDialog.minHeight = minHeight;
                            selectDialog.imageWidth = w;
                            selectDialog.imageHeight = h;
                            selectDialog.paths.add(basename);
                            selectDialog.reasons.add("LOW");
                            break;
                        } else {
                            if (selectedPhoto.sourceType == 0) {
                                entry.selected = true;
                            } else {
                                Objects.requireNonNull(sourcePhoto);
                            }
                            if (w < minWidth || h < minHeight) {
                                selectedPhoto.lowResolution = true;
                            }
                            selectedPhoto.page = designX;
                            selectedPhoto.slot = designY;
                            onMainThread(() -> {
                            SelectedPhotos.selected.add(selectedPhoto);
                            selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, true);
                            });
                            pendingCount--;
                            if (SelectedPhotos.selected.size() == photoLimit) {
                                break;
                            }
                        }
                    } else {
                        // Unsupported or oversized children are skipped without any warning,
                        // unlike a single tap.
                        pendingCount--;
                    }
                }
            }

            return null;
        }

        /**
         * Hides the loading layer and shows the pending dialog, if any. When every child is
         * consumed or the selection is full it clears autoAdvance, recomputes the header from the
         * first child's count, and refreshes the grid and thumbnail bar.
         */
        @Override
        public void onPostExecute(Void param) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            if (selectDialog.pendingPhoto != null) {
                selectDialog.show();
            }
            if (pendingCount == 0 || SelectedPhotos.selected.size() == photoLimit) {
                autoAdvance = false;
                updateGroupChecked(items.get(pendingGroup.selectedIndices.get(0)).count);
                refreshAdapter();
                updateSelectionInfo();
            }
        }
    }

    // Marks the group's header checked when all its children are selected
    public final void updateGroupChecked(int grpIdx) {
        // Counts children from the first until one is not selected; the header is checked only if
        // that count reaches the number of children. A header with no children comes out checked,
        // since 0 equals 0.
        SelectableItem<Integer> headerItem = items.get(grpIdx);
        int selCount;
        for (selCount = 0; selCount < headerItem.selectedIndices.size(); selCount++) {
            // selectedIndices holds adapter positions, so data is read through items to reach the
            // source index.
            int photoIdx = items.get(headerItem.selectedIndices.get(selCount)).data;
            Long photoId = null;
            if (currentSource == 0) {
                photoId = PhotoStore.photos.elementAt(photoIdx).id;
            } else {
                photoId = SelectedPhotos.sources.elementAt(currentSource).photos.elementAt(photoIdx).id;
            }
            int idx = -1;
            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).photoId.equals(photoId) && selected.get(i).sourceType == currentSource) {
                    idx = i;
                }
                if (idx >= 0) break;
            }
            if (idx < 0) break;
        }
        headerItem.checked = (selCount == headerItem.selectedIndices.size());
    }

    /**
     * Returns the position in items of the photo item that shows visibleIndexes.get(targetIdx), or
     * 0 when none matches; callers read that item's count to reach its header. Headers are skipped
     * because their itemType is 1.
     */
    public final int findGroupHeader(int targetIdx) {
        int grpIdx = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemType != 2 || visibleIndexes.get(targetIdx) != items.get(i).data) continue;
            grpIdx = i;
            break;
        }
        return grpIdx;
    }

    // Walks the photos starting at targetIdx, validates each and
    // adds eligible ones to the selection. On a warning, shows a dialog.
    public final void selectPhotoAt(final int targetIdx) {
        // Reaching the end of the source or a full selection ends the walk after a refresh.
        currentIndex = targetIdx;
        if (currentIndex >= sourceCount) {
            refreshAdapter();
            if (previewExpanded) {
                updatePreview();
            } else {
                updateSelectionInfo();
            }
            return;
        }
        if (SelectedPhotos.selected.size() >= photoLimit) {
            refreshAdapter();
            if (previewExpanded) {
                updatePreview();
            } else {
                updateSelectionInfo();
            }
            return;
        }
        // In auto-advance mode one loop covers the whole source and adds every photo that fits
        // without any dialog, then clears the mode.
        if (autoAdvance) {
            if (currentSource != 0) {
                // sourceCount is recomputed here: the source's photoCount for SNS, every gallery
                // photo for id -1, or the album's count otherwise.
                sourceCount = SelectedPhotos.sources.elementAt(currentSource).photoCount;
            } else {
                sourceCount = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
            }
            for (int i = 0; i < sourceCount; i++) {
                if (SelectedPhotos.selected.size() >= photoLimit) break;
                SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                PhotoStore.PhotoEntry entry = null;
                ImageSources.Photo sourcePhoto = null;
                String ext = "UNKNOWN";
                int ww = 0;
                int hh = 0;
                long filesize = 31457280;
                if (currentSource == 0) {
                    // Gallery photos are visited in visibleIndexes order, while SNS photos are
                    // read from the source list by position i.
                    entry = PhotoStore.photos.elementAt(visibleIndexes.get(i));
                    ext = entry.extension;
                    ww = entry.width;
                    hh = entry.height;
                    selectedPhoto.sourceType = 0;
                    selectedPhoto.photoId = entry.id;
                    filesize = entry.fileSize;
                } else {
                    sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.get(i);
                    ext = sourcePhoto.extension;
                    ww = sourcePhoto.width;
                    hh = sourcePhoto.height;
                    selectedPhoto.sourceType = currentSource;
                    selectedPhoto.photoId = sourcePhoto.id;
                }
                int designY = 0;
                // Looks only at page 0 and takes its first free slot; with none free designY stays
                // 0.
                for (int p = 0; p < photoLimit; p++) {
                    if (!selectStatus.get(0).get(p)) {
                        designY = p;
                        break;
                    }
                }
                int minWidth = 0;
                int minHeight = 0;
                minWidth = sizeLimits.get(0).get(designY).first;
                minHeight = sizeLimits.get(0).get(designY).second;

                if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
                    // Swap unless the photo and the slot have opposite orientations
                    if ((ww <= hh || minWidth >= minHeight) && (ww >= hh || minWidth <= minHeight)) {
                        int t = ww;
                        ww = hh;
                        hh = t;
                    }
                    // hh is compared with the minimum width and ww with the minimum height. A
                    // 3000x4000 photo for a slot needing 1200x1800 has the same orientation, so it
                    // was swapped to ww 4000 and hh 3000; then 3000 >= 1200 and 4000 >= 1800, so
                    // it fits.
                    if (hh >= minWidth && ww >= minHeight
                            && (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
                            && hh <= 13000 && ww <= 13000 && filesize <= 31457280) {
                        selectedPhoto.page = 0;
                        selectedPhoto.slot = designY;
                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(0).set(designY, true);
                        if (currentSource == 0) {
                            entry.selected = true;
                        } else {
                            Objects.requireNonNull(sourcePhoto);
                        }
                    }
                }
                // The header of position i is refreshed after each photo, whether or not that
                // photo was added.
                updateGroupChecked(items.get(findGroupHeader(i)).count);
            }
            // After the loop the grid and thumbnail bar are refreshed and autoAdvance is cleared,
            // so later walks ask again.
            refreshAdapter();
            updateSelectionInfo();
            refreshAdapter();
            if (previewExpanded) {
                updatePreview();
            } else {
                updateSelectionInfo();
            }
            autoAdvance = false;
        } else {
            // Sequential mode checks only the photo at currentIndex and either adds it and
            // recurses to the next index, or records one warning and stops for the dialog.
            PhotoStore.PhotoEntry entry = null;
            ImageSources.Photo sourcePhoto = null;
            SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
            String ext = "UNKNOWN";
            int sourceWidth = 0;
            int sourceHeight = 0;
            String basename = "";
            long filesize = 31457280;
            if (currentSource == 0) {
                entry = PhotoStore.photos.elementAt(visibleIndexes.get(currentIndex));
                selectedPhoto.photoId = entry.id;
                selectedPhoto.sourceType = 0;
                if (entry.width == 0 || entry.height == 0) {
                    entry.loadSize();
                    entry.orientation = ImageUtils.readOrientation(entry.path);
                }
                ext = entry.extension;
                sourceWidth = entry.width;
                sourceHeight = entry.height;
                basename = entry.path;
                filesize = entry.fileSize;
            } else {
                sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.get(currentIndex);
                selectedPhoto.photoId = sourcePhoto.id;
                selectedPhoto.sourceType = currentSource;
                ext = sourcePhoto.extension;
                sourceWidth = sourcePhoto.width;
                sourceHeight = sourcePhoto.height;
                // For SNS photos the warning names the local file path in the platform folder.
                basename = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType];
                basename += sourcePhoto.fileName;
            }
            int designX = 0;
            int designY = 0;
            boolean foundFreeSlot = false;
            for (int p = 0; p < selectStatus.size(); p++) {
                for (int t = 0; t < selectStatus.get(p).size(); t++) {
                    if (selectStatus.get(p).get(t) == false) {
                        designX = p;
                        designY = t;
                        foundFreeSlot = true;
                        break;
                    }
                }
                if (foundFreeSlot) {
                    break;
                }
            }
            int minWidth = 0;
            int minHeight = 0;
            minWidth = sizeLimits.get(designX).get(designY).first;
            minHeight = sizeLimits.get(designX).get(designY).second;
            ImportWarningDialog warningDialog = new ImportWarningDialog(DiagonalSelectImageActivity.this);
            warningDialog.fromSns = selectedPhoto.sourceType == 0 ? false : true;
            if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
                // The photo is turned upright for the checks: 4000x3000 is tested as 3000 wide and
                // 4000 high.
                if (sourceWidth > sourceHeight) {
                    int t = sourceHeight;
                    sourceHeight = sourceWidth;
                    sourceWidth = t;
                }

                // Here the order is format ("PNG"), then minimum size ("LOW"), then 13000 pixels
                // ("HIGH"), then 31457280 bytes ("SIZE"); a file failing more than one check
                // reports the earliest.
                if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic") && !ext.toLowerCase().equals("heif")) {
                    warningDialog.paths.add(basename);
                    warningDialog.reasons.add("PNG");
                } else if (sourceWidth >= minWidth && sourceHeight >= minHeight) {
                    if (sourceWidth <= 13000 && sourceHeight <= 13000) {
                        if (filesize <= 31457280) {
                            // An accepted photo is added and the walk recurses into the next
                            // index, one nested call per consecutive accepted or already-selected
                            // photo.
                            if (selectedPhoto.sourceType == 0) {
                                entry.selected = true;
                            } else {
                                Objects.requireNonNull(sourcePhoto);
                            }
                            SelectedPhotos.selected.add(selectedPhoto);
                            updateGroupChecked(items.get(findGroupHeader(currentIndex)).count);
                            currentIndex++;
                            if (currentIndex >= sourceCount || SelectedPhotos.selected.size() >= photoLimit) {
                                autoAdvance = false;
                                refreshAdapter();
                                if (previewExpanded) {
                                    updatePreview();
                                } else {
                                    updateSelectionInfo();
                                }
                                return;
                            }
                            selectPhotoAt(currentIndex);
                        } else {
                            warningDialog.paths.add(basename);
                            warningDialog.reasons.add("SIZE");
                        }
                    } else {
                        warningDialog.paths.add(basename);
                        warningDialog.reasons.add("HIGH");
                    }
                } else {
                    warningDialog.paths.add(basename);
                    warningDialog.reasons.add("LOW");
                }
            } else {
                // An already selected photo is skipped; its header is refreshed only when the walk
                // continues.
                currentIndex++;
                if (currentIndex >= sourceCount || SelectedPhotos.selected.size() >= photoLimit) {
                    autoAdvance = false;
                    refreshAdapter();
                    if (previewExpanded) {
                        updatePreview();
                    } else {
                        updateSelectionInfo();
                    }
                    return;
                }
                updateGroupChecked(items.get(findGroupHeader(currentIndex - 1)).count);
                selectPhotoAt(currentIndex);
            }

            // The dismiss listener is attached after show but still runs, since dismissal comes
            // later. A cancelled dialog ends the walk; otherwise the warned photo is passed over,
            // not added, and the apply-to-all choice decides whether the next call takes the
            // auto-advance branch.
            if (warningDialog.paths.size() > 0) {
                warningDialog.show();
                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (((ImportWarningDialog) dialog).cancelled) {
                            return;
                        }
                        // currentIndex has not yet moved, so this finds the warned photo's own
                        // header.
                        int groupIdx = findGroupHeader(currentIndex);
                        updateGroupChecked(items.get(groupIdx).count);
                        currentIndex++;
                        if (((ImportWarningDialog) dialog).applyToAll) {
                            autoAdvance = true;
                        } else {
                            autoAdvance = false;
                        }
                        if (currentIndex < sourceCount && SelectedPhotos.selected.size() < photoLimit) {
                            selectPhotoAt(currentIndex);
                            return;
                        }
                        autoAdvance = false;
                        refreshAdapter();
                        if (previewExpanded) {
                            updatePreview();
                        } else {
                            updateSelectionInfo();
                        }
                    }
                });
            }
        }
    }

    /**
     * Renders the frame with the current picks: one entry per slot from 0 to photoLimit - 1,
     * holding the first selection with that slot or null, is turned into ImageItems and drawn by
     * ImageUtils.renderPreview.
     */
    public final void updatePreview() {
        ArrayList<ImageItem> groupedSlots = ListFactory.newList();
        ArrayList<SelectedPhotos.SelectedPhoto> previewPhotos = ListFactory.newList();
        for (int i = 0; i < photoLimit; i++) {
            boolean found = false;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                // Matching uses the slot alone, which is enough with the single page row.
                if (SelectedPhotos.selected.get(j).slot == i) {
                    previewPhotos.add(SelectedPhotos.selected.get(j));
                    found = true;
                    break;
                }
            }
            if (!found) {
                previewPhotos.add(null);
            }
        }
        for (int i = 0; i < previewPhotos.size(); i++) {
            if (previewPhotos.get(i) == null) {
                groupedSlots.add(null);
            } else {
                SelectedPhotos.SelectedPhoto previewSource = previewPhotos.get(i);
                ImageItem previewItem = new ImageItem();
                previewItem.lowResolution = previewSource.lowResolution;
                // Gallery picks are looked up by id in PhotoStore and prepared; SNS picks point at
                // the local file named after fileName in the platform folder.
                if (previewSource.sourceType == 0) {
                    PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(previewSource.photoId);
                    String filename = "";
                    if ((filename = entry.path) != null) {
                        previewItem.path = filename;
                    }
                    previewItem.id = entry.id;
                    previewItem.fromSns = false;
                    previewItem.prepare();
                } else {
                    // SNS ids are positions in their source's photo list. An id past the end of
                    // the list gets an empty entry.
                    if (SelectedPhotos.sources.elementAt(previewSource.sourceType).photos.size() <= previewSource.photoId.intValue()) {
                        groupedSlots.add(null);
                        continue;
                    }
                    // photoId is used as a position into the source list, the same way it was
                    // bounds-checked just above.
                    ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(previewSource.sourceType).photos.elementAt(previewSource.photoId.intValue());
                    String filename = "";
                    String targetPath = StoragePaths.sharePlatformDirs[previewSource.sourceType];
                    targetPath += sourcePhoto.fileName;
                    if ((filename = targetPath) != null) {
                        previewItem.path = filename;
                    }
                    previewItem.id = sourcePhoto.id;
                    previewItem.fromSns = true;
                }
                groupedSlots.add(previewItem);
            }
        }
        // The paper name, looked up from size, paper type, orientation and option, is drawn into
        // the preview along with the size name.
        String paperName = DesignCatalog.getPaperName(frameInfo.sizeName, frameInfo.paperType, frameInfo.orientation, frameInfo.paperOption, this);
        Bitmap previewBitmap = ImageUtils.renderPreview(0, this, printSpec, groupedSlots, paperName, frameInfo.sizeName, frameInfo.orientation);
        // A null or recycled bitmap leaves the previous image in place.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewImage.setImageBitmap(previewBitmap);
        }
        previewImage.setAdjustViewBounds(true);
        // 35 dp of padding on the left and right, converted to pixels for this screen.
        int hPadding = FileDownloader.dpToPx(this, 35.0F);
        previewImage.setPadding(hPadding, 0, hPadding, 0);
    }

    // Updates the selected-photos bar with a horizontal thumbnail list
    public final void updateSelectionInfo() {
        final HorizontalListView list = (HorizontalListView) findViewById(R.id.selPhotoListView);
        // Layouts without the count text, or a null selection list, skip the update.
        if (findViewById(R.id.txtSelInfo) == null) return;
        if (SelectedPhotos.selected == null) return;

        TextView countText = (TextView) findViewById(R.id.txtSelInfo);
        StringBuilder builder;
        builder = new StringBuilder();
        // The count text is HTML showing the selected count and photoLimit in two colors.
        builder.append("<font color='#ffc73c'>");
        ImageHelper.appendListSize(SelectedPhotos.selected, builder, "</font>장 / <font color='#ffffff'>");
        CountTextFormatter.appendAndSetText(builder, photoLimit, "</font>장", countText);
        if (selectedPhotoAdapter == null) {
            // The remove button's tag is the SelectedPhoto; removing it frees its slot, clears the
            // gallery flag, and refreshes the header only if the stored listPosition still holds
            // this same entry in the current gallery list, so a stale position from another album
            // or source is not used.
            View.OnClickListener removeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectedPhotos.SelectedPhoto removable = (SelectedPhotos.SelectedPhoto) v.getTag();
                    SelectedPhotos.remove(SelectedPhotos.selected, removable);
                    selectStatus.get(removable.page).set(removable.slot, false);
                    if (removable.sourceType == 0) {
                        PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(removable.photoId);
                        entry.selected = false;
                        int pos = entry.listPosition;
                        if (currentSource == 0 && pos < items.size() && items.get(pos).itemType == 2
                                && PhotoStore.photos.elementAt(items.get(pos).data) == entry) {
                            updateGroupChecked(items.get(pos).count);
                        }
                    } else {
                        Objects.requireNonNull(SelectedPhotos.sources.elementAt(removable.sourceType).photos.get(removable.photoId.intValue()));
                    }

                    refreshAdapter();
                    updateSelectionInfo();
                }
            };
            // The adapter and its listener are created on the first call only; later calls just
            // notify it.
            selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader);

            list.setAdapter(selectedPhotoAdapter);
        }
        selectedPhotoAdapter.notifyDataSetChanged();

        // Runs 300 ms later and sizes the horizontal list for the current selection with an 80 dp
        // item size.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ThumbnailLoader.fitListWidth(SelectedPhotos.selected, FileDownloader.dpToPx(DiagonalSelectImageActivity.this, 80.0F), list);
                return true;
            }
        }).sendEmptyMessageDelayed(0, 300);
    }

    /**
     * Only RESULT_OK results are handled. The viewer result either opens the editor for a complete
     * single-photo pick or replaces selectStatus; each login result switches to its source, lists
     * all its photos and rebuilds the grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == requestGallery) {
                if (photoLimit == 1) {
                    if (SelectedPhotos.selected.size() == 1) {
                        goToEditScreen();
                        return;
                    }
                }
                // The viewer's copy of the occupancy grid replaces this one wholesale.
                selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshAdapter();
                if (!previewExpanded) {
                    updateSelectionInfo();
                }
            } else if (requestCode == requestKakao) {
                currentSource = sourceKakao;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                // The loop body is empty; all its work happens in the update clause through
                // IndexHelper.addIndex, and sortVisibleItems(0) then builds the flat SNS list.
                for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                }
                sortVisibleItems(0);
            } else if (requestCode == requestGoogle) {
                currentSource = sourceGoogle;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                }
                sortVisibleItems(0);
            } else if (requestCode == requestFacebook) {
                currentSource = sourceFacebook;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                }
                sortVisibleItems(0);
            } else if (requestCode == requestInstagram) {
                currentSource = sourceInstagram;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                }
                sortVisibleItems(0);
            }
        }

    }

    /**
     * Asks for confirmation; on yes it returns to design selection for the same size, finishes,
     * and clears the shared selection.
     */
    @Override
    public void onBackPressed() {
        Dialog dlg = new ConfirmDialog3(DiagonalSelectImageActivity.this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");

        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((ConfirmDialog3) dialog).confirmed) {
                    Intent intent = new Intent(DiagonalSelectImageActivity.this, DiagonalFrameDesignSelectActivity.class);
                    intent.putExtra("size", frameInfo.sizeName);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    /**
     * Later resumes repopulate the album list only when reloadPhotos returns true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!skipResume) {
            if (reloadPhotos()) {
                populateGalleryList();
            }
        } else {
            skipResume = false;
        }
    }

    /* Process of new Loading through handler */
    public final Handler sizeWaitHandler = new Handler(new Handler.Callback() {
        // Second stage: reposts itself every 50 ms until imageLayout has a width, then loads
        // photos, fills the album list, hides the loading layer and calls onGalleryReady.
        @Override
        public boolean handleMessage(Message msg) {
            // wait for widget to have widths properly assigned
            if (imageLayout.getWidth() <= 0)
                DiagonalSelectImageActivity.this.sizeWaitHandler.sendEmptyMessageDelayed(0, 50);
            else {
                reloadPhotos();
                populateGalleryList();
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    /**
     * First stage: reposts itself every 50 ms until the base class's loaded count equals its
     * total, then sends one message to sizeWaitHandler.
     */
    public final Handler galleryWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                DiagonalSelectImageActivity.this.galleryWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                DiagonalSelectImageActivity.this.sizeWaitHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    // Cycles the "applying" animation frames while a download runs
    public Handler applyAnimHandler = new Handler() {
        // frame is incremented before use and wraps at 12, so from 0 the first image shown is
        // copying_02 and the cycle repeats every 12 ticks of 100 ms. Ticks stop once imgApplying
        // is absent, and DownloadFileTask removes pending ticks when it ends.
        public int frame = 0;

        @Override
        public void handleMessage(Message msg) {
            if (findViewById(R.id.imgApplying) == null) {
                return;
            }
            if (++frame == 12) {
                frame = 0;
            }
            ImageView applying = (ImageView) findViewById(R.id.imgApplying);
            switch (frame) {
                case 0:
                    applying.setImageResource(R.drawable.copying_01);
                    break;
                case 1:
                    applying.setImageResource(R.drawable.copying_02);
                    break;
                case 2:
                    applying.setImageResource(R.drawable.copying_03);
                    break;
                case 3:
                    applying.setImageResource(R.drawable.copying_04);
                    break;
                case 4:
                    applying.setImageResource(R.drawable.copying_05);
                    break;
                case 5:
                    applying.setImageResource(R.drawable.copying_06);
                    break;
                case 6:
                    applying.setImageResource(R.drawable.copying_07);
                    break;
                case 7:
                    applying.setImageResource(R.drawable.copying_08);
                    break;
                case 8:
                    applying.setImageResource(R.drawable.copying_09);
                    break;
                case 9:
                    applying.setImageResource(R.drawable.copying_10);
                    break;
                case 10:
                    applying.setImageResource(R.drawable.copying_11);
                    break;
                case 11:
                    applying.setImageResource(R.drawable.copying_12);
                    break;
                default:
                    break;
            }
            DiagonalSelectImageActivity.this.applyAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    // Fills the album list in the gallery sidebar
    public final void populateGalleryList() {
        // One row for all photos, tagged -1, then one row per album tagged with its id.
        listLayout.removeAllViews();
        int createdCount = 0;
        createdCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(DiagonalSelectImageActivity.this);
        for (int i = 0; i < createdCount + 1; i++) {
            View child = inflater.inflate(R.layout.selgallery_item, null);
            int galleryKey = -1;
            if (i == 0) {
                ((TextView) child.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView totalCountText = (TextView) child.findViewById(R.id.txtTotalCount);
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, new StringBuilder(), "장", totalCountText);
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum sampleGallery = PhotoStore.albums.elementAt(0);
                    // The all-photos row shows the first album's cover; load failures are ignored
                    // and out-of-memory errors only printed.
                    try {
                        String sampleImagePath = "file://" + PhotoStore.getPhoto(sampleGallery.coverPhotoId).path;
                        imageLoader.displayImage(sampleImagePath, (ImageView) child.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception ex) {
                    } catch (java.lang.OutOfMemoryError err) {
                        err.printStackTrace();
                    }
                }
            } else {
                PhotoStore.PhotoAlbum group = PhotoStore.albums.elementAt(i - 1);
                galleryKey = group.id;
                ((TextView) child.findViewById(R.id.txtGalleryName)).setText(group.name);
                TextView countText = (TextView) child.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), group.photoCount, "장", countText);
                try {
                    String previewImageUri = "file://" + PhotoStore.getPhoto(group.coverPhotoId).path;
                    imageLoader.displayImage(previewImageUri, (ImageView) child.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception ex) {
                } catch (java.lang.OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
            child.setTag(galleryKey);
            // A row click makes that album current: it rebuilds visibleIndexes from gallery photos
            // whose albumId matches, or all photos for -1, switches back to the gallery source,
            // scrolls to the top and sorts with the current mode. An unknown album id returns
            // after the panels have already changed, leaving the list as it was.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (int) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null) {
                            return;
                        }
                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    visibleIndexes.clear();
                    int sourceCount = PhotoStore.photos.size();
                    for (int i = 0; i < sourceCount; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            visibleIndexes.add(i);
                        }
                    }
                    snsSelecting = false;
                    currentSource = 0;

                    photoRecycler.scrollToPosition(0);
                    sortVisibleItems(sortMode);
                }
            });
            // The row's thumbnail gets an identical handler that reads the album id from its own
            // tag.
            ThumbnailLoader.tagAndFind(galleryKey, child.findViewById(R.id.imgGalleryPhoto), child, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (int) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null) {
                            return;
                        }
                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    visibleIndexes.clear();
                    int sourceCount = PhotoStore.photos.size();
                    for (int i = 0; i < sourceCount; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            visibleIndexes.add(i);
                        }
                    }
                    snsSelecting = false;
                    currentSource = 0;
                    photoRecycler.scrollToPosition(0);
                    sortVisibleItems(sortMode);
                }
            });
            // Row 0 is clicked on the first run or whenever the all-photos row is current; another
            // row is clicked only when its tag equals selectedGalleryId. A first run clicks row 0,
            // and a later run with album 7 current clicks only the row tagged 7.
            if (!firstLoad && selectedGalleryId >= 0 || i != 0) {
                if (galleryKey == selectedGalleryId) {
                    child.callOnClick();
                }
            } else {
                child.callOnClick();
                firstLoad = false;
            }
            // The last row hides its splitter.
            if (i == createdCount) {
                child.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listLayout.addView(child, params);
        }
    }

    // Builds the item list for the RecyclerView based on the source.
    // SNS sources get flat lists; gallery photos get grouped by date.
    public final void sortVisibleItems(int sortMode) {
        // Mode 0 sorts gallery indexes by createdAt newest first and mode 1 oldest first; 2 and
        // anything larger sort by dateText descending and ascending. Sorting changes
        // visibleIndexes in place.
        items.clear();
        if (currentSource == 0) {
            if (sortMode == 0) {
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return PhotoStore.photos.elementAt(rhs).createdAt.compareTo(PhotoStore.photos.elementAt(lhs).createdAt);
                    }
                });
            } else if (sortMode == 1) {
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return PhotoStore.photos.elementAt(lhs).createdAt.compareTo(PhotoStore.photos.elementAt(rhs).createdAt);
                    }
                });
            } else if (sortMode == 2) {
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return PhotoStore.photos.elementAt(rhs).dateText.compareTo(PhotoStore.photos.elementAt(lhs).dateText);
                    }
                });
            } else {
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return PhotoStore.photos.elementAt(lhs).dateText.compareTo(PhotoStore.photos.elementAt(rhs).dateText);
                    }
                });
            }
            SelectableItem<Integer> groupContainer = null;

            // This starting value differs from any real date text, so the first shown photo always
            // opens a header.
            String currentDate = "-1";
            String sectionLabel = "";
            int currentYear = 0;
            int groupIndex = -1;
            for (int i = 0; i < visibleIndexes.size(); i++) {
                Boolean visible = PhotoStore.photos.elementAt(visibleIndexes.get(i)).visible;
                // Photos whose visible flag is false get no item at all.
                if (visible != null && !visible) continue;

                String photoDate = "";
                photoDate = PhotoStore.photos.elementAt(visibleIndexes.get(i)).dateText;
                if (!currentDate.equals(photoDate)) {
                    // An empty date, or the placeholder compared on the same line, gets the
                    // no-date label.
                    if (photoDate.equals("") || photoDate.equals("1970.1.1")) {
                        sectionLabel = "촬영일 없음";
                    } else {
                        // The date is split on '.', then on '-' if that gives fewer than three
                        // parts, and otherwise read at fixed offsets 0-4, 5-7 and 8-10 for year,
                        // month and day.
                        String[] dateParts = photoDate.split("\\.");
                        if (dateParts.length < 3) {
                            dateParts = photoDate.split("-");
                        }
                        int photoYear;
                        int photoMonth;
                        int photoDay;
                        String photoDateStr;
                        if (dateParts.length < 3) {
                            photoYear = Integer.valueOf(photoDate.substring(0, 4));
                            photoMonth = Integer.valueOf(photoDate.substring(5, 7));
                            photoDay = Integer.valueOf(photoDate.substring(8, 10));
                            photoDateStr = ModelNameUtil.appendFormatted(photoYear, photoMonth, photoDay, new StringBuilder(), "요일");
                        } else {
                            photoYear = Integer.valueOf(dateParts[0]);
                            photoMonth = Integer.valueOf(dateParts[1]);
                            photoDay = Integer.valueOf(dateParts[2]);
                            photoDateStr = ModelNameUtil.appendFormatted(photoYear, photoMonth, photoDay, new StringBuilder(), "요일");
                        }
                        // The year is left out when it equals the previous dated header's year;
                        // currentYear starts at 0, so the first dated header always shows it, and
                        // two headers in the same year show it only on the first.
                        sectionLabel = (currentYear == photoYear) ? String.format("%d월 %d일 %s", photoMonth, photoDay, photoDateStr) : String.format("%d년 %d월 %d일 %s", photoYear, photoMonth, photoDay, photoDateStr);
                        currentYear = photoYear;
                    }
                    // Today's and yesterday's dates override the computed label.
                    if (photoDate.equals(ImageUtils.todayString())) {
                        sectionLabel = "오늘";
                    } else if (photoDate.equals(ImageUtils.yesterdayString())) {
                        sectionLabel = "어제";
                    }

                    // Before a new header starts, the previous group's checked state is worked
                    // out; the last group's is worked out after the loop.
                    if (groupIndex != -1) {
                        updateGroupChecked(groupIndex);
                    }
                    // A header is created for each new date; groupIndex keeps its position so the
                    // following photo items can point back to it.
                    groupContainer = new SelectableItem<Integer>(0, 1, sectionLabel);
                    items.add(groupContainer);
                    groupIndex = items.size() - 1;
                    currentDate = photoDate;
                }
                items.add(new SelectableItem<Integer>(visibleIndexes.get(i), 2, sectionLabel, groupIndex));
                // listPosition lets the thumbnail bar's remove button find this item again later.
                PhotoStore.photos.elementAt(visibleIndexes.get(i)).listPosition = (items.size() - 1);
                // The header's selectedIndices list is handed to ItemGrouper.addLastIndex after
                // each photo item; the rest of the code reads that list as the positions of the
                // header's photos.
                if (sectionLabel != null) {
                    ArrayList<Integer> sel = groupContainer.selectedIndices;
                    ItemGrouper.addLastIndex(items, 1, sel);
                }
            }
            if (groupIndex != -1) {
                updateGroupChecked(groupIndex);
            }
        } else {
            // SNS sources get no headers, and their items follow visibleIndexes unchanged, since
            // only gallery lists are sorted.
            for (int i = 0; i < visibleIndexes.size(); i++) {
                items.add(new SelectableItem<Integer>(visibleIndexes.get(i), 2, ""));
            }
        }
        // After the rebuild the panel matching previewExpanded is shown; single-photo frames hide
        // the preview, the bar and the toggle altogether.
        refreshAdapter();
        if (previewExpanded) {
            previewPanel.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            previewToggle.setBackgroundResource(R.drawable.btn_up);
            previewToggle.setVisibility(View.VISIBLE);
        } else {
            previewPanel.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            previewToggle.setBackgroundResource(R.drawable.btn_down);
            previewToggle.setVisibility(View.VISIBLE);
            updateSelectionInfo();
        }

        if (photoLimit == 1) {
            previewPanel.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            previewToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every button in the layout by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack: {
                onBackPressed();
                break;
            }
            case R.id.btnNext: {
                // The editor opens only with exactly photoLimit photos selected.
                if (SelectedPhotos.selected.size() != photoLimit) {
                    new ConfirmDialog(DiagonalSelectImageActivity.this, photoLimit + "장을 선택해 주십시오.").show();
                    return;
                }
                goToEditScreen();
                break;
            }
            case R.id.btnAllRemoveSelected: {
                // Clears every gallery flag, frees the first photoLimit slots of page 0, unchecks
                // every header and empties the selection.
                for (SelectedPhotos.SelectedPhoto removable : SelectedPhotos.selected) {
                    if (removable.sourceType == 0) {
                        PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(removable.photoId);
                        entry.selected = false;
                    } else {
                        Objects.requireNonNull(SelectedPhotos.sources.elementAt(removable.sourceType).photos.elementAt(removable.photoId.intValue()));
                    }
                }
                for (int i = 0; i < photoLimit; i++) {
                    selectStatus.get(0).set(i, false);
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked) {
                        items.get(i).checked = false;
                    }
                }
                autoAdvance = false;
                SelectedPhotos.selected.clear();
                refreshAdapter();
                updateSelectionInfo();
                break;
            }
            case R.id.btnAllSelect: {
                // Counts the current source's photos the same way the auto-advance branch does and
                // starts the sequential walk at position 0 with autoAdvance off.
                int selSource = currentSource;
                int sourceCount = -1;
                if (selSource != 0) {
                    sourceCount = SelectedPhotos.sources.elementAt(selSource).photoCount;
                } else {
                    sourceCount = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
                }
                DiagonalSelectImageActivity.this.sourceCount = sourceCount;
                autoAdvance = false;
                selectPhotoAt(0);
                break;
            }
            case R.id.txtSortType: {
                AlertDialog.Builder dlg = new AlertDialog.Builder(DiagonalSelectImageActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                dlg.setTitle("정렬방식선택");
                // Picking an entry stores its index as sortMode and rebuilds the list.
                dlg.setItems(sortNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sortMode = which;
                        sortVisibleItems(sortMode);
                    }
                });
                AlertDialog alert = dlg.create();
                alert.show();
                break;
            }
            case R.id.txtDetailTitle:
            case R.id.btnSNSPhone: {
                // Closing the chooser restores the current source: the gallery by repopulating the
                // album list, an SNS source by replaying its button.
                if (snsSelecting) {
                    snsSelecting = false;
                    if (currentSource == 0) {
                        populateGalleryList();
                    } else if (currentSource == sourceKakao) {
                        onClick(findViewById(R.id.btnSNSKakao));
                    } else if (currentSource == sourceGoogle) {
                        onClick(findViewById(R.id.btnSNSGoogle));
                    } else if (currentSource == sourceFacebook) {
                        onClick(findViewById(R.id.btnSNSFacebook));
                    } else if (currentSource == sourceInstagram) {
                        onClick(findViewById(R.id.btnSNSInstagram));
                    }
                } else {
                    // Opening the chooser hides the grid, preview and toggle and shows the source
                    // buttons.
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    titleText.setText("모든 사진");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    previewToggle.setVisibility(View.GONE);
                    previewPanel.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    snsSelecting = true;
                }
                break;
            }
            case R.id.btnSNSKakao: {
                snsSelecting = false;
                // Kakao uses source index 1; an empty photo list opens the login screen for a
                // result, otherwise the stored photos are listed at once. The Google, Facebook and
                // Instagram cases follow the same pattern with indexes 2, 3 and 4.
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, requestKakao);
                    overridePendingTransition(0, 0);
                } else {
                    currentSource = sourceKakao;
                    titleText.setText("카카오스토리");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);
                    visibleIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                    }
                    sortVisibleItems(0);
                }
                break;
            }
            case R.id.btnSNSGoogle: {
                snsSelecting = false;
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    Intent intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, requestGoogle);
                    overridePendingTransition(0, 0);
                } else {
                    currentSource = sourceGoogle;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    visibleIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                    }
                    sortVisibleItems(0);
                }
                break;
            }
            case R.id.btnSNSFacebook: {
                snsSelecting = false;
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, requestFacebook);
                    overridePendingTransition(0, 0);
                } else {
                    currentSource = sourceFacebook;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    visibleIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                    }
                    sortVisibleItems(0);
                }
                break;
            }
            case R.id.btnSNSInstagram: {
                snsSelecting = false;
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    Intent intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, requestInstagram);
                    overridePendingTransition(0, 0);
                } else {
                    currentSource = sourceInstagram;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    visibleIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(currentSource).photos.size(); i = IndexHelper.addIndex(i, visibleIndexes, i, 1)) {
                    }
                    sortVisibleItems(0);
                }
                break;
            }
            // Flips between the preview panel and the thumbnail bar, refreshing whichever becomes
            // visible.
            case R.id.btnUpDownPreview: {
                if (previewExpanded) {
                    previewPanel.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    previewToggle.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    updateSelectionInfo();
                } else {
                    previewPanel.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    previewToggle.setBackgroundResource(R.drawable.btn_up);
                    previewExpanded = true;
                    updatePreview();
                }
                break;
            }
        }
    }

    // Hands the chosen photos to the frame and opens the edit screen,
    // downloading SNS photos that are not stored locally first.
    public void goToEditScreen() {
        ArrayList<String> downloadUrls = new ArrayList<>();
        ArrayList<String> downloadPaths = new ArrayList<>();
        // SNS picks whose local file is absent are queued: the URL goes into downloadUrls and the
        // platform folder plus fileName into downloadPaths, keeping the two lists index-aligned.
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(i);
            if (selected.sourceType == 0) continue;

            ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(selected.sourceType).photos.elementAt(selected.photoId.intValue());
            String localPath = StoragePaths.sharePlatformDirs[selected.sourceType];
            localPath += sourcePhoto.fileName;
            File f = new File(localPath);
            if (!FileUtils.exists(f)) {
                CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(downloadUrls, sourcePhoto.url).append(StoragePaths.sharePlatformDirs[selected.sourceType]), sourcePhoto.fileName, downloadPaths);
            }
        }
        // Reorders the selection by slot: position i holds the first pick with slot i, or null,
        // for i from 0 to the selection size minus 1.
        ArrayList<SelectedPhotos.SelectedPhoto> syncedPhotos = ListFactory.newList();
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            boolean found = false;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).slot == i) {
                    syncedPhotos.add(SelectedPhotos.selected.get(j));
                    found = true;
                    break;
                }
            }
            if (!found) {
                syncedPhotos.add(null);
            }
        }
        // Each entry becomes an ImageItem appended to frameInfo.images, or a null for an empty
        // slot; gallery items take rotation from the file path, SNS items take it from the URL and
        // their path from the local platform folder.
        for (int i = 0; i < syncedPhotos.size(); i++) {
            if (syncedPhotos.get(i) == null) {
                frameInfo.images.add(null);
            } else {
                ImageItem item = new ImageItem();
                SelectedPhotos.SelectedPhoto previewSource = syncedPhotos.get(i);
                if (previewSource.sourceType == 0) {
                    PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(previewSource.photoId);
                    item.id = entry.id;
                    item.path = entry.path;
                    item.rotation = FileDownloader.getRotation(entry.path);
                    if (entry.width == 0 || entry.height == 0) {
                        entry.loadSize();
                        entry.orientation = ImageUtils.readOrientation(entry.path);
                    }
                    item.width = entry.width;
                    item.height = entry.height;
                } else {
                    ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(previewSource.sourceType).photos.get(previewSource.photoId.intValue());
                    String targetPath = StoragePaths.sharePlatformDirs[previewSource.sourceType];
                    targetPath += sourcePhoto.fileName;
                    item.id = sourcePhoto.id;
                    item.path = targetPath;
                    item.rotation = FileDownloader.getRotation(sourcePhoto.url);
                    item.width = sourcePhoto.width;
                    item.height = sourcePhoto.height;
                }
                frameInfo.images.add(item);
            }
        }

        // With downloads queued, DownloadImagesTask opens the editor when it finishes; otherwise
        // the editor opens here. Either way DiagonalEditActivity.frameDocument is set from
        // frameInfo before the activity starts.
        if (downloadUrls.size() > 0) {
            DownloadImagesTask downloadPhotoTask = new DownloadImagesTask();
            downloadPhotoTask.urls = downloadUrls;
            downloadPhotoTask.localPaths = downloadPaths;

            downloadPhotoTask.execute();

        } else {
            DiagonalEditActivity.frameDocument = frameInfo.createDocument(this);
            Intent intent = new Intent(DiagonalSelectImageActivity.this, DiagonalEditActivity.class);
            intent.putExtra("DiagonalFrame", frameInfo);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Downloads one file to a local path while the applying overlay animates and photo taps are
     * disabled.
     */
    public class DownloadFileTask extends AsyncTask<Void, Void, Void> {
        public String remoteUrl = "";
        public String localPath = "";

        public DownloadFileTask(String url, String path) {
            remoteUrl = url;
            localPath = path;
        }

        @Override
        public void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            applyAnimHandler.sendEmptyMessage(0);
            clickEnabled = false;
        }

        @Override
        public Void doInBackground(Void... params) {
            File f = new File(localPath);
            // An existing file is not downloaded again.
            if (!f.exists()) FileDownloader.download(remoteUrl, localPath);
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            applyAnimHandler.removeMessages(0);
            // The preview is redrawn with the new file and taps are enabled again.
            if (photoLimit > 1) {
                updatePreview();
            }
            clickEnabled = true;
        }
    }

    // Downloads the SNS images to local files in the background,
    // then opens the edit screen.
    public class DownloadImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Parallel with urls: entry i is where urls entry i is saved.
         */
        public ArrayList<String> localPaths = new ArrayList<>();
        public ArrayList<String> urls = new ArrayList<>();
        /**
         * Reset to 0 in onPreExecute and incremented once per file written.
         */
        public int savedCount;

        public DownloadImagesTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            savedCount = 0;
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // Each URL is read byte by byte into a buffer that starts at 50 bytes and doubles when
            // full: the 51st byte grows it to 100 and the 101st to 200. The exact length is then
            // copied out and written to the file.
            for (int i = 0; i < localPaths.size(); i++) {
                String urlStr = urls.get(i);
                String savePath = localPaths.get(i);
                try {

                    URL url = new URL(urlStr);
                    File file = new File(savePath);
                    InputStream is = url.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    byte[] buffer = new byte[50];
                    int length = 0;
                    try {
                    while (true) {
                        int current = bis.read();
                        if (current == -1) {
                            break;
                        }
                        byte value = (byte) current;
                        int newLength = length + 1;
                        // Grow the buffer when it is full
                        if (newLength > buffer.length) {
                            byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
                            System.arraycopy(buffer, 0, grown, 0, length);
                            buffer = grown;
                        }
                        buffer[length] = value;
                        length = newLength;
                    }
                    } finally {
                        bis.close();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] bytes = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, bytes, 0, length);
                    }
                    try {
                    fos.write(bytes);
                    } finally {
                    fos.close();
                    }
                    savedCount++;
                } catch (IOException e) {
                    // An IOException for one file is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            // Opens the editor whether or not every download succeeded.
            super.onPostExecute(result);
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);
            DiagonalEditActivity.frameDocument = frameInfo.createDocument(DiagonalSelectImageActivity.this);
            Intent intent = new Intent(DiagonalSelectImageActivity.this, DiagonalEditActivity.class);
            intent.putExtra("DiagonalFrame", frameInfo);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    // Fetches Instagram photos via the Graph API on a background thread,
    // stores them in SelectedPhotos, and refreshes the visible list.
    public class InstagramMediaTask extends AsyncTask<URL, Integer, Long> {
        public boolean succeeded = true;
        public WaitDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            // Set on the main thread before the fetch starts, so the scroll listener sees it at
            // once.
            fetchingInstagram = true;
            try {
                // A failure to show the wait dialog is ignored.
                progressDialog = new WaitDialog(DiagonalSelectImageActivity.this);
                progressDialog.show();
            } catch (Exception ex) {
            }
        }

        @Override
        public Long doInBackground(URL... params) {
            // First asks /me for media_count, which later bounds the page loop; then requests
            // /me/media 100 items at a time with the listed fields.
            int numberOfMedias = 0;
            try {
                String resultJson = "";
                InstagramApiClient userClient = new InstagramApiClient(instagramToken);
                List<RequestParam> fields = new ArrayList<RequestParam>();
                fields.add(new ApiParam("fields", "account_type,id,media_count,username"));
                resultJson = userClient.request("GET", "/me", fields);
                if (!resultJson.equals("")) {
                    JSONTokener jsonTokener = new JSONTokener(resultJson);
                    JSONObject jsonResponse = (JSONObject) jsonTokener.nextValue();
                    if (jsonResponse.has("id")) {
                        jsonResponse.getString("id");
                    }
                    if (jsonResponse.has("media_count")) {
                        numberOfMedias = jsonResponse.getInt("media_count");
                    }
                }
                fields.clear();
                fields.add(new ApiParam("limit", String.valueOf(100)));
                // The children field makes carousel posts carry their own media entries.
                fields.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                InstagramApiClient client = new InstagramApiClient(instagramToken);
                resultJson = client.request("GET", "/me/media", fields);
                // Line breaks are removed before the JSON is tokenized.
                resultJson = resultJson.replace("\n", "").replace("\r", "");
                Boolean moreitems = false;
                // Fetching continues while under maxFetchCount, under media_count and a next page
                // exists. A page without a paging object has no next page.
                do {
                    if (!resultJson.equals("")) {
                        resultJson = resultJson.replace("\n", "").replace("\r", "");
                        JSONObject response = null;
                        try {
                            JSONTokener jsonTokener = new JSONTokener(resultJson);
                            response = (JSONObject) jsonTokener.nextValue();
                        } catch (Exception e) {
                        }
                        // A parse failure leaves response null, so no data is read and no next
                        // page is followed, which ends the loop.
                        JSONObject paging = null;
                        if (response != null) {
                            paging = response.optJSONObject("paging");
                        }
                        // The next page is fetched before the current page is read, so resultJson
                        // already holds the next page while response still holds this one.
                        if (paging != null && paging.has("next")) {
                            moreitems = true;
                            String nextPage = paging.getString("next");
                            resultJson = FileDownloader.fetchString(DiagonalSelectImageActivity.this, nextPage);
                        } else {
                            moreitems = false;
                        }
                        int resultCount = 0;
                        JSONArray data = null;
                        if (response != null) {
                            data = response.getJSONArray("data");
                            resultCount = data.length();
                        }
                        // Items are read only while the URL count is under maxFetchCount, and the
                        // check repeats for each item.
                        if (instagramUrls.size() < maxFetchCount) {
                            if (data != null) {
                                for (int i = 0; i < resultCount; i++) {
                                    if (instagramUrls.size() >= maxFetchCount) {
                                        break;
                                    }
                                    String idString = data.getJSONObject(i).getString("id");
                                    // A repeated id is skipped and the rest of the page is read; a
                                    // repeated URL ends the scan of the current page.
                                    if (instagramIds.contains(idString)) {
                                        continue;
                                    }
                                    JSONObject mediaObject = data.getJSONObject(i);
                                    // A plain image contributes its URL, its width and height read
                                    // from the image header, its timestamp reformatted from the
                                    // yyyy-MM-dd'T'HH:mm:ssZ form to yyyy.MM.dd, and its id.
                                    if (mediaObject.getString("media_type").equals("IMAGE")) {
                                        String url = mediaObject.getString("media_url");
                                        if (instagramUrls.contains(url)) {
                                            break;
                                        }
                                        instagramUrls.add(url);
                                        // Only each image's header is read, to learn its width
                                        // and height.
                                        int[] size = ImageUtils.readImageSize(url);
                                        int w = size[0];
                                        instagramWidths.add(w);
                                        int h = size[1];
                                        instagramHeights.add(h);

                                        instagramFullUrls.add(url);
                                        String dateString = mediaObject.getString("timestamp");
                                        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date d = rfc3339.parse(dateString);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                                        String day = sdf.format(d);
                                        instagramDates.add(day);
                                        String postId = mediaObject.getString("id");
                                        instagramIds.add(postId);
                                    } else if (mediaObject.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                        String dateString = mediaObject.getString("timestamp");
                                        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date d = rfc3339.parse(dateString);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                                        String day = sdf.format(d);

                                        String postId = mediaObject.getString("id");
                                        if (mediaObject.has("children")) {
                                            JSONArray items = mediaObject.getJSONObject("children").getJSONArray("data");
                                            for (int k = 0; k < items.length(); k++) {
                                                if (instagramUrls.size() >= maxFetchCount) {
                                                    break;
                                                }
                                                JSONObject it = items.getJSONObject(k);
                                                it.getString("id");
                                                if (it.getString("media_type").equals("IMAGE")) {
                                                    String url = it.getString("media_url");
                                                    // A repeated child URL ends the scan of this
                                                    // carousel.
                                                    if (instagramUrls.contains(url)) {
                                                        break;
                                                    }
                                                    instagramUrls.add(url);
                                                    int[] size = ImageUtils.readImageSize(url);
                                                    int w = size[0];
                                                    instagramWidths.add(w);
                                                    int h = size[1];
                                                    instagramHeights.add(h);

                                                    instagramFullUrls.add(url);
                                                    instagramDates.add(day);
                                                    instagramIds.add(postId + "_" + k);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        moreitems = false;
                    }
                } while (instagramUrls.size() < maxFetchCount && (instagramUrls.size() < numberOfMedias && moreitems));
            } catch (Exception ex) {
                // Any exception during the fetch marks the run failed; onPostExecute then shows a
                // toast and closes the activity.
                succeeded = false;
                ex.printStackTrace();
            }
            return 0l;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        /**
         * On failure shows a toast and finishes the activity. On success it rebuilds the Instagram
         * source from the parallel lists, lists every photo, rebuilds the grid, and clears
         * fetchingInstagram.
         */
        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!succeeded) {
                    Toast.makeText(DiagonalSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                    for (int v = 0; v < instagramUrls.size(); v++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(v));
                        ImageSources.Photo photo = new ImageSources.Photo();
                        // The id is the photo's position in the list, which is how updatePreview
                        // and goToEditScreen find it later.
                        photo.id = v;
                        photo.mediaId = instagramIds.get(v);
                        photo.url = instagramUrls.get(v);
                        photo.url = instagramFullUrls.get(v);
                        photo.thumbnailUrl = instagramFullUrls.get(v);
                        // fileName is the URL before any '?', minus its first seven characters,
                        // with every '/' replaced by '_'; the extension is the text after the last
                        // '.' of that same part.
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] abc = photo.url.split("\\?");
                        photo.extension = abc[0].substring(abc[0].lastIndexOf(".") + 1);
                        photo.width = instagramWidths.get(v);
                        photo.height = instagramHeights.get(v);
                        photo.date = instagramDates.get(v);
                        SelectedPhotos.sources.elementAt(sourceInstagram).photos.add(photo);
                    }
                    // visibleIndexes is rebuilt from currentSource's list, which is the Instagram
                    // source when the fetch was started by the scroll listener.
                    visibleIndexes.clear();
                    int sourceCount = SelectedPhotos.sources.elementAt(currentSource).photos.size();
                    for (int v = 0; v < sourceCount; v++) {
                        int idx = v;
                        visibleIndexes.add(idx);
                    }
                    sortVisibleItems(0);
                    fetchingInstagram = false;
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onCancelled() {
        }
    }

}
