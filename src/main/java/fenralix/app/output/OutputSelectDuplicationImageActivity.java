/*
 * Lets the user fill each image frame of a product's pages with photos from the device gallery or
 * from an SNS source, then hands the result to an editor screen. onCreate builds the per-page,
 * per-frame selectStatus grid and the minSizes table. loadHandler and then layoutWaitHandler poll
 * until photo loading and layout are done, and only then do populateGalleryList and
 * rebuildPhotoList fill the grid. Each pick puts a SelectedPhotos.SelectedPhoto into the first
 * empty frame, marks that frame true in selectStatus and raises the photo's selectCount, and a
 * removal undoes all three. GalleryImageAdapter draws the pages from this state, and
 * goToMakeProduct turns it into product.photoPages.
 */
package fenralix.app.output;

import app.search.SelPhotoAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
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

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import app.storage.StoragePaths;

import decoration.DividerDecoration;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;

import app.aluminum.util.ProgressTextFormatter;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ViewTextUtil;

import app.net.RequestParam;

import app.mivavex.page.ImageItem;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import java.io.BufferedInputStream;
import java.io.File;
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

import layouts.LayoutInfo;

import dd.ItemActionListener;

import app.net.ApiParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import pages.PagePhoto;

import app.cydavan.ui.AntiAliasPaint;

import product.ActionItem;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.output.designid.DesignIDSelectActivity;
import fenralix.app.output.designid.DesignIdMakeProductActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import app.net.InstagramApiClient;

import app.config.PathJoiner;
import util.ListFactory;

/**
 * Every button wired in onCreate uses this activity as its listener, so taps outside the grid and
 * the dialogs all arrive at the one onClick switch, which routes them by view id.
 */
public class OutputSelectDuplicationImageActivity
        extends PelreDorBaseActivity implements View.OnClickListener {

    /**
     * Page models indexed by page number. onCreate reads entries 0 to product.pages.size()-1, and
     * GalleryImageAdapter reads one entry per preview page, so this static list must hold at least
     * that many pages before the activity is created.
     */
    public static Vector<BookPageModel> pageList;

    /** Shows a short message. */
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Header whose group AutoSelectTask is filling. toggleGroupSelection sets it just before it
     * starts the task, and onPostExecute reads its first child to refresh the header's check mark.
     */
    public SelectableItem<Integer> currentHeader;
    public LinearLayout layoutList;
    public LinearLayout layoutLoading;
    public LinearLayout layoutSnsBottom;
    public LinearLayout layoutBottom;
    public TextView titleText;
    public RelativeLayout layoutSubPhone;
    public RecyclerView recyclerView;
    public RelativeLayout layoutImage;
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
    /**
     * Number of photos the select-all run walks. btnAllSelect sets it from the current source or
     * album, and selectImagesFrom stops once loadPosition reaches it.
     */
    public int photoCount;
    /**
     * Album id taken from the tapped album row's tag, or -1 for the all-photos row. Photos are
     * matched against PhotoStore.PhotoEntry.albumId, and populateGalleryList clicks the row with
     * this id again after a reload.
     */
    public int selectedAlbumIndex;
    public PhotoStore.PhotoAlbum selectedAlbum;
    public ActionItem product;
    public RelativeLayout layoutPreview;
    public RelativeLayout btnUpDownPreview;
    public OneFlingGallery gallery;
    public GalleryImageAdapter pagerAdapter;
    public TextView leftPageTitle;
    public TextView rightPageTitle;
    /**
     * Upper limit for SelectedPhotos.selected, copied from product.imageCount. Each selection path
     * checks it before it adds a photo. A value of 1 puts the screen in single-pick mode: group
     * selection and the preview are hidden, and the first pick jumps straight to the editor.
     */
    public int maxImageCount;
    public LayoutInfo layoutInfo;
    /**
     * The four SNS codes also serve as indexes into SelectedPhotos.sources and
     * StoragePaths.sharePlatformDirs. Code 0 stands for the device gallery, which is read from
     * PhotoStore instead.
     */
    public int snsKakao = 1;
    public int snsGoogle = 2;
    public int snsFacebook = 3;
    public int snsInstagram = 4;
    /**
     * Request codes for startActivityForResult. onActivityResult uses requestGallery for the zoom
     * viewer and the other four to tell which login screen has returned.
     */
    public int requestGallery = 10;
    public int requestKakao = 21;
    public int requestGoogle = 22;
    public int requestFacebook = 23;
    public int requestInstagram = 24;
    //보여지는 사진이 기기 사진인지 sns 사진인지 구분
    public int snsType = 0;
    /**
     * Adapter data for the grid. For the device source it is a flat run of header rows (itemType
     * 1), each followed by its photo rows (itemType 2); for SNS sources it holds photo rows only.
     * A photo row's data is an index into the active photo vector.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    public int sortType = 0;                   //0:최신순, 1:오래된순
    /**
     * The position chosen in the sort dialog becomes sortType and is passed to rebuildPhotoList.
     * Only sorts 0 and 1 can be reached from the dialog, because it offers these two labels.
     */
    public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Indexes into the active source's photo vector, in the order the rows are shown. Album clicks
     * filter it and rebuildPhotoList sorts it. selectImagesFrom, findHeaderPosition and the zoom
     * viewer intent all read it by position.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();
    /**
     * Minimum image width and height for each frame, indexed [page][frame] in the same shape as
     * selectStatus. Every placement compares the photo's size with the entry of the frame it is
     * about to fill.
     */
    public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<>();
    /**
     * True while the page preview gallery is shown. When false, the bottom bar of selected
     * thumbnails is shown instead, and each refresh path calls refreshPreview or
     * refreshSelectedBar according to this flag.
     */
    public boolean previewShown = true;
    /**
     * Page shown in the preview. The next and previous buttons move it by one. A placement moves
     * it to the page that still has room.
     */
    public int currentPage = 0;
    public int totalPages = 0;
    /**
     * Set when the user answers the select-all warning with apply-to-all. The next call to
     * selectImagesFrom then takes its loop branch, shows no further dialogs and clears the flag at
     * the end.
     */
    public boolean isAutoLoading = false;
    /**
     * Holds the last answer given in the select-all low-resolution dialog. In the loop branch of
     * selectImagesFrom, true lets undersized photos in, flagged as low resolution, and false skips
     * them.
     */
    public boolean skipSizeCheck = false;
    /**
     * Position in photoIndexes that the step-by-step select-all run has reached. It is kept in a
     * field so that the dialog's dismiss listener can resume from the next photo.
     */
    public int loadPosition = 0;
    /**
     * Cleared while an ImageDownloadTask runs and set again when one finishes. While it is false,
     * photo taps and close-icon taps are ignored.
     */
    public boolean canInteract = true;
    /**
     * Makes the first populateGalleryList click the all-photos row by itself. Later rebuilds click
     * the row of selectedAlbumIndex instead.
     */
    public boolean firstLoad = true;
    /**
     * True while the source picker panel is open. The title and phone buttons close the panel when
     * this is set and open it when it is clear.
     */
    public boolean snsOpen = false;
    /**
     * Set by a header long press so that onItemLongClick ignores the next photo long press once
     * instead of opening the zoom viewer.
     */
    public boolean suppressClick = false;
    /**
     * Number of group children AutoSelectTask still has to visit. The child handled next sits at
     * position size minus this value in the header's selectedIndices.
     */
    public int remainingToSelect = 0;
    /**
     * When true, AutoSelectTask takes undersized photos for postcards and posters without asking
     * and skips them for other products. It is set from the apply-to-all choice in the task's
     * warning dialog.
     */
    public boolean autoSelectMode = false;
    /**
     * The first rebuild of each source sets the selectCount of its listed photos to zero and then
     * clears that source's flag, so counts left from earlier use do not show as badges.
     */
    public boolean resetCounts = true;
    public boolean resetKakaoCounts = true;
    public boolean resetGoogleCounts = true;
    public boolean resetFacebookCounts = true;
    public boolean resetInstagramCounts = true;
    /**
     * onResume skips its first call, because the handler chain started in onCreate already loads
     * the photos. Later resumes reload the photos and rebuild the album list.
     */
    public boolean skipResume = true;
    /**
     * Cap on the number of Instagram images collected. Each time the list end is reached, the
     * scroll listener raises it to the current row count plus 100.
     */
    public int instagramMaxCount = 96;
    public Boolean instagramLoading = Boolean.FALSE;
    public String instagramSession = "";
    /**
     * These six lists run in parallel: the same position in each describes one image, and
     * onPostExecute builds photo i of source 4 from position i of every list. They keep their
     * contents between loads, so each load adds to them.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramOriginalUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();
    /**
     * Minimum width and height computed for the last frame handled in onCreate's loop.
     * AutoSelectTask.onPreExecute copies them into its warning dialog.
     */
    public int initialWidth = 0;
    public int initialHeight = 0;
    /**
     * Row layout params. Shown rows get full width and wrapped height. Hidden device photos get
     * zero size so that the grid leaves no gap where they were.
     */
    public final RecyclerView.LayoutParams fullItemParams = new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
    );
    public final RecyclerView.LayoutParams zeroItemParams = new RecyclerView.LayoutParams(0, 0);

    // 갤러리 레이아웃 크기가 잡힐 때까지 기다렸다가 앨범 목록을 만든다
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Until layoutImage has been measured its width is 0, so the message is posted again
            // every 50 ms. Once it has a width, the photos are reloaded before
            // populateGalleryList, so that the album rows and the grid of the row it clicks use
            // the fresh PhotoStore. Only then are the loading overlay hidden and onGalleryReady
            // called.
            if (layoutImage.getWidth() <= 0) {
                OutputSelectDuplicationImageActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                reloadPhotos();
                populateGalleryList();
                loadingHandler.removeMessages(0);
                layoutLoading.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    // 사진 로딩이 끝날 때까지 기다린다
    public final Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Polls every 50 ms until the shared loaded and total photo counters match, then hands
            // over to layoutWaitHandler. onCreate starts this chain, so nothing is listed while
            // loading is still running.
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                OutputSelectDuplicationImageActivity.this.loadHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                OutputSelectDuplicationImageActivity.this.layoutWaitHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    // 다운로드 중 표시되는 복사 애니메이션
    public Handler copyAnimationHandler = new Handler() {
        // frame is raised before it is used, so the first message shows copying_02. The cycle then
        // runs through copying_12 and back to copying_01, one image every 100 ms, a full loop
        // every 1.2 s.
        public int frame = 0;

        @Override
        public void handleMessage(Message msg) {
            // When imgApplying is not in the layout, the handler returns without posting again,
            // and that also ends the cycle.
            if (findViewById(R.id.imgApplying) == null) {
                return;
            }
            if (++frame == 12) {
                frame = 0;
            }
            ImageView imgApplying;
            switch (frame) {
                case 0:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_01);
                    break;
                case 1:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_02);
                    break;
                case 2:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_03);
                    break;
                case 3:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_04);
                    break;
                case 4:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_05);
                    break;
                case 5:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_06);
                    break;
                case 6:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_07);
                    break;
                case 7:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_08);
                    break;
                case 8:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_09);
                    break;
                case 9:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_10);
                    break;
                case 10:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_11);
                    break;
                case 11:
                    imgApplying = (ImageView) findViewById(R.id.imgApplying);
                    imgApplying.setImageResource(R.drawable.copying_12);
                    break;
                default:
                    break;
            }
            // Each message posts the next one, so the animation keeps running until
            // ImageDownloadTask.onPostExecute calls removeMessages(0).
            copyAnimationHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

    // 날짜 그룹 전체 선택/해제
    public static void toggleGroupSelection(OutputSelectDuplicationImageActivity activity, int position) {
        // A checked header clears every selection of every photo in its group. An unchecked header
        // starts AutoSelectTask over the group while room remains. The n children are read from
        // rows position+1 to position+n, which matches rebuildPhotoList placing a header's photos
        // right after it.
        SelectableItem<Integer> header = activity.adapter.getData().get(position);
        // A header with no children does nothing.
        if (header.selectedIndices.size() != 0) {
            PhotoStore.PhotoEntry photoEntry = null;
            if (header.checked) {
                header.checked = false;
                ImageSources.Photo photo = null;
                for (int i = 1; i <= header.selectedIndices.size(); i++) {
                    int index = activity.adapter.getData().get(position + i).data;
                    int snsType = activity.snsType;
                    int count;
                    long id;
                    // The child's id and selectCount come from the device entry or from the SNS
                    // photo, the same split every handler here makes on snsType.
                    if (snsType == 0) {
                        photoEntry = PhotoStore.photos.elementAt(index);
                        count = photoEntry.selectCount;
                        id = photoEntry.id;
                    } else {
                        photo = SelectedPhotos.sources.elementAt(snsType).photos.elementAt(index);
                        count = photo.selectCount;
                        id = photo.id;
                    }
                    Long photoId = id;
                    int found = -1;
                    // This first search only finds out whether the photo is selected at all. An
                    // unselected child is left alone.
                    for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                        if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                && SelectedPhotos.selected.get(j).sourceType == snsType) {
                            found = j;
                            break;
                        }
                    }
                    if (found >= 0) {
                        SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(found);
                        // One photo can fill several frames, so up to selectCount selections of it
                        // are removed. Each is found again from the start of the list, because a
                        // removal shifts positions, and each frees its frame. Example: with
                        // selectCount 3, three frames are freed; the loop stops early if fewer
                        // selections are left.
                        for (int k = 0; k < count; k++) {
                            int next = -1;
                            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                                if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                        && SelectedPhotos.selected.get(j).sourceType == snsType) {
                                    next = j;
                                    break;
                                }
                            }
                            if (next < 0) {
                                break;
                            }
                            selectedPhoto = SelectedPhotos.selected.get(next);
                            SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                            activity.selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);
                        }
                        // Counts are reset using the source type of the last selection removed, so
                        // the device or SNS count drops straight to 0.
                        if (selectedPhoto.sourceType == 0) {
                            photoEntry.selected = false;
                            photoEntry.selectCount = 0;
                        } else {
                            photo.selectCount = 0;
                        }
                        // The preview moves to the page of the last frame freed, so the user sees
                        // the frame that just emptied.
                        if (activity.previewShown) {
                            activity.showPage(selectedPhoto.page);
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectedBar();
                        }
                    }
                }
                // The grid is refreshed once after all children have been handled, not after each
                // one.
                activity.setupRecyclerView();
            } else if (SelectedPhotos.selected.size() == activity.maxImageCount) {
                // When the list is already full, the group is not started and a message asks for
                // exactly maxImageCount photos.
                activity.showMessage(activity.maxImageCount + "장의 사진을 선택해 주십시오.");
            } else if (SelectedPhotos.selected.size() < activity.maxImageCount && header.selectedIndices.size() != 0) {
                // AutoSelectTask visits all n children starting from the first. autoSelectMode is
                // cleared so that the first undersized photo of a postcard or poster asks the user
                // again.
                activity.currentHeader = header;
                activity.remainingToSelect = header.selectedIndices.size();
                activity.autoSelectMode = false;
                activity.new AutoSelectTask().execute();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        product = (ActionItem) getIntent().getSerializableExtra("Output");
        layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");

        // totalPages and maxImageCount drive the page loop below, the preview page count and every
        // capacity check.
        totalPages = product.pages.size();
        maxImageCount = product.imageCount;

        try {
            // 페이지의 초기 프레임에 대한 최소 pixel size 구하기 위한 로직
            for (int i = 0; i < totalPages; i++) {
                // Each page gets one false entry per frame in selectStatus and one width/height
                // minimum in minSizes, so both tables share the [page][frame] shape. Any exception
                // ends the loop and is only printed, which leaves rows only for the pages handled
                // before it.
                ArrayList<Boolean> imageStatus = new ArrayList<>();
                ArrayList<IntPair> minimums = new ArrayList<>();
                BookPageModel currentPage = pageList.get(i);

                for (int j = 0; j < currentPage.frames.size(); j++) {
                    imageStatus.add(false);
                    String currentSize = "";
                    // currentSize is chosen by product name. Slogan, poster and postcard each use
                    // a fixed ProductCodes.actionType code, product type 22 uses its design code
                    // with "did" removed, and other products keep the empty string.
                    if (ImageUtils.getProductName(product.productType)
                            .equals("slogan"))
                        currentSize = ProductCodes.actionType(3);
                    else if (ImageUtils.getProductName(product.productType)
                            .equals("poster"))
                        currentSize = ProductCodes.actionType(12);
                    else if (ImageUtils.getProductName(product.productType)
                            .equals("postcard"))
                        currentSize = ProductCodes.actionType(21);
                    else if (product.productType == 22) {
                        currentSize = product.design.code.replaceAll("did", "");
                    }
                    // productStr is the product's own action code. For type 22 it is the same
                    // design-derived value as currentSize.
                    String productStr = ProductCodes.actionType(product.productType);
                    if (product.productType == 22)
                        productStr = currentSize;

                    // Each minimum is computed with 150 as its first argument, from the page size,
                    // the frame's width or height, currentSize and productStr. These fields are
                    // overwritten on every frame, so after the loop they hold the last frame's
                    // values.
                    initialWidth = ImageUtils.minPixelWidth(
                            150,
                            currentPage.getPageWidth(),
                            currentPage.getPageHeight(),
                            currentSize,
                            currentPage.frames.get(j).width,
                            productStr);

                    initialHeight = ImageUtils.minPixelHeight(
                            150,
                            currentPage.getPageWidth(),
                            currentPage.getPageHeight(),
                            currentSize,
                            currentPage.frames.get(j).height,
                            productStr);

                    IntPair currentMinimum = new IntPair();
                    currentMinimum.first = initialWidth;
                    currentMinimum.second = initialHeight;
                    minimums.add(currentMinimum);
                }

                selectStatus.add(imageStatus);
                minSizes.add(minimums);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        leftPageTitle = ((TextView) findViewById(R.id.txtLeftPageTitle));
        leftPageTitle.setVisibility(View.GONE);
        rightPageTitle = ((TextView) findViewById(R.id.txtRightPageTitle));
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        layoutList = (LinearLayout) findViewById(R.id.layoutList);
        layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
        RelativeLayout layoutNewLoading = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        layoutSnsBottom = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
        ScrollView GalleryList = (ScrollView) findViewById(R.id.GalleryList);
        GridView ImageGrid = (GridView) findViewById(R.id.ImageGrid);
        layoutSubPhone = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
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
        // The all-photos title is set only when device photos exist. Otherwise the layout's own
        // text stays.
        if (PhotoStore.photos.size() > 0)
            titleText.setText("모든 사진");

        layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
        layoutPreview.setVisibility(View.GONE);
        btnUpDownPreview = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
        btnUpDownPreview.setVisibility(View.GONE);
        btnUpDownPreview.setOnClickListener(this);

        gallery = (OneFlingGallery) findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);
        // Selecting a preview page shows its title and sets the arrow buttons: previous is hidden
        // on the first page and next on the last. Example: with 6 pages, index 5 hides next.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                gallery.clearDisappearingChildren();
                gallery.clearAnimation();
                showPage(index);

                findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (index == 0) {
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                }
                if (index == totalPages - 1) {
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        // The grid adapter and the preview adapter are both created here over empty data. Later
        // calls only notify them, so they must exist before any rebuild.
        setupRecyclerView();
        refreshPreview();

        layoutSnsBottom.setVisibility(View.GONE);
        layoutSubPhone.setVisibility(View.GONE);
        layoutImage.setVisibility(View.VISIBLE);
        // The overlay stays up until layoutWaitHandler hides it, once photos are loaded and the
        // layout has been measured.
        layoutLoading.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        loadHandler.sendEmptyMessageDelayed(0, 50L);

        // Type 22 hides the right page title but keeps its space, because INVISIBLE still takes
        // part in layout.
        if (product.productType == 22)
            rightPageTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // populateGalleryList runs only when reloadPhotos returns true, so a resume with nothing
        // new keeps the current list and scroll position.
        if (!skipResume) {
            if (reloadPhotos())
                populateGalleryList();
        } else {
            skipResume = false;
        }
    }

    public final void populateGalleryList() {
        // Rebuilds the album picker. Row 0 is all photos, tagged -1, and each album follows,
        // tagged with its id. Tapping a row filters photoIndexes and rebuilds the grid. At the end
        // the row for the current choice is clicked by code, so the grid follows the album list.
        layoutList.removeAllViews();
        int totalSize = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        // One row more than the album count, because row 0 is the all-photos entry.
        for (int i = 0; i < totalSize + 1; i++) {
            View gitem = inflater.inflate(R.layout.selgallery_item, null);
            int albumID;

            if (i == 0) {
                ((TextView) gitem.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView cnt = (TextView) gitem.findViewById(R.id.txtTotalCount);
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, new StringBuilder(), "장", cnt);
                // The all-photos row borrows the cover of the first album, and only when there is
                // an album.
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum galleryItem = PhotoStore.albums.elementAt(0);
                    try {
                        String uriString = "file://" + PhotoStore.getPhoto(galleryItem.coverPhotoId).path;
                        imageLoader.displayImage(uriString, (ImageView) gitem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                albumID = -1;
            } else {
                PhotoStore.PhotoAlbum galleryItem = PhotoStore.albums.elementAt(i - 1);
                albumID = galleryItem.id;
                ((TextView) gitem.findViewById(R.id.txtGalleryName)).setText(galleryItem.name);
                TextView cnt = (TextView) gitem.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), galleryItem.photoCount, "장", cnt);
                try {
                    String uriString = "file://" + PhotoStore.getPhoto(galleryItem.coverPhotoId).path;
                    imageLoader.displayImage(uriString, (ImageView) gitem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The tag carries the album id that both click listeners read back.
            gitem.setTag(Integer.valueOf(albumID));
            gitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Steps are: close the picker, show the grid, rebuild photoIndexes from
                    // PhotoStore.photos, where -1 keeps every photo and an id keeps those with
                    // that albumId, switch to the device source and rebuild at the current
                    // sortType. An id with no album stops the click before the list changes.
                    selectedAlbumIndex = (Integer) arg0.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);
                    if (selectedAlbumIndex >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumIndex);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int j = 0; j < size; j++) {
                        PhotoStore.PhotoEntry dsmPhotoEntry = PhotoStore.photos.elementAt(j);
                        if (selectedAlbumIndex < 0 || dsmPhotoEntry.albumId == selectedAlbumIndex)
                            photoIndexes.add(Integer.valueOf(j));
                    }
                    snsOpen = false;
                    snsType = 0;
                    // The grid scrolls back to the top so that a new album does not open at the
                    // old offset.
                    recyclerView.scrollToPosition(0);
                    rebuildPhotoList(sortType);
                }
            });

            // The view returned by ThumbnailLoader.tagAndFind gets a listener with the same steps
            // as the row. It reads the album id from its own tag.
            ThumbnailLoader.tagAndFind(albumID, gitem.findViewById(R.id.imgGalleryPhoto), gitem, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedAlbumIndex = (Integer) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);
                    if (selectedAlbumIndex >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumIndex);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry dsmPhotoEntry = PhotoStore.photos.elementAt(i);
                        if (selectedAlbumIndex < 0 || dsmPhotoEntry.albumId == selectedAlbumIndex)
                            photoIndexes.add(Integer.valueOf(i));
                    }
                    snsOpen = false;
                    snsType = 0;
                    recyclerView.scrollToPosition(0);
                    rebuildPhotoList(sortType);
                }
            });

            // On the first load, or while all photos is the choice, row 0 is clicked. Otherwise
            // the row whose id equals selectedAlbumIndex is clicked, so a reload keeps the album
            // the user had open. An album id that has disappeared matches no row and nothing is
            // clicked.
            if ((firstLoad || selectedAlbumIndex < 0) && 0 == i) {
                gitem.callOnClick();
                firstLoad = false;
            } else {
                if (albumID == selectedAlbumIndex) {
                    gitem.callOnClick();
                }
            }

            // The last row hides its splitter line.
            if (i == totalSize) {
                gitem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            layoutList.addView(gitem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAllRemoveSelected:
                // Every selected photo's count is reset before the list is cleared, because the
                // loop needs the list. An SNS photo is looked up by using its photoId as an index
                // into its source's photos.
                for (SelectedPhotos.SelectedPhoto selPhoto : SelectedPhotos.selected) {
                    int sourceType = selPhoto.sourceType;
                    if (sourceType == 0) {
                        PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(selPhoto.photoId);
                        photoEntry.selected = false;
                        photoEntry.selectCount = 0;
                        continue;
                    }
                    ImageSources.Photo currentPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(selPhoto.photoId.intValue());
                    currentPhoto.selectCount = 0;
                }

                // Every frame on every page becomes empty, and every group header is unchecked.
                for (int i = 0; i < selectStatus.size(); i++) {
                    for (int j = 0; j < selectStatus.get(i).size(); j++) {
                        selectStatus.get(i).set(j, false);
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked) {
                        items.get(i).checked = false;
                    }
                }
                // The select-all flags are cleared too, so that a later select-all starts by
                // asking again.
                autoSelectMode = false;
                isAutoLoading = false;
                skipSizeCheck = false;

                SelectedPhotos.selected.clear();
                setupRecyclerView();
                break;
            case R.id.btnAllSelect: {
                // Select-all does nothing when the list is already full.
                if (SelectedPhotos.selected.size() >= maxImageCount) {
                    return;
                }
                int totalCount;

                // The count comes from the SNS source, from all device photos, or from the
                // selected album. It becomes photoCount, the limit for both this warning scan and
                // selectImagesFrom.
                if (snsType != 0) {
                    totalCount = SelectedPhotos.sources.elementAt(snsType).photoCount;
                } else {
                    if (selectedAlbumIndex < 0) {
                        totalCount = PhotoStore.photos.size();
                    } else {
                        totalCount = PhotoStore.countPhotosInAlbum(selectedAlbumIndex);
                    }
                }

                photoCount = totalCount;
                ImageWarningDialog dialog2 = new ImageWarningDialog(this);

                // allowException is passed to the dialog as true only for postcard and poster
                // products.
                if (ImageUtils.getProductName(product.productType).equals("postcard")
                        || ImageUtils.getProductName(product.productType).equals("poster")) {
                    dialog2.allowException = true;
                } else {
                    dialog2.allowException = false;
                }
                for (int i = 0; i < photoCount; i++) {
                    Long id;
                    int internalSnsType;
                    int width, height;
                    String preset;
                    String filePath;
                    long fileSize;

                    // Device photos are read through photoIndexes. SNS photos are read by position
                    // i, and for each one a download of its thumbnail to the local path plus
                    // "_.jpg" is started, which is the file the preview reads.
                    if (this.snsType == 0) {
                        PhotoStore.PhotoEntry dsmPhotoEntry = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
                        id = dsmPhotoEntry.id;
                        width = dsmPhotoEntry.width;
                        height = dsmPhotoEntry.height;
                        preset = dsmPhotoEntry.extension;
                        filePath = dsmPhotoEntry.path;
                        fileSize = dsmPhotoEntry.fileSize;
                        internalSnsType = 0;
                    } else {
                        ImageSources.Photo currentPhoto = SelectedPhotos.sources.elementAt(snsType).photos.get(i);
                        id = currentPhoto.id;
                        internalSnsType = this.snsType;
                        width = currentPhoto.width;
                        height = currentPhoto.height;
                        preset = currentPhoto.extension;
                        filePath = StoragePaths.sharePlatformDirs[internalSnsType] + currentPhoto.fileName;
                        new ImageDownloadTask(currentPhoto.thumbnailUrl, MathHelper.concat(filePath, "_.jpg")).execute();
                        // SNS photos get exactly the 30 MiB limit (1024 × 30 × 1024 = 31,457,280
                        // bytes) as their size. Since the test below uses a strict greater-than,
                        // they are never flagged for size.
                        fileSize = 1024 * 30 * 1024;
                    }

                    // Each iteration sets fromSns from the photo's source. All photos in one run
                    // share snsType, so the dialog ends up with one value.
                    if (internalSnsType == 0)
                        dialog2.fromSns = false;
                    else
                        dialog2.fromSns = true;

                    // Photos that are already selected are not listed in the warnings.
                    boolean found = false;
                    for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                        if (SelectedPhotos.selected.get(j).photoId.equals(id)
                                && SelectedPhotos.selected.get(j).sourceType == internalSnsType) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Warnings build up in parallel path and reason lists. HIGH is for a side
                        // over 13000 pixels, SIZE for more than 30 MiB, and the reason string
                        // "PNG" for any extension outside jpg, jpeg, png, heic and heif. Example:
                        // a 14000 × 9000 jpg gets HIGH, and a gif gets "PNG".
                        if (preset.toLowerCase().equals("jpg")
                                || preset.toLowerCase().equals("jpeg")
                                || preset.toLowerCase().equals("png")
                                || preset.toLowerCase().equals("heic")
                                || preset.toLowerCase().equals("heif")) {
                            if (width > 13000 || height > 13000) {
                                dialog2.paths.add(filePath);
                                dialog2.reasons.add("HIGH");
                            } else if (fileSize > 1024 * 30 * 1024) {
                                dialog2.paths.add(filePath);
                                dialog2.reasons.add("SIZE");
                            }
                        } else {
                            dialog2.paths.add(filePath);
                            dialog2.reasons.add("PNG");
                        }
                    }
                }

                // The dialog only lists these photos. The run that follows skips them without
                // waiting for the dialog to close.
                if (dialog2.paths.size() > 0)
                    dialog2.show();

                selectImagesFrom(0);
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnGoNextPage:
                // The page buttons move one page and never go past the first or last page.
                if (currentPage < totalPages - 1)
                    showPage(++currentPage);
                return;
            case R.id.btnGoPrevPage:
                if (currentPage > 0)
                    showPage(--currentPage);
                return;
            case R.id.btnNext:
                // When frames are still empty, the user confirms before going to the editor. If
                // the dialog is dismissed without confirming, the user stays on this screen.
                if (SelectedPhotos.selected.size() != maxImageCount) {
                    Dialog dialog = new ConfirmDialog3(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface d) {
                            if (((ConfirmDialog3) d).confirmed) {
                                goToMakeProduct();
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
                goToMakeProduct();
                return;
            case R.id.btnSNSFacebook:
                snsOpen = false;
                // Each SNS button opens that source's login screen when the source has no photos
                // yet, and onActivityResult then shows the source. Otherwise the source is shown
                // right away: all its photos in their original order, with sorting hidden, since
                // rebuildPhotoList does not sort SNS lists.
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, requestFacebook);
                    overridePendingTransition(0, 0);
                    return;
                }
                snsType = snsFacebook;
                titleText.setText("페이스북");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                // photoIndexes becomes 0 to n-1, so each row's data is the photo's position in the
                // source.
                for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                    photoIndexes.add(i);
                }
                rebuildPhotoList(0);
                return;
            case R.id.btnSNSGoogle:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    Intent intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, requestGoogle);
                    overridePendingTransition(0, 0);
                    return;
                }
                snsType = snsGoogle;
                titleText.setText("구글드라이브");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                    photoIndexes.add(i);
                }
                rebuildPhotoList(0);
                return;
            case R.id.btnSNSInstagram:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    Intent intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, requestInstagram);
                    overridePendingTransition(0, 0);
                    return;
                }
                snsType = snsInstagram;
                titleText.setText("인스타그램");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                    photoIndexes.add(i);
                }
                rebuildPhotoList(0);
                return;
            case R.id.btnSNSKakao:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, requestKakao);
                    overridePendingTransition(0, 0);
                    return;
                }
                snsType = snsKakao;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                    photoIndexes.add(i);
                }
                rebuildPhotoList(0);
                return;
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                // With the picker open, a tap closes it and shows the current source again. For
                // the device this rebuilds the album list. For an SNS source it runs that source's
                // button case through onClick, and an unknown snsType just returns.
                if (snsOpen) {
                    snsOpen = false;
                    if (snsType == 0) {
                        populateGalleryList();
                        return;
                    }
                    int buttonId;
                    if (snsType == snsKakao) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (snsType == snsGoogle) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (snsType == snsFacebook) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (snsType != snsInstagram) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    onClick(findViewById(buttonId));
                    return;
                }
                // With the picker closed, a tap opens it and hides the grid, preview and toggle
                // button until a source or album is chosen.
                layoutSubPhone.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                btnUpDownPreview.setVisibility(View.GONE);
                layoutPreview.setVisibility(View.GONE);
                layoutImage.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.VISIBLE);
                snsOpen = true;
                return;
            case R.id.btnUpDownPreview:
                // Hiding the preview breaks out to refreshSelectedBar at the end of onClick.
                // Showing it returns after refreshPreview, so exactly one of the two bottom views
                // is refreshed.
                if (previewShown) {
                    layoutPreview.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
                    previewShown = false;
                    break;
                }
                layoutPreview.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.GONE);
                btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
                previewShown = true;
                refreshPreview();
                return;
            case R.id.txtSortType: {
                // The chosen option index is stored as sortType, so album clicks made later keep
                // the same order.
                AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                sortDialog.setTitle("정렬방식선택");
                sortDialog.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortType = which;
                        rebuildPhotoList(which);
                    }
                });
                sortDialog.create().show();
                return;
            }
            default:
                return;
        }

        // Reached only from the cases that break: clearing all selections and hiding the preview.
        refreshSelectedBar();
    }

    public final void setupRecyclerView() {
        // The first call builds the adapter, a three-column grid, the touch listener, the header
        // decoration and the scroll listener. Later calls only notify the adapter and return
        // early, so none of these are registered twice.
        RecyclerView.Adapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                @Override
                public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
                    // View type 1 is a date header and type 2 is a photo, as registered in
                    // addItemTypes.
                    switch (helper.getItemViewType()) {
                        case 1:
                            // Single-pick products hide the group check icon, matching the item
                            // listener, which ignores header taps when maxImageCount is 1.
                            if (maxImageCount == 1) {
                                helper.getView(R.id.imgAll).setVisibility(View.GONE);
                            } else {
                                helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            }
                            helper.setText(R.id.txt_header, item.label);
                            break;

                        case 2:
                            // The row's layout position is stored on the photo as listPosition.
                            // refreshSelectedBar uses it later to find the group of a photo
                            // removed from the bar.
                            int position = helper.getLayoutPosition();
                            int index = item.data;
                            int currentSnsType = snsType;
                            String url;
                            Boolean internalBool;
                            Long id;
                            ImageSources.Photo currentPhoto;
                            PhotoStore.PhotoEntry photoEntry;

                            if (currentSnsType == 0) {
                                photoEntry = PhotoStore.photos.elementAt(index);
                                photoEntry.listPosition = position;
                                url = "file://" + photoEntry.path;
                                id = photoEntry.id;
                                internalBool = photoEntry.visible;
                                currentPhoto = null;
                            } else {
                                currentPhoto = SelectedPhotos.sources.elementAt(currentSnsType).photos.elementAt(index);
                                currentPhoto.listPosition = position;
                                url = currentPhoto.thumbnailUrl;
                                id = currentPhoto.id;
                                internalBool = null;
                                photoEntry = null;
                            }

                            // 사용되었는지 표시
                            boolean used = false;
                            // A photo counts as used when a selection has the same photoId and the
                            // same source type, because device and SNS ids may repeat across
                            // sources.
                            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                                if (SelectedPhotos.selected.get(j).photoId.equals(id)
                                        && SelectedPhotos.selected.get(j).sourceType == currentSnsType) {
                                    used = true;
                                    break;
                                }
                            }

                            if (used) {
                                helper.setVisible(R.id.iv_close, true);
                                helper.setVisible(R.id.iv_fill, true);
                                helper.setVisible(R.id.tv_count, true);
                                // The count badge appears only for a photo placed more than once.
                                // Example: three placements show "+3", and a single placement
                                // shows only the fill and the close icon.
                                if (snsType == 0) {
                                    if (photoEntry.selectCount > 1) {
                                        helper.setText(R.id.tv_count, "+" + photoEntry.selectCount);
                                    } else {
                                        helper.setVisible(R.id.tv_count, false);
                                    }
                                } else {
                                    if (currentPhoto.selectCount > 1) {
                                        helper.setText(R.id.tv_count, "+" + currentPhoto.selectCount);
                                    } else {
                                        helper.setVisible(R.id.tv_count, false);
                                    }
                                }
                            } else {
                                helper.setVisible(R.id.iv_close, false);
                                helper.setVisible(R.id.tv_count, false);
                                helper.setVisible(R.id.iv_fill, false);
                            }

                            // Registering the close icon routes its taps to onItemChildClick
                            // rather than to onItemClick.
                            helper.addOnClickListener(R.id.iv_close);

                            boolean itemHasSpace;
                            // A device entry with visible false is collapsed. SNS photos have no
                            // flag here and are always shown.
                            if (internalBool != null) {
                                if (internalBool) {
                                    itemHasSpace = true;
                                } else {
                                    itemHasSpace = false;
                                }
                            } else {
                                itemHasSpace = true;
                            }

                            // show/hide
                            if (itemHasSpace) {
                                helper.itemView.setVisibility(View.VISIBLE);
                                helper.itemView.setLayoutParams(fullItemParams);
                                imageLoader.displayImage(url, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
                            } else {
                                // The row is collapsed only if it is still visible, so a recycled
                                // row is not given zero-size params again.
                                if (helper.itemView.getVisibility() == View.VISIBLE) {
                                    helper.itemView.setVisibility(View.GONE);
                                    helper.itemView.setLayoutParams(zeroItemParams);
                                }
                            }
                            break;
                    }
                }

                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_duplication_data);
                }
            };

            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

            // 리스너 등록
            com.chad.library.adapter.base.listener.OnItemClickListener listener = new com.chad.library.adapter.base.listener.OnItemClickListener() {
                // Handles the three grid gestures: a tap places or groups, a long press opens the
                // zoom viewer, and the close icon removes one placement.
                @Override
                public void onItemClick(BaseQuickAdapter baseAdapter, View view, final int position) {
                    super.onItemClick(baseAdapter, view, position);

                    int itemViewType = OutputSelectDuplicationImageActivity.this.adapter.getItemViewType(position);
                    if (itemViewType == 1) {
                        // A header tap toggles its group unless the product takes a single image.
                        if (maxImageCount != 1)
                            toggleGroupSelection(OutputSelectDuplicationImageActivity.this, position);
                    } else if (itemViewType == 2) {
                        int index = OutputSelectDuplicationImageActivity.this.adapter.getData().get(position).data;
                        // Taps are dropped while a download is running.
                        if (!canInteract) {
                            return;
                        }
                        final SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                        selectedPhoto.sourceType = snsType;
                        final PhotoStore.PhotoEntry entry;
                        final ImageSources.Photo photo;

                        if (snsType == 0) {
                            entry = PhotoStore.photos.elementAt(index);
                            selectedPhoto.photoId = entry.id;
                            photo = null;
                        } else {
                            photo = SelectedPhotos.sources.elementAt(snsType).photos.elementAt(index);
                            selectedPhoto.photoId = photo.id;
                            entry = null;
                        }

                        // A full list stops the tap before any frame is searched.
                        if (SelectedPhotos.selected.size() == maxImageCount) {
                            showMessageDialog(maxImageCount + "장의 사진을 선택해 주십시오.");
                            return;
                        }

                        int width = 0;
                        int height = 0;
                        if (entry != null) {
                            // A device entry without a known size has it loaded, and its
                            // orientation read, first.
                            if (entry.width == 0 || entry.height == 0) {
                                entry.loadSize();
                                entry.orientation = ImageUtils.readOrientation(entry.path);
                            }
                            width = entry.width;
                            height = entry.height;
                            // 90/270도 회전된 사진은 가로 세로를 바꿔서 비교한다
                            int orientation = FileDownloader.getRotation(entry.path);

                            // The swap happens only when the stored width is larger. Example: a
                            // 4000 × 3000 entry with rotation 90 is compared as 3000 × 4000, while
                            // a 3000 × 4000 entry keeps its values.
                            if (90 == orientation || 270 == orientation) {
                                if (entry.width > entry.height) {
                                    width = entry.height;
                                    height = entry.width;
                                }
                            }
                        }

                        String preset;
                        String filePath;
                        long fileSize;
                        if (selectedPhoto.sourceType == 0) {
                            if (entry.width == 0 || entry.height == 0) {
                                entry.loadSize();
                                entry.orientation = ImageUtils.readOrientation(entry.path);
                            }

                            preset = entry.extension;
                            filePath = entry.path;
                            fileSize = entry.fileSize;
                        } else {
                            // An SNS photo uses its stored size. The dialog is shown its remote
                            // url, and its thumbnail is downloaded to the local path plus "_.jpg"
                            // for the preview.
                            width = photo.width;
                            height = photo.height;
                            preset = photo.extension;
                            String localPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photo.fileName;
                            filePath = photo.url;
                            new ImageDownloadTask(photo.thumbnailUrl, MathHelper.concat(localPath, "_.jpg")).execute();
                            fileSize = 1024 * 30 * 1024;
                        }

                        // A negative size changes the extension to "UNKNOWN", which sends the
                        // photo to the "PNG" warning below.
                        if (width < 0 || height < 0) {
                            preset = "UNKNOWN";
                        }

                        boolean found = false;
                        int page = 0;
                        int slot = 0;

                        // 첫번째 빈 프레임을 찾는다
                        for (int i = 0; i < selectStatus.size(); i++) {
                            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                                if (!selectStatus.get(i).get(j)) {
                                    page = i;
                                    slot = j;
                                    found = true;
                                    break;
                                }
                            }
                            if (found)
                                break;
                        }

                        final int newPage = page;
                        final int newSlot = slot;
                        // The minimum is read for the very frame the photo will fill.
                        int minWidth = minSizes.get(newPage).get(newSlot).first;
                        int minHeight = minSizes.get(newPage).get(newSlot).second;

                        ImageWarningDialog dialog = new ImageWarningDialog(OutputSelectDuplicationImageActivity.this);

                        // Here allowException also covers type 22, unlike the select-all scan.
                        if (ImageUtils.getProductName(product.productType).equals("postcard")
                                || ImageUtils.getProductName(product.productType).equals("poster")
                                || product.productType == 22) {
                            dialog.allowException = true;
                        } else {
                            dialog.allowException = false;
                        }

                        if (selectedPhoto.sourceType == 0) {
                            dialog.fromSns = false;
                        } else {
                            dialog.fromSns = true;
                        }

                        dialog.minWidth = minWidth;
                        dialog.minHeight = minHeight;
                        dialog.imageWidth = width;
                        dialog.imageHeight = height;
                        // A confirmed warning places the photo flagged as low resolution, whatever
                        // the reason shown. A cancel places nothing.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface d) {
                                if (((ImageWarningDialog) d).confirmed) {
                                    if (selectedPhoto.sourceType == 0) {
                                        entry.selected = true;
                                        entry.selectCount++;
                                    } else {
                                        photo.selectCount++;
                                    }
                                    selectedPhoto.page = newPage;
                                    selectedPhoto.slot = newSlot;
                                    selectedPhoto.lowResolution = true;
                                    SelectedPhotos.selected.add(selectedPhoto);
                                    selectStatus.get(newPage).set(newSlot, true);
                                    // If the filled page still has a free frame the preview stays
                                    // on it. Otherwise it moves to the next page, and showPage
                                    // clamps that to the last page. Example: filling the final
                                    // frame of page 2 of 4 shows page 3.
                                    boolean hasEmptySlot = false;
                                    for (int i = 0; i < selectStatus.get(newPage).size(); i++) {
                                        if (!selectStatus.get(newPage).get(i)) {
                                            hasEmptySlot = true;
                                            break;
                                        }
                                    }
                                    if (hasEmptySlot) {
                                        currentPage = newPage;
                                    } else {
                                        currentPage = newPage + 1;
                                    }

                                    // A single-pick product goes straight to the editor once its
                                    // only photo is placed.
                                    if (maxImageCount == 1 && SelectedPhotos.selected.size() == 1) {
                                        goToMakeProduct();
                                        return;
                                    }
                                    // The clicked row's count field is passed as the position of
                                    // its group header, so only that group's check mark is worked
                                    // out again.
                                    updateGroupCheckState(items.get(position).count);
                                    setupRecyclerView();
                                    if (previewShown) {
                                        showPage(currentPage);
                                        refreshPreview();
                                    } else {
                                        refreshSelectedBar();
                                    }
                                }
                            }
                        });

                        // Checks run in this order: oversize sides, then file size, then the frame
                        // minimum, and only a photo that passes all three is placed without a
                        // dialog. Example: a 5000 × 3000 jpg of 10 MB against a 1200 × 900 minimum
                        // is placed directly, while a 1000 × 800 one raises the LOW warning.
                        if (preset.toLowerCase().equals("jpg")
                                || preset.toLowerCase().equals("jpeg")
                                || preset.toLowerCase().equals("png")
                                || preset.toLowerCase().equals("heic")
                                || preset.toLowerCase().equals("heif")) {
                            if (width > 13000 || height > 13000) {
                                dialog.paths.add(filePath);
                                dialog.reasons.add("HIGH");
                                dialog.singleImage = true;
                                dialog.show();
                            } else if (fileSize > 1024 * 30 * 1024) {
                                dialog.paths.add(filePath);
                                dialog.reasons.add("SIZE");
                                dialog.singleImage = true;
                                dialog.show();
                            } else if (width < minWidth || height < minHeight) {
                                dialog.paths.add(filePath);
                                dialog.reasons.add("LOW");
                                dialog.singleImage = true;
                                dialog.show();
                            } else {
                                if (selectedPhoto.sourceType == 0) {
                                    entry.selected = true;
                                    entry.selectCount++;
                                } else {
                                    photo.selectCount++;
                                }
                                selectedPhoto.page = newPage;
                                selectedPhoto.slot = newSlot;
                                selectedPhoto.lowResolution = false;
                                SelectedPhotos.selected.add(selectedPhoto);
                                selectStatus.get(newPage).set(newSlot, true);
                                boolean hasEmptySlot = false;
                                for (int i = 0; i < selectStatus.get(newPage).size(); i++) {
                                    if (!selectStatus.get(newPage).get(i)) {
                                        hasEmptySlot = true;
                                        break;
                                    }
                                }
                                if (hasEmptySlot) {
                                    currentPage = newPage;
                                } else {
                                    currentPage = newPage + 1;
                                }

                                if (maxImageCount == 1 && SelectedPhotos.selected.size() == 1) {
                                    goToMakeProduct();
                                    return;
                                }
                                updateGroupCheckState(items.get(position).count);
                                setupRecyclerView();
                                if (previewShown) {
                                    showPage(currentPage);
                                    refreshPreview();
                                } else {
                                    refreshSelectedBar();
                                }
                            }
                        } else {
                            // Any other extension, including "UNKNOWN", always goes through the
                            // dialog.
                            dialog.paths.add(filePath);
                            dialog.reasons.add("PNG");
                            dialog.singleImage = true;
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    // Long-pressing a photo opens the zoom viewer with the shown order, the frame
                    // grid, the minimums and the tapped index. The viewer's result comes back to
                    // onActivityResult under requestGallery.
                    super.onItemLongClick(baseAdapter, view, position);

                    if (OutputSelectDuplicationImageActivity.this.adapter.getItemViewType(position) == 2) {
                        // A long press right after a header long press is swallowed once, and the
                        // flag is reset.
                        if (suppressClick) {
                            suppressClick = false;
                        } else {
                            int index = OutputSelectDuplicationImageActivity.this.adapter.getData().get(position).data;
                            if (snsType == 0) {
                                PhotoStore.PhotoEntry photoEntry = PhotoStore.photos.elementAt(index);
                                Long id = photoEntry.id;

                                // Only the device entry's size is fixed here, so the viewer sees
                                // valid dimensions.
                                if (photoEntry.width == 0 || photoEntry.height == 0) {
                                    // 사진 가로 폭이 abnormal 상태일시 재계산
                                    photoEntry.loadSize();
                                    photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
                                }
                            }

                            Intent intent = new Intent(OutputSelectDuplicationImageActivity.this, ImageZoomViewerDuplicationActivity.class);
                            intent.putExtra("FromSNS", snsType);
                            intent.putExtra("IMG_COUNT", maxImageCount);
                            intent.putExtra("ImageList", photoIndexes);
                            intent.putExtra("SelectStatus", selectStatus);
                            intent.putExtra("MinWidHet", minSizes);
                            intent.putExtra("Sel", index);

                            // allowException for the viewer covers postcard and poster only.
                            if (ImageUtils.getProductName(product.productType).equals("postcard")
                                    || ImageUtils.getProductName(product.productType).equals("poster")) {
                                intent.putExtra("ALLOW_EXCEPTION", true);
                            } else {
                                intent.putExtra("ALLOW_EXCEPTION", false);
                            }
                            startActivityForResult(intent, requestGallery);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View view, int position) {

                }

                @Override
                public void onItemChildClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    super.onItemChildClick(baseAdapter, view, position);

                    if (view.getId() == R.id.iv_close) {
                        int index = OutputSelectDuplicationImageActivity.this.adapter.getData().get(position).data;
                        if (!canInteract) {
                            return;
                        }
                        int internalSnsType = snsType;
                        Long id;
                        PhotoStore.PhotoEntry photoEntry;
                        ImageSources.Photo photo = null;

                        if (internalSnsType == 0) {
                            photoEntry = PhotoStore.photos.elementAt(index);
                            id = photoEntry.id;
                        } else {
                            photo = SelectedPhotos.sources.elementAt(internalSnsType).photos.elementAt(index);
                            id = photo.id;
                            photoEntry = null;
                        }

                        // 가장 마지막에 선택된 같은 사진을 찾는다
                        int found = -1;
                        // Searching from the end removes the newest placement first. Example: a
                        // photo in frames 1, 4 and 7 loses frame 7 first.
                        for (int i = SelectedPhotos.selected.size() - 1; i >= 0; i--) {
                            if (SelectedPhotos.selected.get(i).photoId.equals(id)
                                    && SelectedPhotos.selected.get(i).sourceType == internalSnsType) {
                                found = i;
                                break;
                            }
                        }

                        SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(found);
                        if (selectedPhoto.sourceType == 0) {
                            // A device entry is unmarked only when its count reaches 0. SNS photos
                            // only lose one count.
                            if (--photoEntry.selectCount == 0)
                                photoEntry.selected = false;
                        } else {
                            photo.selectCount--;
                        }

                        SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                        selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);
                        updateGroupCheckState(items.get(position).count);
                        setupRecyclerView();
                        if (previewShown) {
                            showPage(selectedPhoto.page);
                            refreshPreview();
                        } else {
                            refreshSelectedBar();
                        }
                    }
                }
            };
            recyclerView.addOnItemTouchListener(listener);
            // Headers get their own decoration, built from the divider drawable with the divider
            // itself turned off. Header taps go through the item listener above, and header long
            // presses go through this listener.
            DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
            builder.dividerId = R.drawable.divider;
            builder.enableDivider = false;
            builder.headerClickListener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int groupIndex, int position) {
                }

                @Override
                public void onHeaderLongClick(View view, int groupIndex, int position) {
                    // A long press toggles the group like a tap and sets suppressClick, so that
                    // the photo long press that may follow is ignored once.
                    if (maxImageCount != 1) {
                        suppressClick = true;
                        toggleGroupSelection(OutputSelectDuplicationImageActivity.this, position);
                    }
                }

            };

            recyclerView.addItemDecoration(builder.build());
            recyclerView.setAdapter(adapter);
        } else {
            // Later calls end here, after the adapter has been told its data changed.
            currentAdapter.notifyDataSetChanged();
            return;
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reaching the bottom of an Instagram list of more than 23 photos loads more. The
                // session is read from preferences and the cap is raised to the current count plus
                // 100. Example: 96 rows raise it to 196. The task starts only when none is
                // running.
                if (!recyclerView.canScrollVertically(1)) {  //1이면 스크롤이 최하단인경우를 체크

                    if (snsType == snsInstagram && photoIndexes.size() > 23) {
                        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instagramSession = pref.getString("account_instagram_session", "");
                        instagramMaxCount = photoIndexes.size() + 100;

                        if (!instagramLoading) {
                            new InstagramPhotoLoadTask().execute();
                        }
                    }
                }
            }
        });
    }

    // 그룹의 모든 사진이 선택됐는지 헤더에 반영
    public final void updateGroupCheckState(int headerPosition) {
        // A header is checked only when every child photo has at least one selection. The loop
        // stops at the first child without one. Example: with 3 children and the second
        // unselected, i ends at 1 and the header is unchecked. A header with no children ends up
        // checked.
        SelectableItem<Integer> header = items.get(headerPosition);
        int i;
        for (i = 0; i < header.selectedIndices.size(); i++) {
            int index = items.get(header.selectedIndices.get(i)).data.intValue();
            int currentSnsType = snsType;
            Long id = currentSnsType == 0 ? PhotoStore.photos.elementAt(index).id
                    : SelectedPhotos.sources.elementAt(currentSnsType).photos.elementAt(index).id;
            int found = -1;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).photoId.equals(id)
                        && SelectedPhotos.selected.get(j).sourceType == currentSnsType) {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                break;
            }
        }
        header.checked = i == header.selectedIndices.size();
    }

    // photoIndexes 위치에 해당하는 목록 항목 위치
    public final int findHeaderPosition(int index) {
        // Returns the position in items of the photo row showing photoIndexes.get(index). Photos
        // skipped as hidden have no row, and those return 0.
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemType == 2 && photoIndexes.get(index).equals(items.get(i).data)) {
                position = i;
                break;
            }
        }
        return position;
    }

    // 페이지 표시
    public final void showPage(int index) {
        // Indexes past the last page are clamped to it. The right title names the sheet and its
        // side.
        if (gallery != null) {
            if (index > totalPages - 1)
                index = totalPages - 1;
            currentPage = index;
            gallery.setSelection(index);

            // A single-sided product counts one sheet per page. Example: index 2 reads sheet 3,
            // front.
            if (product.singleSided) {
                leftPageTitle.setText("");
                rightPageTitle.setText((index + 1) + "장 앞면");
                return;
            }

            // Two-sided products pair pages into sheets: even indexes are fronts and odd ones
            // backs. Example: index 5 reads sheet 3, back.
            switch (index % 2) {
                case 0:
                    leftPageTitle.setText("");
                    rightPageTitle.setText(index / 2 + 1 + "장 앞면");
                    break;
                case 1:
                    leftPageTitle.setText("");
                    rightPageTitle.setText(index / 2 + 1 + "장 뒷면");
                    break;
            }
        }
    }

    public final void refreshPreview() {
        // The preview adapter is created once and then only notified. Each notification makes
        // GalleryImageAdapter redraw every page it shows.
        if (pagerAdapter == null) {
            pagerAdapter = new GalleryImageAdapter(this, product);
            gallery.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public final void refreshSelectedBar() {
        // Shows "selected / max" in colour, builds the thumbnail bar's adapter once with a remove
        // listener, and fits the bar's width 300 ms later.
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView selInfo = ((TextView) findViewById(R.id.txtSelInfo));

            StringBuilder sb = new StringBuilder();
            // The builder receives the list size followed by maxImageCount, so a text like 3 of 10
            // shows the first number in yellow and the second in white.
            sb.append("<font color='#ffc73c'>");
            ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(sb, maxImageCount, "</font>장", selInfo);

            if (selectedPhotoAdapter == null) {
                View.OnClickListener ls = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each thumbnail's tag is its SelectedPhoto. Removing it frees its frame
                        // and lowers the photo's count, and for device photos it also unmarks the
                        // photo at 0.
                        SelectedPhotos.SelectedPhoto selectedPhoto = (SelectedPhotos.SelectedPhoto) v.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
                        selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);

                        int sourceType = selectedPhoto.sourceType;
                        if (sourceType == 0) {
                            PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(selectedPhoto.photoId);
                            if (--photoEntry.selectCount == 0)
                                photoEntry.selected = false;
                            // listPosition is kept by rebuildPhotoList and convert; the header is
                            // updated only when that row is the photo's in the list shown now.
                            int pos = photoEntry.listPosition;
                            if (snsType == 0 && pos < items.size() && items.get(pos).itemType == 2
                                    && PhotoStore.photos.elementAt(items.get(pos).data) == photoEntry) {
                                updateGroupCheckState(items.get(pos).count);
                            }
                        } else {
                            // An SNS photo is found by using its photoId as an index into its
                            // source's photos.
                            SelectedPhotos.sources.elementAt(sourceType).photos.get(selectedPhoto.photoId.intValue()).selectCount--;
                        }
                        setupRecyclerView();
                        refreshSelectedBar();
                    }
                };
                selectedPhotoAdapter = new SelPhotoAdapter(this, ls, displayOptions, imageLoader);
                listView.setAdapter(selectedPhotoAdapter);
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            // 잠시 후 선택 목록 폭을 맞춘다
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Each selected item is given 80 dp when fitListWidth sizes the bar.
                    int snsSize = FileDownloader.dpToPx(OutputSelectDuplicationImageActivity.this, 80.0F);

                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, snsSize, listView);

                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling a login or the viewer leaves the
        // screen as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestGallery) {
                // The viewer's grid replaces selectStatus wholesale. Placements the viewer made
                // were already added to the shared SelectedPhotos.selected list.
                selectStatus = ((ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus"));
                if (maxImageCount == 1 && SelectedPhotos.selected.size() == 1) {
                    goToMakeProduct();
                    return;
                }
                setupRecyclerView();
                if (previewShown) {
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }

                // gridArray lists grid positions the viewer touched. Each row's count names its
                // header, whose check mark is worked out again.
                ArrayList<Integer> gridArray = ((ArrayList<Integer>) data.getSerializableExtra("gridArray"));
                for (int i = 0; i < gridArray.size(); i++) {
                    updateGroupCheckState(adapter.getData().get(gridArray.get(i)).count);
                }
            } else {
                // A login that returns OK shows that source with all of its photos, the same way
                // its button does once photos exist.
                if (requestCode == requestKakao) {
                    snsType = snsKakao;
                    titleText.setText("카카오스토리");
                } else if (requestCode == requestGoogle) {
                    snsType = snsGoogle;
                    titleText.setText("구글드라이브");
                } else if (requestCode == requestFacebook) {
                    snsType = snsFacebook;
                    titleText.setText("페이스북");
                } else {
                    if (requestCode != requestInstagram) {
                        return;
                    }
                    snsType = snsInstagram;
                    titleText.setText("인스타그램");
                }
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                    photoIndexes.add(i);
                }
                rebuildPhotoList(0);
            }
        }
    }

    public final void rebuildPhotoList(int sortUnit) {
        // Rebuilds items from photoIndexes. Device photos are sorted, grouped under date headers
        // and checked against the group state. SNS photos become plain rows. The grid is then
        // refreshed, and the bottom area is set according to previewShown.
        items.clear();
        if (snsType == 0) {
            if (sortUnit == 0) {
                // Sort 0 ("newest first") passes the arguments in swapped order: time1 comes from
                // p2 and time2 from p1. That swap gives descending createdAt order. Sort 1 keeps
                // the natural order and gives ascending order. Sorts 2 and 3 do the same on the
                // date field.
                Collections.sort(photoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;

                        Long time1 = PhotoStore.photos.elementAt(p2).createdAt;
                        Long time2 = PhotoStore.photos.elementAt(p1.intValue()).createdAt;

                        return time1.compareTo(time2);
                    }
                });
            } else if (sortUnit == 1) {
                Collections.sort(photoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;

                        Long time1 = PhotoStore.photos.elementAt(p1).createdAt;
                        Long time2 = PhotoStore.photos.elementAt(p2.intValue()).createdAt;

                        return time1.compareTo(time2);
                    }
                });
            } else if (sortUnit == 2) {
                Collections.sort(photoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;

                        String date1 = PhotoStore.photos.elementAt(p2).dateText;
                        String date2 = PhotoStore.photos.elementAt(p1.intValue()).dateText;

                        return date1.compareTo(date2);
                    }
                });
            } else {
                Collections.sort(photoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;

                        String date1 = PhotoStore.photos.elementAt(p1).dateText;
                        String date2 = PhotoStore.photos.elementAt(p2.intValue()).dateText;

                        return date1.compareTo(date2);
                    }
                });
            }

            SelectableItem<Integer> header = null; // maintain last header on which added list items
            // The "-1" start value matches no dateText, so the first shown photo always opens a
            // header.
            String beforeDate = "-1";
            int lastYear = 0;
            int headerIndex = -1;
            String text = "";
            for (int i = 0; i < photoIndexes.size(); i++) {
                // Photos marked invisible get no row. A null flag still shows the photo.
                Boolean canShow = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).visible;
                if (canShow != null && !canShow) {
                    continue;
                }

                // Counts are zeroed only on the first device rebuild, and resetCounts is cleared
                // after the loop.
                if (resetCounts)
                    PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).selectCount = 0;

                String temp = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).dateText;
                // A header starts whenever dateText differs from the previous row's. After a sort
                // by creation time equal dates are usually adjacent, but a date that comes back
                // later starts a second header.
                if (!beforeDate.equals(temp)) {
                    // Empty dates and "1970.1.1" get the no-date label.
                    text = "촬영일 없음";
                    if (!temp.equals("") && !temp.equals("1970.1.1")) {
                        // Dates split on dots, or on dashes when that gives fewer than three
                        // parts. The year is left out when it equals the previous dated header's
                        // year, so only the first header of each year shows it.
                        String[] dateArr = temp.split("\\.");
                        if (dateArr.length < 3) {
                            dateArr = temp.split("-");
                        }

                        if (dateArr.length >= 3) {
                            int year = Integer.valueOf(dateArr[0]), month = Integer
                                    .valueOf(dateArr[1]), day = Integer
                                    .valueOf(dateArr[2]);
                            String dayName = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
                            if (lastYear == year) {
                                text = String.format("%d월 %d일 %s",
                                        month, day, dayName);
                            } else {
                                text = String.format("%d년 %d월 %d일 %s",
                                        year, month, day, dayName);
                            }
                            lastYear = year;
                        }
                    }
                    // Today's and yesterday's dates replace the formatted label.
                    if (temp.equals(ImageUtils.todayString())) {
                        text = "오늘";
                    } else if (temp.equals(ImageUtils.yesterdayString())) {
                        text = "어제";
                    }

                    // The finished group's checked state is updated before a new header starts,
                    // and the last group's after the loop.
                    if (headerIndex != -1)
                        updateGroupCheckState(headerIndex);

                    // A header row holds 0 as data and type 1. headerIndex keeps its position for
                    // the photo rows that follow.
                    header = new SelectableItem<>(Integer.valueOf(0), 1, text);
                    items.add(header);
                    headerIndex = items.size() - 1;
                    beforeDate = temp;
                }

                // A photo row holds its photo index, type 2, its group's label and its header's
                // position as the fourth argument.
                items.add(new SelectableItem<>(photoIndexes.get(i), 2,
                        text, headerIndex));

                PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).listPosition = items.size() - 1;

                // The new row is passed to ItemGrouper.addLastIndex with the header's
                // selectedIndices, the child list that updateGroupCheckState and
                // toggleGroupSelection read.
                if (text != null) {
                    ArrayList<Integer> children = header.selectedIndices;
                    ItemGrouper.addLastIndex(items, 1, children);
                }
            }
            if (headerIndex != -1)
                updateGroupCheckState(headerIndex);
            resetCounts = false;
        } else {
            // SNS lists get one row per position and no headers. On the first build for each
            // source, every listed photo's count is zeroed.
            for (int i = 0; i < photoIndexes.size(); i++) {
                if (resetKakaoCounts && snsType == snsKakao) {
                    SelectedPhotos.sources.elementAt(snsType).photos.get(i).selectCount = 0;
                } else if (resetGoogleCounts && snsType == snsGoogle) {
                    SelectedPhotos.sources.elementAt(snsType).photos.get(i).selectCount = 0;
                } else if (resetFacebookCounts && snsType == snsFacebook) {
                    SelectedPhotos.sources.elementAt(snsType).photos.get(i).selectCount = 0;
                } else if (resetInstagramCounts && snsType == snsInstagram) {
                    SelectedPhotos.sources.elementAt(snsType).photos.get(i).selectCount = 0;
                }

                SelectableItem<Integer> integerSelectableItem = new SelectableItem<>(photoIndexes.get(i), 2, "");
                items.add(integerSelectableItem);
            }
            if (snsType == snsKakao) {
                resetKakaoCounts = false;
            } else if (snsType == snsGoogle) {
                resetGoogleCounts = false;
            } else if (snsType == snsFacebook) {
                resetFacebookCounts = false;
            } else if (snsType == snsInstagram) {
                resetInstagramCounts = false;
            }
        }

        // The grid is refreshed before the bottom area so that the preview and the bar read the
        // new rows.
        setupRecyclerView();

        if (previewShown) {
            layoutPreview.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.GONE);
            btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
            btnUpDownPreview.setVisibility(View.VISIBLE);
            refreshPreview();
        } else {
            layoutPreview.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.VISIBLE);
            btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
            btnUpDownPreview.setVisibility(View.VISIBLE);
            refreshSelectedBar();
        }

        // Single-pick products hide both the preview and the bar, whatever previewShown says.
        if (maxImageCount == 1) {
            layoutPreview.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            btnUpDownPreview.setVisibility(View.GONE);
        }
    }

    public void goToMakeProduct() {
        // Collects download pairs for SNS photos that are not yet on disk, turns selectStatus and
        // the selection list into product.photoPages, opens the matching editor and finishes this
        // screen.
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> pathList = new ArrayList<>();
        // 아직 내려받지 않은 SNS 사진은 주소와 저장 경로를 넘긴다
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
            int sourceType = selPhoto.sourceType;
            // Only SNS photos whose full file is missing under their source folder are passed on.
            // Their url and the path built from the folder and file name go to the list helpers
            // for urlList and pathList.
            if (sourceType != 0) {
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(selPhoto.photoId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName))) {
                    CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(urlList, photo.url).append(StoragePaths.sharePlatformDirs[selPhoto.sourceType]), photo.fileName, pathList);
                }
            }
        }
        // photoPages is cleared and rebuilt with one list per page and one entry per frame.
        product.photoPages.clear();
        for (int i = 0; i < selectStatus.size(); i++) {
            ArrayList pagePhotos = ListFactory.newList();
            slots:
            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                PagePhoto pagePhoto = new PagePhoto();
                // An empty frame adds null, so each entry keeps the index of its frame. A frame
                // marked taken that has no matching selection skips to the next slot through
                // continue slots, and nothing is added for it.
                if (selectStatus.get(i).get(j)) {
                    int k = 0;
                    while (true) {
                        if (k >= SelectedPhotos.selected.size()) {
                            continue slots;
                        }
                        SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(k);
                        if (selPhoto.page == i && selPhoto.slot == j) {
                            int sourceType = selPhoto.sourceType;
                            // A device photo takes its orientation from its file and has its size
                            // loaded if it is still 0.
                            if (sourceType == 0) {
                                PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(selPhoto.photoId);
                                pagePhoto.id = photoEntry.id;
                                pagePhoto.path = photoEntry.path;
                                pagePhoto.orientation = FileDownloader.getRotation(pagePhoto.path);
                                if (photoEntry.width == 0 || photoEntry.height == 0) {
                                    photoEntry.loadSize();
                                    photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
                                }
                                pagePhoto.width = photoEntry.width;
                                pagePhoto.height = photoEntry.height;
                            } else {
                                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(selPhoto.photoId.intValue());
                                pagePhoto.id = photo.id;
                                // An SNS photo points at its full file under its source folder,
                                // with the stored size.
                                pagePhoto.path = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
                                pagePhoto.orientation = FileDownloader.getRotation(photo.url);
                                pagePhoto.width = photo.width;
                                pagePhoto.height = photo.height;
                            }
                            break;
                        }
                        k++;
                    }
                } else {
                    pagePhoto = null;
                }
                pagePhotos.add(pagePhoto);
            }
            product.photoPages.add(pagePhotos);
        }
        Intent intent;
        // Type 22 products open the design-id editor, and all other products open the general
        // editor.
        if (product.productType == 22) {
            intent = new Intent(this, DesignIdMakeProductActivity.class);
        } else {
            intent = new Intent(this, OutputMakeProductActivity.class);
        }
        intent.putExtra("Output", product);
        intent.putExtra("Layout", layoutInfo);
        intent.putExtra("Url_List", urlList);
        intent.putExtra("File_Path", pathList);
        startActivity(intent);
        // Finishing here means that Back in the editor does not return to this screen.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back asks before leaving. On confirm it reopens design selection, where type 22 passes
        // its Size extra on (empty when absent) and other products pass their product type, and
        // then clears the selections.
        Dialog dialog;

        dialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                if (((ConfirmDialog3) d).confirmed) {
                    Intent intent;

                    if (product.productType == 22) {
                        intent = new Intent(OutputSelectDuplicationImageActivity.this, DesignIDSelectActivity.class);
                        String serial = getIntent().getStringExtra("Size");
                        if (serial == null)
                            serial = "";

                        intent.putExtra("Size", serial);
                    } else {
                        intent = new Intent(OutputSelectDuplicationImageActivity.this, OutputDesignSelectActivity.class);
                        intent.putExtra("Product", product.productType);
                    }
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    SelectedPhotos.selected.clear();
                }
            }

        });
    }

    public void selectImagesFrom(int startingIndex) {
        // Runs select-all from startingIndex. In step mode each qualifying photo is placed, and
        // the method calls itself for the next position, pausing at a LOW dialog whose dismissal
        // resumes the run. When isAutoLoading is set, a single loop places every qualifying photo
        // without dialogs.
        if (startingIndex == 0 && findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        final ImageWarningDialog dialog2 = new ImageWarningDialog(this);

        // allowException covers postcard, poster and type 22 here.
        if (ImageUtils.getProductName(product.productType).equals("postcard")
                || ImageUtils.getProductName(product.productType).equals("poster")
                || product.productType == 22) {
            dialog2.allowException = true;
        } else {
            dialog2.allowException = false;
        }

        loadPosition = startingIndex;
        // Nothing is placed once the position passes photoCount or the list is full, and the run
        // falls to the final refresh.
        if (startingIndex < photoCount && SelectedPhotos.selected.size() < maxImageCount) {
            if (isAutoLoading) {
                // In auto mode undersized photos follow the last dialog answer: taken when
                // skipSizeCheck is true, skipped when false.
                boolean autoskipSizeCheck = skipSizeCheck;
                int totalCount;
                if (snsType != 0) {
                    totalCount = SelectedPhotos.sources.elementAt(snsType).photoCount;
                } else {
                    if (selectedAlbumIndex < 0) {
                        totalCount = PhotoStore.photos.size();
                    } else {
                        totalCount = PhotoStore.countPhotosInAlbum(selectedAlbumIndex);
                    }
                }

                // The loop runs to the full source or album count and stops early once the list is
                // full.
                for (int i = loadPosition; i < totalCount && SelectedPhotos.selected.size() < maxImageCount; i++) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();

                    int width, height;
                    String preset;
                    long fileSize;
                    ImageSources.Photo photo;
                    PhotoStore.PhotoEntry entry;

                    if (snsType == 0) {
                        entry = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
                        width = entry.width;
                        height = entry.height;
                        selectedPhoto.sourceType = 0;
                        selectedPhoto.photoId = entry.id;
                        preset = entry.extension;
                        fileSize = entry.fileSize;
                        photo = null;
                    } else {
                        photo = SelectedPhotos.sources.elementAt(snsType).photos.get(i);
                        width = photo.width;
                        height = photo.height;
                        selectedPhoto.sourceType = snsType;
                        selectedPhoto.photoId = photo.id;
                        preset = photo.extension;
                        fileSize = 1024 * 30 * 1024;
                        entry = null;
                    }

                    int currentPage = 0;
                    int currentIndex = 0;
                    boolean found = false;

                    for (int j = 0; j < selectStatus.size(); j++) {
                        for (int k = 0; k < selectStatus.get(j).size(); k++) {
                            if (!selectStatus.get(j).get(k)) {
                                currentPage = j;
                                currentIndex = k;
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            break;
                    }

                    int autoinitialWidth = minSizes.get(currentPage).get(currentIndex).first;
                    int autoinitialHeight = minSizes.get(currentPage).get(currentIndex).second;

                    // A photo is placed when it is not already selected, has an accepted
                    // extension, has no side over 13000 pixels, is at most 30 MiB, and either
                    // meets the frame minimum or the check is skipped. Example: with the check
                    // skipped, 800 × 600 against 1200 × 900 is placed and flagged as low
                    // resolution.
                    if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)
                            && (preset.toLowerCase().equals("jpg")
                            || preset.toLowerCase().equals("jpeg")
                            || preset.toLowerCase().equals("png")
                            || preset.toLowerCase().equals("heic")
                            || preset.toLowerCase().equals("heif"))
                            && width <= 13000 && height <= 13000
                            && (fileSize <= 1024 * 30 * 1024
                            && (autoskipSizeCheck || width >= autoinitialWidth && height >= autoinitialHeight))) {
                        if (this.snsType == 0) {
                            entry.selected = true;
                            entry.selectCount++;
                        } else {
                            photo.selectCount++;
                        }

                        selectedPhoto.page = currentPage;
                        selectedPhoto.slot = currentIndex;
                        selectedPhoto.lowResolution = width < autoinitialWidth || height < autoinitialHeight;

                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(currentPage).set(currentIndex, true);
                        this.currentPage = currentPage;
                        showPage(currentPage);
                    }
                    // Every visited photo updates its group's header, placed or not.
                    updateGroupCheckState(items.get(findHeaderPosition(i)).count);
                }

                setupRecyclerView();
                if (previewShown) {
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }

                if (findViewById(R.id.layoutLoading) != null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                loadingHandler.removeMessages(0);
                // Auto mode ends after one pass, so the next select-all starts in step mode.
                isAutoLoading = false;
                return;
            }

            final SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();

            int width, height;
            String preset;
            long fileSize;
            final ImageSources.Photo photo;
            String filePath;
            final PhotoStore.PhotoEntry entry;

            // Step mode handles only the photo at loadPosition. A device entry without a known
            // size has it loaded first.
            if (snsType == 0) {
                entry = PhotoStore.photos.elementAt(photoIndexes.get(loadPosition).intValue());
                selectedPhoto.photoId = entry.id;
                selectedPhoto.sourceType = 0;

                if (entry.width == 0 || entry.height == 0) {
                    entry.loadSize();
                    entry.orientation = ImageUtils.readOrientation(entry.path);
                }

                width = entry.width;
                height = entry.height;
                preset = entry.extension;
                filePath = entry.path;
                fileSize = entry.fileSize;
                photo = null;
            } else {
                photo = SelectedPhotos.sources.elementAt(snsType).photos.get(loadPosition);
                selectedPhoto.photoId = photo.id;
                selectedPhoto.sourceType = snsType;
                width = photo.width;
                height = photo.height;
                preset = photo.extension;
                filePath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photo.fileName;
                entry = null;
                // SNS photos again use exactly the 30 MiB limit, which passes the at-most test.
                fileSize = 1024 * 30 * 1024;
            }

            dialog2.fromSns = selectedPhoto.sourceType != 0;

            int currentPage = 0;
            int currentIndex = 0;
            boolean found = false;

            // The frame searched for is the first free one, the same scan as a single tap.
            for (int j = 0; j < selectStatus.size(); j++) {
                for (int k = 0; k < selectStatus.get(j).size(); k++) {
                    if (!selectStatus.get(j).get(k)) {
                        currentPage = j;
                        currentIndex = k;
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }

            final int newPage = currentPage;
            final int newIndex = currentIndex;
            int autoinitialWidth = minSizes.get(newPage).get(newIndex).first;
            int autoinitialHeight = minSizes.get(newPage).get(newIndex).second;

            // Already-selected photos are skipped and the run moves on.
            if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
                if ((preset.toLowerCase().equals("jpg")
                        || preset.toLowerCase().equals("jpeg")
                        || preset.toLowerCase().equals("png")
                        || preset.toLowerCase().equals("heic")
                        || preset.toLowerCase().equals("heif"))
                        && width <= 13000 && height <= 13000 && fileSize <= 1024 * 30 * 1024) {
                    // A photo that meets the minimum is placed without a dialog, and the run goes
                    // on with the next position unless it has reached photoCount or the list is
                    // full.
                    if (width >= autoinitialWidth && height >= autoinitialHeight) {
                        if (selectedPhoto.sourceType == 0) {
                            entry.selected = true;
                            entry.selectCount++;
                        } else {
                            photo.selectCount++;
                        }

                        selectedPhoto.page = newPage;
                        selectedPhoto.slot = newIndex;
                        selectedPhoto.lowResolution = false;
                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(newPage).set(newIndex, true);
                        this.currentPage = newPage;
                        showPage(newPage);

                        updateGroupCheckState(items.get(findHeaderPosition(loadPosition)).count);

                        if (++loadPosition >= photoCount || SelectedPhotos.selected.size() >= maxImageCount) {
                            setupRecyclerView();
                            if (previewShown) {
                                refreshPreview();
                            } else {
                                refreshSelectedBar();
                            }
                            if (findViewById(R.id.layoutLoading) != null)
                                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                            loadingHandler.removeMessages(0);
                            return;
                        }
                        selectImagesFrom(loadPosition);
                    } else {
                        // The device entry is marked selected before asking. A cancel clears the
                        // mark again while its count is still 0.
                        if (selectedPhoto.sourceType == 0) {
                            PhotoStore.photos.elementAt(photoIndexes.get(loadPosition).intValue()).selected = true;
                        } else {
                            ImageSources.Photo typePhoto = SelectedPhotos.sources.elementAt(snsType).photos.get(loadPosition);
                        }

                        // In step mode the photo is queued as LOW and the run waits for the dialog
                        // below. In auto mode it is skipped and the run continues.
                        if (!isAutoLoading) {
                            dialog2.minWidth = autoinitialWidth;
                            dialog2.minHeight = autoinitialHeight;
                            dialog2.imageWidth = width;
                            dialog2.imageHeight = height;
                            dialog2.paths.add(filePath);
                            dialog2.reasons.add("LOW");
                        } else {
                            updateGroupCheckState(items.get(findHeaderPosition(loadPosition)).count);
                            if (++loadPosition >= photoCount || SelectedPhotos.selected.size() >= maxImageCount) {
                                if (findViewById(R.id.layoutLoading) != null)
                                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                                loadingHandler.removeMessages(0);
                            } else {
                                selectImagesFrom(loadPosition);
                            }
                        }
                    }
                } else {
                    // A photo failing the extension, side or file-size test is skipped without a
                    // dialog.
                    updateGroupCheckState(items.get(findHeaderPosition(loadPosition)).count);
                    if (++loadPosition >= photoCount || SelectedPhotos.selected.size() >= maxImageCount) {
                        refreshSelectedBar();
                        setupRecyclerView();
                        refreshPreview();
                        if (findViewById(R.id.layoutLoading) != null)
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    selectImagesFrom(loadPosition);
                }
            } else {
                updateGroupCheckState(items.get(findHeaderPosition(loadPosition)).count);
                if (++loadPosition >= photoCount || SelectedPhotos.selected.size() >= maxImageCount) {
                    setupRecyclerView();
                    if (previewShown) {
                        refreshPreview();
                    } else {
                        refreshSelectedBar();
                    }
                    if (findViewById(R.id.layoutLoading) != null)
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                    loadingHandler.removeMessages(0);
                    return;
                }
                selectImagesFrom(loadPosition);
            }

            // The dialog appears only when step mode queued a LOW photo. Its dismissal decides the
            // photo and resumes the run.
            if (dialog2.paths.size() > 0) {
                dialog2.show();
                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface d) {
                        ImageWarningDialog dDialog = (ImageWarningDialog) d;
                        // Confirming places the photo in the frame picked before the dialog,
                        // flagged as low resolution, and sets skipSizeCheck. Cancelling leaves the
                        // frame free and clears skipSizeCheck.
                        if (dDialog.confirmed) {
                            if (selectedPhoto.sourceType == 0) {
                                entry.selected = true;
                                entry.selectCount++;
                            } else {
                                photo.selectCount++;
                            }
                            selectedPhoto.page = newPage;
                            selectedPhoto.slot = newIndex;
                            selectedPhoto.lowResolution = true;
                            SelectedPhotos.selected.add(selectedPhoto);
                            selectStatus.get(newPage).set(newIndex, true);
                            OutputSelectDuplicationImageActivity.this.currentPage = newPage;
                            skipSizeCheck = true;
                        } else {
                            selectStatus.get(newPage).set(newIndex, false);
                            if (selectedPhoto.sourceType == 0 && entry.selectCount == 0) {
                                entry.selected = false;
                            }
                            skipSizeCheck = false;
                        }

                        updateGroupCheckState(items.get(findHeaderPosition(loadPosition)).count);

                        int nextPosition = ++loadPosition;
                        // Apply-to-all switches the rest of the run to auto mode. Example:
                        // confirming with it takes every remaining undersized photo, and
                        // cancelling with it skips them all without asking.
                        if (dDialog.applyToAll)
                            isAutoLoading = true;
                        else
                            isAutoLoading = false;

                        // The run stops at photoCount or a full list and refreshes. Otherwise it
                        // goes on with the next position.
                        if (nextPosition < photoCount && SelectedPhotos.selected.size() < maxImageCount) {
                            selectImagesFrom(loadPosition);
                            return;
                        }
                        setupRecyclerView();
                        if (previewShown) {
                            refreshPreview();
                        } else {
                            refreshSelectedBar();
                        }
                        if (findViewById(R.id.layoutLoading) != null)
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                        loadingHandler.removeMessages(0);
                    }

                });
            }
            return;
        }
        // Reached when startingIndex is past photoCount or the list is already full, so only the
        // refresh and overlay cleanup run.
        setupRecyclerView();
        if (previewShown) {
            refreshPreview();
        } else {
            refreshSelectedBar();
        }
        if (findViewById(R.id.layoutLoading) != null)
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

        loadingHandler.removeMessages(0);
    }

    /**
     * Loads Instagram images page by page until the cap, the account's media count or the last
     * page is reached. Only each image's header is read, for its size. onPostExecute then
     * rebuilds source 4 from all results collected so far.
     */
    public class InstagramPhotoLoadTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Cleared by any exception in doInBackground. onPostExecute then shows a login problem
         * message and finishes the activity.
         */
        public boolean success = true;
        public ProgressDialog dialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                InstagramApiClient client = new InstagramApiClient(instagramSession);
                // The first request reads the account's media count, which bounds the paging loop.
                // An empty reply or a missing field gives 0.
                params.add(new ApiParam("fields", "account_type,id,media_count,username"));
                String response = client.request("GET", "/me", params);
                int mediaCount;
                if (!response.equals("")) {
                    JSONObject object = (JSONObject) new JSONTokener(response).nextValue();
                    if (object.has("id")) {
                        object.getString("id");
                    }
                    if (object.has("media_count")) {
                        mediaCount = object.getInt("media_count");
                    } else {
                        mediaCount = 0;
                    }
                } else {
                    mediaCount = 0;
                }
                params.clear();
                // Media pages are requested 100 at a time with the fields read below. Line breaks
                // are stripped before parsing.
                params.add(new ApiParam("limit", String.valueOf(100)));
                params.add(new ApiParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                String page = new InstagramApiClient(instagramSession).request("GET", "/me/media", params)
                        .replace("\n", "").replace("\r", "");
                Boolean hasNext = Boolean.FALSE;
                do {
                    // The next page's body is fetched before the current page's items are read.
                    // The current items are still held in object, and page now holds the next body
                    // for the following pass.
                    if (!page.equals("")) {
                        page = page.replace("\n", "").replace("\r", "");
                        JSONArray array = null;
                        JSONObject object = null;
                        // A body that does not parse leaves object null. That gives no paging and
                        // no items, so the loop ends.
                        try {
                            object = (JSONObject) new JSONTokener(page).nextValue();
                        } catch (Exception e) {
                        }
                        JSONObject paging;
                        if (object != null) {
                            paging = object.optJSONObject("paging");
                        } else {
                            paging = null;
                        }
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String next = paging.getString("next");
                            page = FileDownloader.fetchString(OutputSelectDuplicationImageActivity.this, next);
                        } else {
                            hasNext = Boolean.FALSE;
                        }
                        int length;
                        if (object != null) {
                            // A parsed page without a data array throws, which marks the load as
                            // failed.
                            array = object.getJSONArray("data");
                            length = array.length();
                        } else {
                            length = 0;
                        }
                        if (instagramUrls.size() < instagramMaxCount && array != null) {
                            for (int i = 0; i < length && instagramUrls.size() < instagramMaxCount; i++) {
                                String id = array.getJSONObject(i).getString("id");
                                // The id and url lists carry over between loads. An already-known
                                // id is skipped and the rest of the page is read; an already-known
                                // url ends this page.
                                if (instagramIds.contains(id)) {
                                    continue;
                                }
                                JSONObject media = array.getJSONObject(i);
                                // Images add their media url once each, with the header-read size
                                // and the date reformatted to yyyy.MM.dd. Carousel children that
                                // are images share the carousel's date and get the id of the
                                // carousel followed by _ and their index. Other media types add
                                // nothing.
                                if (media.getString("media_type").equals("IMAGE")) {
                                    String mediaUrl = media.getString("media_url");
                                    if (instagramUrls.contains(mediaUrl)) {
                                        break;
                                    }
                                    instagramUrls.add(mediaUrl);
                                    // Only each image's header is read, to record its width and
                                    // height.
                                    int[] size = ImageUtils.readImageSize(mediaUrl);
                                    instagramWidths.add(Integer.valueOf(size[0]));
                                    instagramHeights.add(Integer.valueOf(size[1]));
                                    instagramOriginalUrls.add(mediaUrl);
                                    String timestamp = media.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    instagramDates.add(dateString);
                                    instagramIds.add(media.getString("id"));
                                } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timestamp = media.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String albumId = media.getString("id");
                                    if (media.has("children")) {
                                        JSONArray children = media.getJSONObject("children").getJSONArray("data");
                                        for (int j = 0; j < children.length()
                                                && instagramUrls.size() < instagramMaxCount; j++) {
                                            JSONObject child = children.getJSONObject(j);
                                            child.getString("id");
                                            if (child.getString("media_type").equals("IMAGE")) {
                                                String childUrl = child.getString("media_url");
                                                if (instagramUrls.contains(childUrl)) {
                                                    break;
                                                }
                                                instagramUrls.add(childUrl);
                                                int[] size = ImageUtils.readImageSize(childUrl);
                                                instagramWidths.add(Integer.valueOf(size[0]));
                                                instagramHeights.add(Integer.valueOf(size[1]));
                                                instagramOriginalUrls.add(childUrl);
                                                instagramDates.add(dateString);
                                                instagramIds.add(albumId + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasNext = Boolean.FALSE;
                    }
                } while (instagramUrls.size() < instagramMaxCount
                        && (instagramUrls.size() < mediaCount && hasNext));
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                Dialog progress = dialog;
                if (progress != null) {
                    progress.dismiss();
                }
                if (!success) {
                    Toast.makeText(OutputSelectDuplicationImageActivity.this,
                            "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Photo i takes id i, so the id equals its position, which is how photoId is
                    // turned back into an index elsewhere.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ImageSources.Photo photo = new ImageSources.Photo();
                        photo.id = i;
                        photo.mediaId = instagramIds.get(i);
                        photo.url = instagramUrls.get(i);
                        photo.thumbnailUrl = instagramOriginalUrls.get(i);
                        photo.thumbnailUrl = instagramOriginalUrls.get(i);
                        // The file name is the url without its query, minus its first seven
                        // characters, with slashes turned into underscores. The extension is the
                        // text after the last dot before the query.
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] parts = photo.url.split("\\?");
                        photo.extension = parts[0].substring(parts[0].lastIndexOf(".") + 1);
                        photo.width = instagramWidths.get(i).intValue();
                        photo.height = instagramHeights.get(i).intValue();
                        photo.date = instagramDates.get(i);
                        SelectedPhotos.sources.elementAt(snsInstagram).photos.add(photo);
                    }
                    photoIndexes.clear();
                    // photoIndexes is set to 0 to n-1 for the current source and the grid is
                    // rebuilt. The loading flag is cleared only on this path.
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(snsType).photos.size(); i++) {
                        photoIndexes.add(Integer.valueOf(i));
                    }
                    rebuildPhotoList(0);
                    instagramLoading = Boolean.FALSE;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
            // The flag is set before the background work starts, so the scroll listener does not
            // start a second load.
            instagramLoading = Boolean.TRUE;
            try {
                dialog = new ProgressDialog(OutputSelectDuplicationImageActivity.this);
                dialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }

    public class GalleryImageAdapter extends BaseAdapter {
        /**
         * Draws each page at a quarter of its size, with the selected photos cropped into their
         * frames and empty frames in gray. A new bitmap and a new ImageView are built on every
         * getView call.
         */
        public int padding = 0;
        public Context context;
        public ActionItem product;

        public GalleryImageAdapter(Context context, ActionItem product) {
            this.context = context;
            this.product = product;
            // 35 dp of side padding keeps the neighbouring pages apart in the gallery.
            padding = FileDownloader.dpToPx(context, 35.0F);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImageView imageView = new ImageView(context);
            BookPageModel currentPage = OutputSelectDuplicationImageActivity.pageList.get(position);
            ArrayList photoList = ListFactory.newList();
            ArrayList currentList = ListFactory.newList();
            Bitmap overallBitmap = null;

            // 이 페이지의 프레임마다 선택된 사진을 찾는다
            for (int i = 0; i < currentPage.frames.size(); i++) {
                boolean found = false;
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(j);
                    if (selPhoto.page == position && selPhoto.slot == i) {
                        found = true;
                        currentList.add(selPhoto);
                        break;
                    }
                }

                if (!found)
                    currentList.add(null);
            }

            for (int i = 0; i < currentList.size(); i++) {
                if (currentList.get(i) == null) {
                    photoList.add(null);
                } else {
                    SelectedPhotos.SelectedPhoto selPhoto = (SelectedPhotos.SelectedPhoto) currentList.get(i);
                    ImageItem info = new ImageItem();
                    info.lowResolution = selPhoto.lowResolution;
                    int sourceType = selPhoto.sourceType;
                    if (sourceType == 0) {
                        PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(selPhoto.photoId);
                        String path = photoEntry.path;
                        if (path != null)
                            info.path = path;
                        info.id = photoEntry.id;
                        info.fromSns = false;
                        info.prepare();
                    } else {
                        // An SNS selection whose photoId is past the end of its source's current
                        // photos is drawn as an empty frame.
                        if (SelectedPhotos.sources.elementAt(sourceType).photos.size() <= selPhoto.photoId.intValue()) {
                            photoList.add(null);
                            continue;
                        }
                        ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
                        String filePath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
                        if (filePath != null)
                            info.path = filePath;
                        info.id = photo.id;
                        info.fromSns = true;
                    }
                    photoList.add(info);
                }
            }

            String decoSize = product.design.decorations.get(position).size;
            int tempPos = (position - 1) % 8;
            for (int i = 0; i < OutputSelectDuplicationImageActivity.this.product.design.decorations.size(); i++) {
                decoSize = OutputSelectDuplicationImageActivity.this.product.design.decorations.get(i).size;
            }

            boolean d = false;
            for (int i = 0; i < layoutInfo.groups.size(); i++) {
                for (int j = 0; j < layoutInfo.groups.get(i).items.size(); j++) {
                    if (layoutInfo.groups.get(i).items.get(j).name.equals(decoSize)) {
                        String colorStr = layoutInfo.groups.get(i).items.get(j).color;
                        d = true;
                        break;
                    }
                }
                if (d)
                    break;
            }

            // Type 22 draws only when the page has a non-zero size. Otherwise no bitmap is made
            // and the view stays empty.
            if (OutputSelectDuplicationImageActivity.this.product.productType == 22) {
                Context ctx = context;
                int productType = product.productType;
                float pageWidth = currentPage.getPageWidth();
                float pageHeight = currentPage.getPageHeight();
                if (pageWidth != 0.0F && pageHeight != 0.0F) {
                    // The bitmap is a quarter of the page size. Example: a 2000 × 1400 page gives
                    // 500 × 350.
                    overallBitmap = Bitmap.createBitmap((int) (pageWidth * 0.25F), (int) (pageHeight * 0.25F), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(overallBitmap);
                    Paint backgroundPaint = new AntiAliasPaint();
                    backgroundPaint.setColor(Color.parseColor("#dddddd"));
                    // The canvas is filled gray and then covered in white from (1, 1) to (499,
                    // 349) for that example, which leaves a one-pixel gray edge.
                    canvas.drawRect(0.0F, 0.0F, pageWidth, pageHeight, backgroundPaint);
                    backgroundPaint.setColor(Color.parseColor("#ffffff"));
                    float border = 4;
                    float inset = (int) (border * 0.25F);
                    canvas.drawRect(inset, inset, (int) ((pageWidth - border) * 0.25F), (int) ((pageHeight - border) * 0.25F), backgroundPaint);
                    for (int i = 0; i < photoList.size(); i++) {
                        ImageItem info = (ImageItem) photoList.get(i);
                        BookPageModel.ImageFrame frame = currentPage.frames.get(i);
                        float frameX = frame.left;
                        int left = (int) frameX;
                        float frameY = frame.top;
                        int top = (int) frameY;
                        int right = (int) (frameX + frame.width);
                        int bottom = (int) (frameY + frame.height);
                        // A frame starting left of or above the page is clamped to 0 before
                        // scaling.
                        if (left < 0) {
                            left = 0;
                        }
                        if (top < 0) {
                            top = 0;
                        }
                        // Empty type 22 frames are gray with a white one-pixel outline, shifted up
                        // and left by one pixel.
                        if (info == null) {
                            backgroundPaint.setColor(Color.parseColor("#dddddd"));
                            float scaledLeft = left * 0.25F;
                            float scaledTop = top * 0.25F;
                            float scaledRight = right * 0.25F;
                            float scaledBottom = bottom * 0.25F;
                            canvas.drawRect((int) scaledLeft, (int) scaledTop, (int) scaledRight, (int) scaledBottom, backgroundPaint);
                            Paint strokePaint = new Paint();
                            Rect rect = new Rect((int) (scaledLeft - 1.0F), (int) (scaledTop - 1.0F), (int) (scaledRight - 1.0F),
                                    (int) (scaledBottom - 1.0F));
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setAntiAlias(true);
                            strokePaint.setStrokeWidth(1.0F);
                            strokePaint.setColor(Color.WHITE);
                            canvas.drawRect(rect, strokePaint);
                        } else {
                            // SNS photos are drawn from their downloaded thumbnail, the path plus
                            // "_.jpg" that ImageDownloadTask writes.
                            if (info.fromSns) {
                                info.path = PathJoiner.join(new StringBuilder(), info.path, "_.jpg");
                            }
                            // A file not yet on disk leaves the frame white until a later refresh.
                            if (new File(info.path).exists()) {
                                info.prepare();
                                info.fitToFrame(frame.width, frame.height);
                                Bitmap source = FileDownloader.decodeSampledBitmap(info.path, 256, (int) info.rotation);
                                if (source != null) {
                                    // After fitToFrame, left, top, right and bottom are read in
                                    // the units of info.width and scaled to the decoded bitmap.
                                    // Example: a 4000-wide image decoded 250 wide gives a scale of
                                    // 0.0625, so a crop starting at 800 starts at 50.
                                    float scale = (float) source.getWidth() / info.width;
                                    float cropLeft = info.left;
                                    int srcX = (int) (cropLeft * scale);
                                    float cropTop = info.top;
                                    int srcY = (int) (cropTop * scale);
                                    int srcWidth = (int) ((info.right - cropLeft) * scale);
                                    int srcHeight = (int) ((info.bottom - cropTop) * scale);
                                    // The crop rectangle is kept inside the decoded bitmap.
                                    if (srcX < 0) {
                                        srcX = 0;
                                    }
                                    if (srcY < 0) {
                                        srcY = 0;
                                    }
                                    if (srcX + srcWidth > source.getWidth()) {
                                        srcWidth = source.getWidth() - srcX;
                                    }
                                    if (srcY + srcHeight > source.getHeight()) {
                                        srcHeight = source.getHeight() - srcY;
                                    }
                                    // A crop with a zero side is skipped, because
                                    // Bitmap.createBitmap rejects zero sizes.
                                    if (srcWidth != 0 && srcHeight != 0) {
                                        Bitmap cropped = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                                        new Canvas(cropped)
                                                .drawBitmap(source, new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight),
                                                new Rect(0, 0, srcWidth, srcHeight), backgroundPaint);
                                        // Each bitmap is recycled once it has been drawn, to keep
                                        // memory low while many pages are rendered.
                                        source.recycle();
                                        if (cropped != null) {
                                            Drawable drawable = new BitmapDrawable(cropped);
                                            drawable.setBounds((int) (left * 0.25F), (int) (top * 0.25F),
                                                    (int) (right * 0.25F), (int) (bottom * 0.25F));
                                            drawable.draw(canvas);
                                            cropped.recycle();
                                        }
                                        // 저해상도 사진이면 경고 아이콘을 가운데 그린다
                                        if (info.lowResolution) {
                                            // The warning icon is 150 page units square, centered
                                            // on the frame, then scaled. Example: a frame from 100
                                            // to 700 has center 400, so x runs from 325 to 475, or
                                            // 81 to 118 on the canvas.
                                            try {
                                                AssetManager assets = ctx.getAssets();
                                                BufferedInputStream stream = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
                                                Drawable alert = new BitmapDrawable(stream);
                                                stream.close();
                                                InputStream alertStream = assets.open("utils/low_dimension_alert.png");
                                                Bitmap alertBitmap = BitmapFactory.decodeStream(alertStream);
                                                alertStream.close();
                                                if (alertBitmap != null) {
                                                    int alertX = left + (right - left) / 2 - 75;
                                                    int alertY = top + (bottom - top) / 2 - 75;
                                                    alert.setBounds((int) (alertX * 0.25F), (int) (alertY * 0.25F),
                                                            (int) ((alertX + 150) * 0.25F), (int) ((alertY + 150) * 0.25F));
                                                    alert.draw(canvas);
                                                    alertBitmap.recycle();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Other products draw the same way as type 22, except that there is no zero-size
                // guard and empty frames are plain gray.
                Context ctx = context;
                int productType = product.productType;
                float pageWidth = currentPage.getPageWidth();
                float pageHeight = currentPage.getPageHeight();
                overallBitmap = Bitmap.createBitmap((int) (pageWidth * 0.25F), (int) (pageHeight * 0.25F), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(overallBitmap);
                Paint backgroundPaint = new AntiAliasPaint();
                backgroundPaint.setColor(Color.parseColor("#dddddd"));
                canvas.drawRect(0.0F, 0.0F, pageWidth, pageHeight, backgroundPaint);
                backgroundPaint.setColor(Color.parseColor("#ffffff"));
                float border = 4;
                float inset = (int) (border * 0.25F);
                canvas.drawRect(inset, inset, (int) ((pageWidth - border) * 0.25F), (int) ((pageHeight - border) * 0.25F), backgroundPaint);
                for (int i = 0; i < photoList.size(); i++) {
                    ImageItem info = (ImageItem) photoList.get(i);
                    BookPageModel.ImageFrame frame = currentPage.frames.get(i);
                    float frameX = frame.left;
                    int left = (int) frameX;
                    float frameY = frame.top;
                    int top = (int) frameY;
                    int right = (int) (frameX + frame.width);
                    int bottom = (int) (frameY + frame.height);
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (info == null) {
                        backgroundPaint.setColor(Color.parseColor("#dddddd"));
                        canvas.drawRect((int) (left * 0.25F), (int) (top * 0.25F), (int) (right * 0.25F), (int) (bottom * 0.25F),
                                backgroundPaint);
                    } else {
                        if (info.fromSns) {
                            info.path = PathJoiner.join(new StringBuilder(), info.path, "_.jpg");
                        }
                        if (new File(info.path).exists()) {
                            info.prepare();
                            info.fitToFrame(frame.width, frame.height);
                            Bitmap source = FileDownloader.decodeSampledBitmap(info.path, 256, (int) info.rotation);
                            if (source != null) {
                                float scale = (float) source.getWidth() / info.width;
                                float cropLeft = info.left;
                                int srcX = (int) (cropLeft * scale);
                                float cropTop = info.top;
                                int srcY = (int) (cropTop * scale);
                                int srcWidth = (int) ((info.right - cropLeft) * scale);
                                int srcHeight = (int) ((info.bottom - cropTop) * scale);
                                if (srcX < 0) {
                                    srcX = 0;
                                }
                                if (srcY < 0) {
                                    srcY = 0;
                                }
                                if (srcX + srcWidth > source.getWidth()) {
                                    srcWidth = source.getWidth() - srcX;
                                }
                                if (srcY + srcHeight > source.getHeight()) {
                                    srcHeight = source.getHeight() - srcY;
                                }
                                if (srcWidth != 0 && srcHeight != 0) {
                                    Bitmap cropped = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                                    new Canvas(cropped)
                                            .drawBitmap(source, new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight),
                                            new Rect(0, 0, srcWidth, srcHeight), backgroundPaint);
                                    source.recycle();
                                    if (cropped != null) {
                                        Drawable drawable = new BitmapDrawable(cropped);
                                        drawable.setBounds((int) (left * 0.25F), (int) (top * 0.25F), (int) (right * 0.25F),
                                                (int) (bottom * 0.25F));
                                        drawable.draw(canvas);
                                        cropped.recycle();
                                    }
                                    // 저해상도 사진이면 경고 아이콘을 가운데 그린다
                                    if (info.lowResolution) {
                                        try {
                                            AssetManager assets = ctx.getAssets();
                                            BufferedInputStream stream = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
                                            Drawable alert = new BitmapDrawable(stream);
                                            stream.close();
                                            InputStream alertStream = assets.open("utils/low_dimension_alert.png");
                                            Bitmap alertBitmap = BitmapFactory.decodeStream(alertStream);
                                            alertStream.close();
                                            if (alertBitmap != null) {
                                                int alertX = left + (right - left) / 2 - 75;
                                                int alertY = top + (bottom - top) / 2 - 75;
                                                alert.setBounds((int) (alertX * 0.25F), (int) (alertY * 0.25F),
                                                        (int) ((alertX + 150) * 0.25F), (int) ((alertY + 150) * 0.25F));
                                                alert.draw(canvas);
                                                alertBitmap.recycle();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An ImageView without a bitmap is returned empty.
            if (overallBitmap != null && !overallBitmap.isRecycled()) {
                imageView.setImageBitmap(overallBitmap);
            }

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 0, padding, 0);

            return imageView;
        }

        @Override
        public int getCount() {
            // One gallery item per page.
            return totalPages;
        }

        @Override
        public Object getItem(int arg0) {
            return OutputSelectDuplicationImageActivity.pageList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

    }

    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Downloads url to path unless the file already exists, showing the copy animation and
         * blocking photo taps meanwhile. Afterwards the preview is redrawn, the overlay hidden,
         * taps allowed again and DownloadFinishedRunnable posted.
         */
        public OutputSelectDuplicationImageActivity activity() {
            return OutputSelectDuplicationImageActivity.this;
        }

        public String url;
        public String path;

        public ImageDownloadTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        public Void doInBackground(Void... params) {
            // An existing file is not fetched again, but onPostExecute still redraws and unblocks.
            if (!new File(path).exists()) {
                FileDownloader.download(url, path);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshPreview();
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            copyAnimationHandler.removeMessages(0);
            // Whichever task finishes first re-enables taps and stops the animation.
            canInteract = true;
            runOnUiThread(new DownloadFinishedRunnable(this));
        }

        @Override
        public void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            copyAnimationHandler.sendEmptyMessage(0);
            canInteract = false;
        }
    }

    // 날짜 그룹의 사진을 차례로 자동 선택
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set up fresh in each onPreExecute. doInBackground fills it with a postcard or poster
         * photo that needs confirming, and onPostExecute shows it.
         */
        public ImageWarningDialog dialog;

        @Override
        public Void doInBackground(Void... params) {
            OutputSelectDuplicationImageActivity activity = OutputSelectDuplicationImageActivity.this;
            ImageWarningDialog warningDialog = dialog;
            // Visits the remaining children in order, placing those that qualify. It stops when
            // the list fills or when one needs the user's answer.
            if (SelectedPhotos.selected.size() != activity.maxImageCount) {
                while (activity.remainingToSelect > 0) {
                    ArrayList<Integer> children = activity.currentHeader.selectedIndices;
                    // The next child is at size minus remainingToSelect. Example: with 5 children,
                    // a remainingToSelect of 5 gives children[0] and 2 gives children[3].
                    int index = children.get(children.size() - activity.remainingToSelect).intValue();
                    int internalIndex = activity.adapter.getData().get(index).data;
                    SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
                    selPhoto.sourceType = activity.snsType;
                    PhotoStore.PhotoEntry photoEntry;
                    ImageSources.Photo photo;

                    if (activity.snsType == 0) {
                        photoEntry = PhotoStore.photos.elementAt(internalIndex);
                        selPhoto.photoId = photoEntry.id;
                        photo = null;
                    } else {
                        photo = SelectedPhotos.sources.elementAt(activity.snsType).photos.elementAt(internalIndex);
                        selPhoto.photoId = photo.id;
                        photoEntry = null;
                    }

                    // An already-selected photo is only counted down at the bottom.
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, selPhoto) < 0) {
                        int width = 0;
                        int height = 0;
                        // For device photos the size is loaded if still 0, and the sides are
                        // swapped for 90 or 270 rotations when the stored width is larger.
                        if (photoEntry != null) {
                            if (photoEntry.width == 0 || photoEntry.height == 0) {
                                photoEntry.loadSize();
                                photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
                            }
                            width = photoEntry.width;
                            height = photoEntry.height;

                            // 90/270도 회전된 사진은 가로 세로를 바꿔서 비교한다
                            int orientation = FileDownloader.getRotation(photoEntry.path);

                            if (90 == orientation || 270 == orientation) {
                                if (photoEntry.width > photoEntry.height) {
                                    width = photoEntry.height;
                                    height = photoEntry.width;
                                }
                            }
                        }

                        String presetType;
                        long presetFileSize;
                        String presetFilePath;
                        if (selPhoto.sourceType == 0) {
                            if (photoEntry.width == 0 || photoEntry.height == 0) {
                                photoEntry.loadSize();
                                photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
                            }

                            presetType = photoEntry.extension;
                            presetFilePath = photoEntry.path;
                            presetFileSize = photoEntry.fileSize;
                        } else {
                            // SNS photos use their stored size, start a thumbnail download, and
                            // get exactly the 30 MiB limit as their size.
                            width = photo.width;
                            height = photo.height;
                            presetType = photo.extension;
                            String localPath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
                            presetFilePath = photo.url;
                            new ImageDownloadTask(photo.thumbnailUrl, MathHelper.concat(localPath, "_.jpg")).execute();
                            presetFileSize = 1024 * 30 * 1024;
                        }

                        // A negative size changes the extension to "UNKNOWN", which fails the
                        // extension test below.
                        if (width < 0 || height < 0) {
                            presetType = "UNKNOWN";
                        }

                        boolean found = false;
                        int singleNewIndex = 0;
                        int singleNewPage = 0;

                        // The frame searched for is the first free one, the same scan the other
                        // paths use.
                        for (int i = 0; i < activity.selectStatus.size(); i++) {
                            for (int j = 0; j < activity.selectStatus.get(i).size(); j++) {
                                if (!activity.selectStatus.get(i).get(j)) {
                                    found = true;
                                    singleNewIndex = j;
                                    singleNewPage = i;
                                    break;
                                }
                            }
                            if (found)
                                break;
                        }

                        int singleMinWidth = activity.minSizes.get(singleNewPage).get(singleNewIndex).first;
                        int singleMinHeight = activity.minSizes.get(singleNewPage).get(singleNewIndex).second;

                        // In auto mode a valid photo that is too small is taken as low resolution
                        // for postcards and posters and skipped for other products. Anything
                        // failing the extension, side or size test is skipped. No dialog is raised
                        // in this mode.
                        if (activity.autoSelectMode) {
                            lowCheck:
                            {
                                if ((presetType.toLowerCase().equals("jpg")
                                        || presetType.toLowerCase().equals("jpeg")
                                        || presetType.toLowerCase().equals("png")
                                        || presetType.toLowerCase().equals("heic")
                                        || presetType.toLowerCase().equals("heif"))
                                        && width <= 13000 && height <= 13000
                                        && presetFileSize <= 1024 * 30 * 1024) {
                                    if (width < singleMinWidth || height < singleMinHeight) {
                                        if (!ImageUtils.getProductName(activity.product.productType).equals("postcard")
                                                && !ImageUtils.getProductName(activity.product.productType).equals("poster")) {
                                            break lowCheck;
                                        }
                                        selPhoto.lowResolution = true;
                                    }

                                    if (selPhoto.sourceType == 0) {
                                        photoEntry.selected = true;
                                        photoEntry.selectCount++;
                                    } else {
                                        photo.selectCount++;
                                    }

                                    selPhoto.page = singleNewPage;
                                    selPhoto.slot = singleNewIndex;
                                    // The selection and the frame mark are applied through
                                    // onMainThread, the same shared state the grid and the preview
                                    // read.
                                    onMainThread(() -> {
                                    SelectedPhotos.selected.add(selPhoto);
                                    activity.selectStatus.get(selPhoto.page).set(selPhoto.slot, true);
                                    });

                                    activity.remainingToSelect--;
                                    if (SelectedPhotos.selected.size() == activity.maxImageCount) {
                                        return null;
                                    }
                                    continue;
                                }
                            }
                            activity.remainingToSelect--;
                            continue;
                        }

                        // Outside auto mode a valid photo that meets the minimum is placed.
                        if ((presetType.toLowerCase().equals("jpg")
                                || presetType.toLowerCase().equals("jpeg")
                                || presetType.toLowerCase().equals("png")
                                || presetType.toLowerCase().equals("heic")
                                || presetType.toLowerCase().equals("heif"))
                                && width <= 13000 && height <= 13000
                                && presetFileSize <= 1024 * 30 * 1024) {
                            if (width >= singleMinWidth && height >= singleMinHeight) {
                                if (selPhoto.sourceType == 0) {
                                    photoEntry.selected = true;
                                    photoEntry.selectCount++;
                                } else {
                                    photo.selectCount++;
                                }

                                if (width < singleMinWidth || height < singleMinHeight) {
                                    selPhoto.lowResolution = true;
                                }

                                selPhoto.page = singleNewPage;
                                selPhoto.slot = singleNewIndex;

                                onMainThread(() -> {
                                SelectedPhotos.selected.add(selPhoto);
                                activity.selectStatus.get(selPhoto.page).set(selPhoto.slot, true);
                                });

                                activity.remainingToSelect--;

                                if (SelectedPhotos.selected.size() == activity.maxImageCount) {
                                    return null;
                                }

                                continue;
                            }
                            // An undersized valid photo of a postcard or poster fills the warning
                            // dialog and ends the task without counting down. The dialog's dismiss
                            // handler counts it down and starts the next task. pendingPhoto is the
                            // device entry, which is null for SNS photos, so for those
                            // onPostExecute does not show the dialog.
                            if (ImageUtils.getProductName(activity.product.productType).equals("postcard")
                                    || ImageUtils.getProductName(activity.product.productType).equals("poster")) {
                                warningDialog.pendingPhoto = photoEntry;
                                warningDialog.minWidth = singleMinWidth;
                                warningDialog.minHeight = singleMinHeight;
                                warningDialog.imageWidth = width;
                                warningDialog.imageHeight = height;
                                warningDialog.paths.add(presetFilePath);
                                warningDialog.reasons.add("LOW");
                                return null;
                            }
                            // For other products the undersized photo is skipped.
                            activity.remainingToSelect--;
                            continue;
                        }
                    }

                    // Photos that were already selected, or that failed the extension, side or
                    // size test, are counted down here.
                    activity.remainingToSelect--;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Hides the overlay and shows a pending warning. Once the group is done or the list is
            // full, auto mode is cleared and the header, grid and preview are refreshed.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);

            if (dialog.pendingPhoto != null)
                dialog.show();

            if (remainingToSelect == 0 || SelectedPhotos.selected.size() == maxImageCount) {
                autoSelectMode = false;

                // The first child's count names the group's header row.
                updateGroupCheckState(items.get(currentHeader.selectedIndices.get(0).intValue()).count);
                setupRecyclerView();

                if (previewShown) {
                    showPage(currentPage);
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }
            }
        }

        @Override
        public void onPreExecute() {
            // Each round gets a new dialog. Its dismiss handler places the pending photo when
            // confirmed, counts it down either way, and starts a new task to continue, because one
            // AsyncTask instance can be executed only once.
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            ImageWarningDialog warningDialog = new ImageWarningDialog(OutputSelectDuplicationImageActivity.this);
            dialog = warningDialog;
            warningDialog.fromSns = false;
            warningDialog.pendingPhoto = null;
            // initialWidth and initialHeight hold the minimum computed for the last frame in
            // onCreate; doInBackground sets the minimum of the frame the photo will fill.
            warningDialog.minWidth = initialWidth;
            warningDialog.minHeight = initialHeight;
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface d) {
                    ImageWarningDialog dDialog = (ImageWarningDialog) d;
                    // Confirming places the pending photo in the first free frame as low
                    // resolution. Apply-to-all turns on autoSelectMode for the rest of the group,
                    // so later small photos are taken without asking.
                    if (dDialog.confirmed) {
                        int currentPage = 0;
                        int currentIndex = 0;
                        boolean found = false;
                        for (int i = 0; i < selectStatus.size(); i++) {
                            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                                if (!selectStatus.get(i).get(j)) {
                                    currentPage = i;
                                    currentIndex = j;
                                    found = true;
                                    break;
                                }
                            }
                            if (found)
                                break;
                        }

                        PhotoStore.PhotoEntry photoEntry = dDialog.pendingPhoto;
                        photoEntry.selected = true;
                        photoEntry.selectCount++;
                        SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                        selectedPhoto.sourceType = snsType;
                        selectedPhoto.photoId = photoEntry.id;
                        selectedPhoto.lowResolution = true;
                        selectedPhoto.page = currentPage;
                        selectedPhoto.slot = currentIndex;
                        SelectedPhotos.selected.add(selectedPhoto);
                        selectStatus.get(currentPage).set(currentIndex, true);
                        if (dDialog.applyToAll)
                            autoSelectMode = true;
                        else
                            autoSelectMode = false;
                    }

                    // Cancelling skips the photo, and the next task goes on with the following
                    // child.
                    remainingToSelect--;

                    new AutoSelectTask().execute();
                }

            });
        }
    }
}
