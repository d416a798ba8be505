package fenralix.app.general;

import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import app.net.ApiParam;

import app.book.model.BookData;
import app.book.model.CouponBook;
import app.book.model.ImageSources.Photo;
import app.book.model.IxriTraLayout;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;
import app.book.model.TumblerLayout;


import app.config.CountText;

import decoration.DividerDecoration;
import dd.ItemActionListener;

import app.aluminum.util.ProgressTextFormatter;

import app.mivavex.page.ImageItem;

import app.net.InstagramApiClient;

import app.net.RequestParam;

import app.cydavan.ui.AntiAliasPaint;

import app.ixritra.ui.IndexHelper;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.search.SelPhotoAdapter;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ImportWarningDialog;
import app.upload.LoadingDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.mugcup.MugCupDesignSelectActivity;
import fenralix.app.mugcup.MugCupEditActivity;
import fenralix.app.photobtn.PhotoBtnDesignSelectActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoAlbum;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;
import fenralix.app.tumbler.TumblerDesignSelectActivity;
import fenralix.app.tumbler.TumblerEditActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.xbanner.XbannerDesignSelectActivity;
import fenralix.app.xbanner.XbannerEditActivity;
import text.TextBuilder;
import util.ListFactory;

/**
 * All picker state lives in public fields so the static helpers and inner AsyncTasks can reach it;
 * selectStatus, selectedPhotoAdapter, imageLoader, displayOptions, showMessageDialog, reloadPhotos
 * and onGalleryReady are used here without being declared in this class, so they come from
 * PelreDorBaseActivity.
 */
public class SinglePageSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Date header whose photos AutoFillTask is working through; set by toggleHeaderSelection
     * together with pendingCount before the task starts.
     */
    public SelectableItem<Integer> pendingHeader;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public RelativeLayout imageLayout;
    /**
     * Created lazily by the first updateGridAdapter call over the same items list, so rebuilding
     * items and calling notifyDataSetChanged is enough to refresh the grid.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
    /**
     * Upper bound for the index autoSelectFrom walks; select-all sets it from the SNS source's
     * photoCount or from the size of the shown album, and silent mode recomputes it the same way.
     */
    public int itemCount;
    /**
     * Album id whose photos are listed; a negative value (the all-photos row is tagged -1) means
     * every photo in PhotoStore.
     */
    public int selectedGalleryId;
    public ImageView previewImage;
    /**
     * Album looked up from selectedGalleryId when a row is clicked; only its name is used, for the
     * title.
     */
    public PhotoAlbum selectedGallery;
    /**
     * Only the one of these four product layouts that matches productName is read from the intent;
     * the others stay null.
     */
    public CouponBook xbannerData;
    public TumblerLayout tumblerData;
    public BookData mugCupData;
    public IxriTraLayout photoBtnData;
    public RelativeLayout previewLayout;
    public RelativeLayout upDownButton;

    // number of photos the product needs
    public int requiredCount;
    /**
     * These values double as indexes into SelectedPhotos.sources and StoragePaths.sharePlatformDirs.
     * sourceType 0 means the local PhotoStore.
     */
    public int TAB_KAKAO = 1;
    public int TAB_GOOGLE = 2;
    public int TAB_FACEBOOK = 3;
    public int TAB_INSTAGRAM = 4;

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * the zoom viewer's result from each login screen's.
     */
    public int REQUEST_ZOOM = 10;
    public int REQUEST_KAKAO = 21;
    public int REQUEST_GOOGLE = 22;
    public int REQUEST_FACEBOOK = 23;
    public int REQUEST_INSTAGRAM = 24;

    /**
     * Chooses how a row's data index is read: 0 indexes PhotoStore.photos, any other value indexes
     * SelectedPhotos.sources.elementAt(sourceType).photos, and selections are matched on this
     * value together with the photo id.
     */
    public int sourceType = 0;
    /**
     * Flat list shown by the adapter: header rows carry the date title and selectedIndices, photo
     * rows carry an index into the current source plus their header's position.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Position picked in the sort dialog; it indexes sortNames, while sortAndRebuildItems also
     * accepts 2 and 3, which sort by dateText instead of createdAt.
     */
    public int sortType = 0;
    public String[] sortNames = { "생성일 최신순", "생성일 오래된순" };
    /**
     * Indexes of the photos in the current view, into PhotoStore.photos for the local source or
     * into the SNS source list; sortAndRebuildItems sorts this list in place.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();

    /**
     * True shows the rendered product preview and false shows the bottom strip of chosen photos;
     * most refresh paths call updatePreviewImage or updateSelectedInfo depending on it.
     */
    public boolean previewExpanded = true;
    /**
     * Per page, per slot minimum width and height, built in onCreate in the same shape as
     * selectStatus so one page and slot index reads both.
     */
    public ArrayList<ArrayList<IntPair>> sizeLimits = new ArrayList<>();
    /**
     * Position in photoIndexes that autoSelectFrom is checking; the warning dialog's dismiss
     * listener reads and advances it to resume the run.
     */
    public int currentIndex = 0;
    /**
     * Cleared while CopyFileTask downloads a thumbnail, so taps on photos and close buttons are
     * ignored until the download ends.
     */
    public boolean clickEnabled = true;
    /**
     * Makes reloadGalleryList auto-click the all-photos row on the first build; later builds
     * re-click the row of the album already shown.
     */
    public boolean firstLoad = true;
    /**
     * True while the album and SNS chooser panel is open; tapping the title or phone button again
     * closes it and returns to the current source.
     */
    public boolean snsOpen = false;
    /**
     * Set by a header long press; the next long click on a photo row only clears it, so one
     * gesture does not also open the zoom viewer.
     */
    public boolean longPressed = false;
    /**
     * Photos of pendingHeader still to be handled; doInBackground counts it down, and its value
     * picks the next position as selectedIndices.size() - pendingCount.
     */
    public int pendingCount = 0;
    /**
     * Set when the user picks apply-to-all in a warning dialog; while true, later photos are
     * judged without further dialogs.
     */
    public boolean autoSelecting = false;
    /**
     * Makes the first local rebuild zero every listed photo's selectCount; sortAndRebuildItems
     * clears it after that pass.
     */
    public boolean needsSortReset = true;

    /**
     * Each flag makes a rebuild of that SNS tab zero its photos' selectCount, and the rebuild
     * clears it after that tab's first build.
     */
    public boolean resetKakaoCounts = true;
    public boolean resetGoogleCounts = true;
    public boolean resetFacebookCounts = true;
    public boolean resetInstagramCounts = true;
    /**
     * The first onResume comes right after onCreate, which already starts loading, so it is
     * skipped and only later resumes reload photos.
     */
    public boolean skipResume = true;

    /**
     * Read from the "product_name" extra in onCreate; it picks the layout object, the preview
     * renderer, the edit screen and the design screen used on back.
     */
    public String productName = "";
    /**
     * Most Instagram image URLs a load collects; the scroll listener raises it to the shown count
     * plus 100 before each further load.
     */
    public int instagramLimit = 96;
    /**
     * Guards against a second InstagramLoadTask: set in onPreExecute and cleared in the success
     * branch of onPostExecute.
     */
    public Boolean loadingInstagram = Boolean.FALSE;

    /**
     * Session string handed to InstagramApiClient; the scroll listener reads it from
     * SharedPreferences before starting a load.
     */
    public String instagramSession = "";
    /**
     * InstagramLoadTask appends to these lists and its onPostExecute reads instagramIds,
     * instagramOriginalUrls, imageWidths, imageHeights and instagramDates by the same index i
     * while walking instagramUrls.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramOriginalUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> imageHeights = new ArrayList<>();
    public ArrayList<Integer> imageWidths = new ArrayList<>();

    /**
     * Grid cells of visible photos get thumbLayoutParams; photos whose visible flag is false get
     * the zero-sized hiddenLayoutParams so they take no space in the grid.
     */
    public final RecyclerView.LayoutParams thumbLayoutParams;
    public final RecyclerView.LayoutParams hiddenLayoutParams;
    public final Handler imageHandler;
    public final Handler loadingHandler;
    /**
     * Drives the copying animation while CopyFileTask runs; it reposts itself every 100 ms until
     * removeMessages stops it.
     */
    public Handler applyHandler;

    /**
     * The three handlers are built here because they capture this activity; all use the default
     * Looper of the thread creating the activity, so their callbacks run on the main thread.
     */
    public SinglePageSelectImageActivity() {
        new Vector<>();

        thumbLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

        // Second loading stage: once PhotoStore is loaded it retries every 50 ms until imageLayout
        // has been measured, then reloads photos and the album list, hides the loading layer and
        // calls onGalleryReady.
        imageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A width of 0 means layout has not run yet, and building the album list before
                // that is postponed.
                if (SinglePageSelectImageActivity.this.imageLayout.getWidth() <= 0) {
                    SinglePageSelectImageActivity.this.imageHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    reloadPhotos();
                    reloadGalleryList();
                    // Drops any poll still queued in loadingHandler so the first stage cannot fire
                    // again.
                    loadingHandler.removeMessages(0);
                    loadingLayout.setVisibility(View.GONE);
                    onGalleryReady();
                }
                return true;
            }
        });

        // First loading stage: polls every 50 ms until the base activity's loadedPhotoCount
        // reaches totalPhotoCount, then hands over to imageHandler; onCreate posts the first
        // message.
        loadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // wait until the photo store has finished loading
                if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                    SinglePageSelectImageActivity.this.loadingHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    // Handing over instead of loading here keeps the order fixed: photos loaded
                    // first, view measured second.
                    SinglePageSelectImageActivity.this.imageHandler.sendEmptyMessage(0);
                }
                return true;
            }
        });

        // Frame animation for the imgApplying view, advancing one of twelve drawables per message.
        applyHandler = new Handler() {
            public int frameIndex = 0;

            @Override
            public void handleMessage(Message msg) {
                // When the view is not in the current layout the loop ends without reposting.
                if (findViewById(R.id.imgApplying) == null)
                    return;
                // The counter is raised before the image is set, so the first message shows
                // copying_02; when it reaches 12 it wraps to 0 and shows copying_01, giving a
                // 12-frame cycle of 1.2 s at 100 ms per frame.
                frameIndex++;
                if (frameIndex == 12)
                    frameIndex = 0;
                switch (frameIndex) {
                    case (0):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
                        break;
                    case (1):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
                        break;
                    case (2):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
                        break;
                    case (3):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
                        break;
                    case (4):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
                        break;
                    case (5):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
                        break;
                    case (6):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
                        break;
                    case (7):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
                        break;
                    case (8):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
                        break;
                    case (9):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
                        break;
                    case (10):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
                        break;
                    case (11):
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
                        break;
                }
                // 애니메이션 처리.
                applyHandler.sendEmptyMessageDelayed(0, 100L);
            }
        };
    }

    // 헤더 전체 선택/해제
    public static void toggleHeaderSelection(SinglePageSelectImageActivity host, int position)
    {
        // Header click handler for a date group: if the header is checked, every selection of
        // every photo in the group is removed; otherwise, while slots are free, the group is
        // queued for AutoFillTask. Position must be a header row.
        SelectableItem<Integer> header = host.adapter.getData().get(position);
        // A header with no photos does nothing.
        if (header.selectedIndices.size() == 0) return;

        if (header.checked)
        {
            // 이미 전체 선택됨 → 전체 해제
            header.checked = false;
            PhotoEntry sel = null;
            Photo selectedInfo = null;
            // The group's photo rows directly follow the header in the adapter, so positions
            // position+1 to position+n visit them; k starts at 1 to skip the header itself.
            for (int k = 1; k <= header.selectedIndices.size(); k++)
            {
                int index = host.adapter.getData().get(position + k).data;
                // The index in the row is read against the current source, the same way
                // updateGridAdapter binds it.
                int source = host.sourceType;

                int duplication;
                long photoId;
                if (source == 0)
                {
                    sel = PhotoStore.photos.elementAt(index);
                    duplication = sel.selectCount;
                    photoId = sel.id;
                }
                else
                {
                    selectedInfo = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
                    duplication = selectedInfo.selectCount;
                    photoId = selectedInfo.id;
                }
                Long photoIdToCheck = photoId;

                // Finds whether this photo has any selection at all; a selection is identified by
                // photoId together with sourceType, since SNS photo ids are list positions
                // (InstagramLoadTask sets id = i) and can equal a local id.
                int num = -1;
                ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
                for (int i = 0; i < selectedPhotos.size(); i++)
                {
                    if (selectedPhotos.get(i).photoId.equals(photoIdToCheck) && selectedPhotos.get(i).sourceType == source)
                    {
                        num = i;
                        break;
                    }
                }

                // Photos of the group that were never selected are left untouched.
                if (num >= 0)
                {
                    SelectedPhoto selectedInfo2 = SelectedPhotos.selected.get(num);
                    // A photo may fill several slots, so up to selectCount entries are removed;
                    // each pass searches the list again because the previous removal shifted it,
                    // and frees that entry's slot.
                    for (int j = 0; j < duplication; j++)
                    {
                        int next = -1;
                        ArrayList<SelectedPhoto> stillSelected = SelectedPhotos.selected;
                        for (int u = 0; u < stillSelected.size(); u++) {
                            if (stillSelected.get(u).photoId.equals(photoIdToCheck) && stillSelected.get(u).sourceType == source) {
                                next = u;
                                break;
                            }
                        }
                        // Stops early when fewer entries exist than selectCount says.
                        if (next < 0)
                            break;

                        selectedInfo2 = SelectedPhotos.selected.get(next);
                        SelectedPhotos.remove(SelectedPhotos.selected, selectedInfo2);
                        host.selectStatus.get(selectedInfo2.page).set(selectedInfo2.slot, Boolean.FALSE);
                    }

                    // After its entries are gone the photo's counter is reset to 0, on the
                    // PhotoEntry for local photos or on the SNS Photo otherwise.
                    if (selectedInfo2.sourceType == 0)
                    {
                        sel.selected = false;
                        sel.selectCount = 0;
                    }
                    else
                    {
                        selectedInfo.selectCount = 0;
                    }

                    // The grid and preview or strip are refreshed after each photo, and the grid
                    // once more after the loop.
                    host.updateGridAdapter();
                    if (host.previewExpanded)
                        host.updatePreviewImage();
                    else
                        host.updateSelectedInfo();
                }
            }
            host.updateGridAdapter();
        }
        else if (SelectedPhotos.selected.size() == host.requiredCount)
        {
            // Checked header but every slot taken: only a message asking for requiredCount photos
            // is shown.
            host.showMessageDialog(host.requiredCount + "장의 사진을 선택해 주십시오.");
        }
        else if (SelectedPhotos.selected.size() < host.requiredCount && header.selectedIndices.size() != 0)
        {
            // pendingCount starts at the group size and doInBackground reads position size -
            // pendingCount, so a group of 5 is handled at positions 0, 1, 2, 3, 4 as the count
            // falls from 5 to 1.
            host.pendingHeader = header;
            host.pendingCount = header.selectedIndices.size();
            // The task is an inner class, so it is created through the host instance.
            host.new AutoFillTask().execute();
        }
    }

    /**
     * Renders a photobtn preview at twice the layout size: grey page, each frame either an empty
     * placeholder or its cropped photo, then every icon on top. imageItems needs one entry, null
     * for an empty slot, per frame. Returns null when drawing fails with any exception or out of
     * memory.
     */
    public static Bitmap drawPhotoBtnPreview(IxriTraLayout layout, ArrayList<ImageItem> imageItems, boolean refit) {
        AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
        try {
            // The factor 2 is applied to the page, to every frame and to every icon alike, so
            // relative positions are kept.
            float width = layout.pageWidth * 2.0F;
            float height = layout.pageHeight * 2.0F;
            Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#b3b3b3"));
            canvas.drawRect(0.0F, 0.0F, width, height, paint);
            for (int i = 0; i < layout.frames.size(); i++) {
                float left = layout.frames.get(i).posX * 2.0F;
                float top = layout.frames.get(i).posY * 2.0F;
                float frameWidth = layout.frames.get(i).width * 2.0F;
                float frameHeight = layout.frames.get(i).height * 2.0F;
                float maxWidth = layout.pageWidth * 2.0F;
                // Frame size is capped at the page size; the frame position is not adjusted.
                if (frameWidth > maxWidth) {
                    frameWidth = maxWidth;
                }
                float maxHeight = layout.pageHeight * 2.0F;
                if (frameHeight > maxHeight) {
                    frameHeight = maxHeight;
                }
                // A null entry means an empty slot and gets a placeholder instead of a photo.
                ImageItem item = imageItems.get(i);
                if (item == null) {
                    // empty slot
                    paint.setColor(Color.parseColor("#b3b3b3"));
                    // Placeholder: a grey rectangle, then a lighter one inset by 1 px on the top
                    // and left and 2 px on the right and bottom, leaving a thin border.
                    int rectLeft = (int) left;
                    int rectTop = (int) top;
                    int rectRight = (int) (left + frameWidth);
                    int rectBottom = (int) (top + frameHeight);
                    canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
                    paint.setColor(Color.parseColor("#e6e6e6"));
                    canvas.drawRect(rectLeft + 1, rectTop + 1, rectRight - 2, rectBottom - 2, paint);
                } else {
                    // SNS items point to the base file name and are drawn from the "_.jpg" file
                    // CopyFileTask downloads; the suffix is written into the item itself, so
                    // drawing the same list twice would add it twice.
                    if (item.fromSns) {
                        item.path = item.path + "_.jpg";
                    }
                    // A photo file that does not exist yet leaves the frame as the grey
                    // background.
                    if (new File(item.path).exists()) {
                        // With refit, prepare and fitToFrame recompute the crop rectangle (left,
                        // top, right, bottom) for this frame's unscaled size.
                        if (refit) {
                            item.prepare();
                            item.fitToFrame(layout.frames.get(i).width, layout.frames.get(i).height);
                        }
                        // The photo is decoded small through decodeSampledBitmap with the value
                        // 128 and the item's rotation, keeping the preview cheap.
                        Bitmap source = FileDownloader.decodeSampledBitmap(item.path, 128, (int) item.rotation);
                        // scale maps crop coordinates from the item's full width to the decoded
                        // bitmap: an item 4000 wide decoded to 200 px gives 0.05, so a crop left
                        // of 1000 becomes source x 50.
                        float scale = (float) source.getWidth() / item.width;
                        float cropLeft = item.left;
                        int srcLeft = (int) (cropLeft * scale);
                        float cropTop = item.top;
                        int srcTop = (int) (cropTop * scale);
                        int srcWidth = (int) ((item.right - cropLeft) * scale);
                        int srcHeight = (int) ((item.bottom - cropTop) * scale);
                        // The source rectangle is clamped into the decoded bitmap, since rounding
                        // or a crop outside the image would otherwise read past its edges.
                        if (srcLeft < 0) {
                            srcLeft = 0;
                        }
                        if (srcTop < 0) {
                            srcTop = 0;
                        }
                        if (srcLeft + srcWidth > source.getWidth()) {
                            srcWidth = source.getWidth() - srcLeft;
                        }
                        if (srcTop + srcHeight > source.getHeight()) {
                            srcHeight = source.getHeight() - srcTop;
                        }
                        canvas.drawBitmap(source, new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop),
                                new Rect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight)), antiAliasPaint);
                        // Each decoded photo is recycled right after drawing so only one is held
                        // at a time.
                        source.recycle();
                    }
                }
            }
            // Icons are drawn after all frames, so they cover photos and placeholders.
            for (int i = 0; i < layout.icons.size(); i++) {
                IxriTraLayout.IxriTraIcon decoration = layout.icons.get(i);
                float left = decoration.posX * 2.0F;
                float top = decoration.posY * 2.0F;
                float decoWidth = decoration.width * 2.0F;
                float decoHeight = decoration.height * 2.0F;
                // Icons are decoded with the value 512; an icon that cannot be decoded is skipped
                // without failing the preview.
                Bitmap decoBitmap = FileDownloader.decodeBitmap(decoration.getFilePath(), 512);
                if (decoBitmap != null) {
                    canvas.drawBitmap(decoBitmap, new Rect(0, 0, decoBitmap.getWidth(), decoBitmap.getHeight()),
                            new Rect((int) left, (int) top, (int) (left + decoWidth), (int) (top + decoHeight)), antiAliasPaint);
                    decoBitmap.recycle();
                }
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught error; callers keep the old preview when they get null.
        return null;
    }

    /**
     * Renders a tumbler preview at the layout's own size in four layers: icons styled "deco_low",
     * the photo frames, icons styled "deco_high", then the image at StoragePaths.maskPath
     * stretched over everything. imageItems needs one entry, null for an empty slot, per frame;
     * null is returned on any caught failure.
     */
    public static Bitmap drawTumblerPreview(TumblerLayout layout, ArrayList<ImageItem> imageItems, boolean refit) {
        AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
        try {
            // The factor 1 keeps the same structure as the photobtn renderer; coordinates are used
            // as given.
            float width = layout.pageWidth * 1.0F;
            float height = layout.pageHeight * 1.0F;
            int bitmapWidth = (int) width;
            int bitmapHeight = (int) height;
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#b3b3b3"));
            canvas.drawRect(0.0F, 0.0F, width, height, paint);
            // decorations below the photos
            for (int i = 0; i < layout.icons.size(); i++) {
                // Only icons with styleId "deco_low" are drawn in this pass; "deco_high" ones wait
                // until after the photos.
                TumblerLayout.TumblerIcon decoration = layout.icons.get(i);
                if (decoration.styleId.equals("deco_low")) {
                    float left = decoration.posX * 1.0F;
                    float top = decoration.posY * 1.0F;
                    float decoWidth = decoration.width * 1.0F;
                    float decoHeight = decoration.height * 1.0F;
                    // A rotated icon is drawn inside a save/restore pair, turned about its own
                    // centre; unrotated ones skip the pair so save and restore counts always
                    // match.
                    if (decoration.angle != 0.0F) {
                        canvas.save();
                        canvas.rotate(decoration.angle, decoWidth / 2.0F + left, decoHeight / 2.0F + top);
                    }
                    Bitmap decoBitmap = FileDownloader.decodeBitmap(decoration.getFilePath(), 512);
                    if (decoBitmap != null) {
                        canvas.drawBitmap(decoBitmap, new Rect(0, 0, decoBitmap.getWidth(), decoBitmap.getHeight()),
                                new Rect((int) left, (int) top, (int) (left + decoWidth), (int) (top + decoHeight)), antiAliasPaint);
                        decoBitmap.recycle();
                    }
                    if (decoration.angle != 0.0F) {
                        canvas.restore();
                    }
                }
            }
            // Each frame is turned about its centre when its angle is non-zero; the matching
            // restore happens in both the empty and the photo branch.
            for (int i = 0; i < layout.frames.size(); i++) {
                float left = layout.frames.get(i).posX * 1.0F;
                float top = layout.frames.get(i).posY * 1.0F;
                float frameWidth = layout.frames.get(i).width * 1.0F;
                float frameHeight = layout.frames.get(i).height * 1.0F;
                if (layout.frames.get(i).angle != 0.0F) {
                    canvas.save();
                    canvas.rotate(layout.frames.get(i).angle, frameWidth / 2.0F + left, frameHeight / 2.0F + top);
                }
                // Size is capped at the page size after the rotation centre has been taken from
                // the uncapped size.
                float maxWidth = layout.pageWidth * 1.0F;
                if (frameWidth > maxWidth) {
                    frameWidth = maxWidth;
                }
                float maxHeight = layout.pageHeight * 1.0F;
                if (frameHeight > maxHeight) {
                    frameHeight = maxHeight;
                }
                // A null entry means an empty slot and gets a placeholder in the frame's shape.
                ImageItem item = imageItems.get(i);
                if (item == null) {
                    paint.setColor(Color.parseColor("#b3b3b3"));
                    // Ellipse frames get a circle whose radius is half the frame width, centred in
                    // the frame; the frame height does not change the radius.
                    if (layout.frames.get(i).shape.equals("ellipse")) {
                        float radius = frameWidth / 2.0F;
                        canvas.drawCircle(left + radius, frameHeight / 2.0F + top, radius, paint);
                    } else {
                        canvas.drawRect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight), paint);
                    }
                    // The lighter fill is drawn 1 px smaller than the grey shape, leaving a grey
                    // outline.
                    paint.setColor(Color.parseColor("#e6e6e6"));
                    if (layout.frames.get(i).shape.equals("ellipse")) {
                        float radius = frameWidth / 2.0F;
                        canvas.drawCircle(left + radius, frameHeight / 2.0F + top, radius - 1.0F, paint);
                    } else {
                        canvas.drawRect((int) left + 1, (int) top + 1, (int) (left + frameWidth) - 2, (int) (top + frameHeight) - 2, paint);
                    }
                    // Restores the rotation saved for this frame before moving to the next one.
                    if (layout.frames.get(i).angle != 0.0F) {
                        canvas.restore();
                    }
                } else {
                    // SNS items are drawn from the "_.jpg" thumbnail file, and the suffix is
                    // written into the item.
                    if (item.fromSns) {
                        item.path = item.path + "_.jpg";
                    }
                    // A missing file leaves the frame empty; the rotation restore below still
                    // runs.
                    if (new File(item.path).exists()) {
                        if (refit) {
                            item.prepare();
                            item.fitToFrame(layout.frames.get(i).width, layout.frames.get(i).height);
                        }
                        // Tumbler photos are decoded with 512 instead of the 128 used for the
                        // other products.
                        Bitmap source = FileDownloader.decodeSampledBitmap(item.path, 512, (int) item.rotation);
                        float scale = (float) source.getWidth() / item.width;
                        float cropLeft = item.left;
                        int srcLeft = (int) (cropLeft * scale);
                        float cropTop = item.top;
                        int srcTop = (int) (cropTop * scale);
                        int srcWidth = (int) ((item.right - cropLeft) * scale);
                        int srcHeight = (int) ((item.bottom - cropTop) * scale);
                        if (srcLeft < 0) {
                            srcLeft = 0;
                        }
                        if (srcTop < 0) {
                            srcTop = 0;
                        }
                        if (srcLeft + srcWidth > source.getWidth()) {
                            srcWidth = source.getWidth() - srcLeft;
                        }
                        if (srcTop + srcHeight > source.getHeight()) {
                            srcHeight = source.getHeight() - srcTop;
                        }
                        // Both rectangles are built once because the ellipse branch and the plain
                        // branch both draw with them.
                        Rect srcRect = new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop);
                        Rect dstRect = new Rect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight));
                        // For an ellipse the photo is first drawn into a frame-sized bitmap
                        // holding only a circle, using SRC_IN so only the circle's pixels receive
                        // the photo, then that bitmap is drawn into the frame.
                        if (layout.frames.get(i).shape.equals("ellipse")) {
                            // clip the photo to a circle
                            int maskWidth = (int) frameWidth;
                            int maskHeight = (int) frameHeight;
                            Bitmap masked = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                            Canvas maskCanvas = new Canvas(masked);
                            Paint maskPaint = new Paint();
                            Rect maskRect = new Rect(0, 0, maskWidth, maskHeight);
                            maskPaint.setAntiAlias(true);
                            // The mask bitmap starts fully transparent, so everything outside the
                            // circle stays see-through after SRC_IN.
                            maskCanvas.drawARGB(0, 0, 0, 0);
                            // The radius is half the width, cut to a whole number, and used for
                            // both centre coordinates, so a frame taller than wide gets a circle
                            // touching the top and sides only.
                            float radius = (int) (frameWidth / 2.0F);
                            maskCanvas.drawCircle(radius, radius, radius, maskPaint);
                            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            maskCanvas.drawBitmap(source, srcRect, maskRect, maskPaint);
                            // The masked bitmap is recycled right after use; the decoded photo is
                            // recycled below for both shapes.
                            canvas.drawBitmap(masked, maskRect, dstRect, antiAliasPaint);
                            masked.recycle();
                        } else {
                            canvas.drawBitmap(source, srcRect, dstRect, antiAliasPaint);
                        }
                        source.recycle();
                    }
                        // Restores the rotation saved for this frame once its photo has been
                        // drawn.
                        if (layout.frames.get(i).angle != 0.0F) {
                            canvas.restore();
                    }
                }
            }
            // decorations above the photos
            for (int i = 0; i < layout.icons.size(); i++) {
                // Second icon pass, drawn above the photos, for styleId "deco_high"; icons with
                // any other style are never drawn.
                TumblerLayout.TumblerIcon decoration = layout.icons.get(i);
                if (decoration.styleId.equals("deco_high")) {
                    float left = decoration.posX * 1.0F;
                    float top = decoration.posY * 1.0F;
                    float decoWidth = decoration.width * 1.0F;
                    float decoHeight = decoration.height * 1.0F;
                    if (decoration.angle != 0.0F) {
                        canvas.save();
                        canvas.rotate(decoration.angle, decoWidth / 2.0F + left, decoHeight / 2.0F + top);
                    }
                    Bitmap decoBitmap = FileDownloader.decodeBitmap(decoration.getFilePath(), 512);
                    if (decoBitmap != null) {
                        canvas.drawBitmap(decoBitmap, new Rect(0, 0, decoBitmap.getWidth(), decoBitmap.getHeight()),
                                new Rect((int) left, (int) top, (int) (left + decoWidth), (int) (top + decoHeight)), antiAliasPaint);
                        decoBitmap.recycle();
                    }
                    if (decoration.angle != 0.0F) {
                        canvas.restore();
                    }
                }
            }
            // The mask image is drawn last over the whole bitmap without a paint; if it cannot be
            // decoded, the exception handler makes the method return null.
            Bitmap overlay = FileDownloader.decodeBitmap(StoragePaths.maskPath, 512);
            canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                    new Rect(0, 0, bitmapWidth, bitmapHeight), null);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Click dispatcher for the toolbar, SNS, sort and preview buttons; the SNS tab cases leave the
     * switch with break and share the final rebuild, while every other case returns.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Clear-all: every selected photo's counter is reset, every slot on page 0 is freed,
            // every header is unchecked and the shared list emptied.
            case R.id.btnAllRemoveSelected:
                for (SelectedPhoto selected : SelectedPhotos.selected) {
                    int source = selected.sourceType;
                    if (source == 0) {
                        PhotoEntry sel = PhotoStore.getPhoto(selected.photoId);
                        sel.selected = false;
                        sel.selectCount = 0;
                        continue;
                    }
                    // For SNS entries photoId doubles as the position in the source list, as
                    // InstagramLoadTask numbers its photos 0..n-1.
                    Photo selectedInfo2 = SelectedPhotos.sources.elementAt(source).photos.elementAt(selected.photoId.intValue());
                    selectedInfo2.selectCount = 0;
                }

                // Only page 0 exists in this picker, holding requiredCount slots.
                for (int i = 0; i < requiredCount; i++)
                    selectStatus.get(0).set(i, Boolean.FALSE);

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked)
                        items.get(i).checked = false;
                }

                // Any silent auto-select run in progress is switched off as well.
                autoSelecting = false;
                SelectedPhotos.selected.clear();
                updateSelectedInfo();
                updateGridAdapter();
                return;
            // Select-all: itemCount is taken from the current source or album, then
            // autoSelectFrom(0) runs with silent mode off so the first failing photo still shows a
            // warning.
            case R.id.btnAllSelect:
                if (sourceType != 0)
                    itemCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                else
                    itemCount = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
                autoSelecting = false;
                autoSelectFrom(0);
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            // Next only continues with exactly requiredCount photos; otherwise a dialog asks for
            // that many.
            case R.id.btnNext:
                if (SelectedPhotos.selected.size() != requiredCount) {
                    new ConfirmDialog(this, CountText.appendCount(new StringBuilder(), requiredCount, "장을 선택해 주십시오.")).show();
                    return;
                }
                startEditing();
                return;
            // A source with photoCount 0 has not been loaded, so its login screen is opened and
            // onActivityResult repeats the tab setup when it returns; otherwise the tab is
            // switched right away.
            case R.id.btnSNSFacebook:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(TAB_FACEBOOK).photoCount == 0) {
                    intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, REQUEST_FACEBOOK);
                    overridePendingTransition(0, 0);
                    return;
                }
                // SNS tabs hide the sort button and the album panel, since their rows are not
                // sorted or grouped.
                sourceType = TAB_FACEBOOK;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                // The index loop below steps with IndexHelper.addIndex, handing it photoIndexes
                // and the current index, and ends once the returned value reaches the source's
                // photo count.
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                break;
            case R.id.btnSNSGoogle:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(TAB_GOOGLE).photoCount == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, REQUEST_GOOGLE);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = TAB_GOOGLE;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                break;
            case R.id.btnSNSInstagram:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photoCount == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, REQUEST_INSTAGRAM);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = TAB_INSTAGRAM;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                break;
            case R.id.btnSNSKakao:
                snsOpen = false;
                if (SelectedPhotos.sources.elementAt(TAB_KAKAO).photoCount == 0) {    // Kakao is not authenticated yet
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, REQUEST_KAKAO);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = TAB_KAKAO;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {}
                break;
            // The title and the phone button share one toggle: when the chooser panel is open it
            // closes and returns to the current source, otherwise it opens.
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (snsOpen) {
                    snsOpen = false;
                    // For the local source, rebuilding the album list re-clicks the selected album
                    // row, which rebuilds the grid.
                    if (sourceType == 0) {
                        reloadGalleryList();
                        return;
                    }
                    int buttonId;
                    if (sourceType == TAB_KAKAO) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (sourceType == TAB_GOOGLE) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (sourceType == TAB_FACEBOOK) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (sourceType != TAB_INSTAGRAM) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    // Re-dispatches to the tab's own button; since that source is loaded, the tab
                    // is set up again and the grid rebuilt.
                    onClick(findViewById(buttonId));
                    return;
                }
                // Opening the panel hides the grid, preview and toggle button and shows the SNS
                // buttons.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_up);
                upDownButton.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                snsOpen = true;
                return;
            case R.id.btnUpDownPreview:
                // Collapsing hides the preview and shows the strip, which updateSelectedInfo
                // fills; expanding only changes visibility and keeps the last preview.
                if (previewExpanded) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    upDownButton.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    updateSelectedInfo();
                    return;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                upDownButton.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                return;
            // The sort dialog stores the chosen position in sortType and rebuilds with it; album
            // clicks later reuse that stored type.
            case R.id.txtSortType:
                AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle("정렬방식선택");
                alert.setItems(sortNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int pos) {
                        sortType = pos;
                        sortAndRebuildItems(pos);
                    }
                });
                alert.create().show();
                return;
            default:
                return;
        }
        // Reached only from the SNS tab cases; SNS rebuilds ignore the sort type, so 0 is passed.
        sortAndRebuildItems(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the picker for the product named in the intent and starts the two-stage loading
        // chain; nothing is shown in the grid until that chain ends.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        // A product whose photos are picked here is a new one, with no cart row yet.
        XbannerEditActivity.cartItem = null;
        TumblerEditActivity.cartItem = null;
        PhotoBtnEditActivity.cartItem = null;

        // The extra must be one of "xbanner", "tumbler", "mugCup" or "photobtn"; any other value
        // leaves requiredCount at 0 and the slot row empty.
        productName = getIntent().getStringExtra("product_name");
        // One slot flag and one minimum-size pair are built per required photo, so the layout's
        // frame list needs at least requiredCount entries.
        ArrayList<Boolean> status = new ArrayList<>();
        ArrayList<IntPair> minWidHets = new ArrayList<>();
        // Every product branch does the same work; only the field names of its layout class
        // differ.
        if (productName.equals("xbanner")) {
            xbannerData = (CouponBook) getIntent().getSerializableExtra("xbanner");
            requiredCount = xbannerData.photoCount;
            for (int i = 0; i < requiredCount; i++) {
                status.add(Boolean.FALSE);
                // ImageUtils turns the page size, the frame size and the size code into the
                // smallest width and height, in pixels, a photo must have for that slot.
                int minWid = ImageUtils.minPixelWidth(150, xbannerData.width, xbannerData.height, xbannerData.config.sizeCode, xbannerData.frames.get(i).width, xbannerData.config.sizeCode);
                int minHet = ImageUtils.minPixelHeight(150, xbannerData.width, xbannerData.height, xbannerData.config.sizeCode, xbannerData.frames.get(i).height, xbannerData.config.sizeCode);
                IntPair minWidHet = new IntPair();
                minWidHet.first = minWid;
                minWidHet.second = minHet;
                minWidHets.add(minWidHet);
            }
        } else if (productName.equals("tumbler")) {
            tumblerData = (TumblerLayout) getIntent().getSerializableExtra("tumbler");
            requiredCount = tumblerData.pageCount;
            for (int i = 0; i < requiredCount; i++) {
                status.add(Boolean.FALSE);
                int minWid = ImageUtils.minPixelWidth(150, tumblerData.pageWidth, tumblerData.pageHeight, tumblerData.bookState.sizeCode, tumblerData.frames.get(i).width, tumblerData.bookState.sizeCode);
                int minHet = ImageUtils.minPixelHeight(150, tumblerData.pageWidth, tumblerData.pageHeight, tumblerData.bookState.sizeCode, tumblerData.frames.get(i).height, tumblerData.bookState.sizeCode);
                IntPair minWidHet = new IntPair();
                minWidHet.first = minWid;
                minWidHet.second = minHet;
                minWidHets.add(minWidHet);
            }
        } else if (productName.equals("mugCup")) {
            mugCupData = (BookData) getIntent().getSerializableExtra("mugCup");
            requiredCount = mugCupData.photoCount;
            for (int i = 0; i < requiredCount; i++) {
                status.add(Boolean.FALSE);
                int minWid = ImageUtils.minPixelWidth(150, mugCupData.pageWidth, mugCupData.pageHeight, mugCupData.config.sizeCode, mugCupData.imageFrames.get(i).width, mugCupData.config.sizeCode);
                int minHet = ImageUtils.minPixelHeight(150, mugCupData.pageWidth, mugCupData.pageHeight, mugCupData.config.sizeCode, mugCupData.imageFrames.get(i).height, mugCupData.config.sizeCode);
                IntPair minWidHet = new IntPair();
                minWidHet.first = minWid;
                minWidHet.second = minHet;
                minWidHets.add(minWidHet);
            }
        } else if (productName.equals("photobtn")) {
            photoBtnData = (IxriTraLayout) getIntent().getSerializableExtra("photobtn");
            requiredCount = photoBtnData.pageCount;
            for (int i = 0; i < requiredCount; i++) {
                status.add(Boolean.FALSE);
                int minWid = ImageUtils.minPixelWidth(150, photoBtnData.pageWidth, photoBtnData.pageHeight, photoBtnData.bookState.sizeCode, photoBtnData.frames.get(i).width, photoBtnData.bookState.sizeCode);
                int minHet = ImageUtils.minPixelHeight(150, photoBtnData.pageWidth, photoBtnData.pageHeight, photoBtnData.bookState.sizeCode, photoBtnData.frames.get(i).height, photoBtnData.bookState.sizeCode);
                IntPair minWidHet = new IntPair();
                minWidHet.first = minWid;
                minWidHet.second = minHet;
                minWidHets.add(minWidHet);
            }
        }

        // Exactly one page is added, which is why other methods can read selectStatus.get(0) and
        // sizeLimits.get(0).
        selectStatus.add(status);
        sizeLimits.add(minWidHets);

        try {
            Vector<Photo> instagramPhotos = SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The title doubles as a button that opens and closes the album panel.
        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);

        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

        listLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoLayout = (LinearLayout) findViewById(R.id.selPhotoList);

        ScrollView scrollView = (ScrollView) findViewById(R.id.GalleryList);
        GridView photoGridView = (GridView) findViewById(R.id.ImageGrid);
        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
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
        previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.GONE);

        upDownButton = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
        upDownButton.setVisibility(View.GONE);
        upDownButton.setOnClickListener(this);

        // Products needing one photo have no Next button or strip, because selecting one photo
        // starts editing right away; products needing more show the preview image in place of the
        // gallery panels.
        if (requiredCount <= 1) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);

            previewImage = (ImageView) findViewById(R.id.imgView);
            previewImage.setVisibility(View.VISIBLE);
        }

        // The adapter is created here over the still-empty items list, so later rebuilds only
        // notify it.
        updateGridAdapter();
        updateSelectedInfo();

        // Only the grid area and the loading layer show until imageHandler hides the loading
        // layer; select-all is hidden from the start.
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        // 이미지 리스트 가져오는 작업
        loadingHandler.sendEmptyMessageDelayed(0, 50L);
    }

    /**
     * Prepares editing in two passes: first it lists SNS photos whose local file is missing so
     * they can be downloaded, then it turns every selection into an ImageItem in slot order and
     * appends it to the product layout's list. SaveAndEditTask then downloads and opens the
     * editor.
     */
    public void startEditing() {
        ArrayList<String> fileList = new ArrayList<>();
        ArrayList<String> dirList = new ArrayList<>();
        // SNS photos that are not stored locally yet have to be downloaded first
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            // Only SNS entries need a file check; local photos already have a path on the device.
            SelectedPhoto entry = SelectedPhotos.selected.get(i);
            int source = entry.sourceType;
            if (source != 0) {
                Photo photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(entry.photoId.intValue());
                // The expected local file is the platform folder joined with the photo's fileName,
                // the same path later given to the ImageItem.
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[entry.sourceType] + photo.fileName))) {
                    // SaveAndEditTask reads urls and filePaths by the same index, so one entry is
                    // added to each list per missing photo.
                    CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(fileList, photo.url).append(StoragePaths.sharePlatformDirs[entry.sourceType]), photo.fileName, dirList);
                }
            }
        }

        // The outer loop runs over slots and the inner one finds the entries placed in that slot,
        // so items are appended in slot order 0, 1, 2 whatever order the photos were picked in.
        for (int i = 0; i < requiredCount; i++) {
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                SelectedPhoto selected = SelectedPhotos.selected.get(j);
                // Each entry whose slot matches is appended, so a slot holding two entries would
                // give two items.
                if (selected.slot == i) {
                    ImageItem imgItem = new ImageItem();
                    int source = selected.sourceType;
                    int height;
                    // Local photos read path and size from PhotoStore; SNS photos use their stored
                    // size and the local file name.
                    if (source == 0) {
                        PhotoEntry sel = PhotoStore.getPhoto(selected.photoId);

                        imgItem.id = sel.id;
                        imgItem.path = sel.path;
                        imgItem.rotation = FileDownloader.getRotation(sel.path);

                        // Sizes of 0 mean they have not been read yet, so they are loaded from the
                        // file first.
                        if (sel.width == 0 || sel.height == 0) {
                            sel.loadSize();
                            sel.orientation = ImageUtils.readOrientation(sel.path);
                        }
                        imgItem.width = sel.width;
                        height = sel.height;
                    } else {
                        Photo selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.get(selected.photoId.intValue());

                        imgItem.id = selectedPhoto.id;
                        imgItem.path = StoragePaths.sharePlatformDirs[selected.sourceType] + selectedPhoto.fileName;
                        // Rotation for SNS photos is read from the remote URL, not from the local
                        // file.
                        imgItem.rotation = FileDownloader.getRotation(selectedPhoto.url);

                        imgItem.width = selectedPhoto.width;
                        height = selectedPhoto.height;
                    }
                    imgItem.height = height;
                    // The destination list differs per product; an unknown productName skips the
                    // item.
                    ArrayList<ImageItem> array;
                    if (productName.equals("xbanner")) {
                        array = xbannerData.images;
                    } else if (productName.equals("tumbler")) {
                        array = tumblerData.overlays;
                    } else if (productName.equals("mugCup")) {
                        array = mugCupData.elements;
                    } else {
                        if (!productName.equals("photobtn")) {
                            continue;
                        }
                        array = photoBtnData.overlays;
                    }
                    // Items are added to the layout object that SaveAndEditTask passes to the
                    // editor as an intent extra.
                    array.add(imgItem);
                }
            }
        }

        // The two lists are handed to the task before execute, while the task is still on the main
        // thread.
        SaveAndEditTask task = new SaveAndEditTask();
        task.urls = fileList;
        task.filePaths = dirList;
        task.execute();
    }

    /**
     * Downloads every missing SNS original in the background and opens the product's edit screen
     * only if every download succeeded; otherwise it shows an error and stays on the picker.
     */
    public class SaveAndEditTask extends AsyncTask<Void, Void, Void> {
        public int savedCount;
        /**
         * Paired with urls by index: filePaths[i] is where urls[i] is saved.
         */
        public ArrayList<String> filePaths = new ArrayList<>();
        public ArrayList<String> urls = new ArrayList<>();
        /**
         * Copy of the selection taken in onPreExecute and written back into
         * SelectedPhotos.selected just before the editor opens.
         */
        public ArrayList<SelectedPhoto> selectedCopy = new ArrayList<>();

        private SaveAndEditTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The copy holds the same entry objects, only in a separate list.
            for (SelectedPhoto selected : SelectedPhotos.selected) {
                selectedCopy.add(selected);
            }
            // Counts successful downloads; compared with filePaths.size() when the task ends.
            savedCount = 0;
            // 로딩레이어 화면에 표시
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // Each file is read fully into memory, then written out in one step.
            for (int i = 0; i < filePaths.size(); i++) {
                String fileUrl = urls.get(i); // 다운로드 받을 이미지 URL
                String fileName = filePaths.get(i);

                try {
                    URL myFileUrl = new URL(fileUrl);
                    File outputFile = new File(fileName);
                    System.currentTimeMillis();

                    // The whole response body is read byte by byte through a buffered stream.
                    InputStream is = myFileUrl.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    byte[] buffer = new byte[50];
                    // The buffer doubles whenever it is full: starting from 50, a 120-byte file
                    // grows it to 100 at byte 51 and to 200 at byte 101.
                    int length = 0;
                    try {
                    while (true) {
                        int current = bis.read();
                        if (current == -1) {
                            break;
                        }
                        byte value = (byte) current;
                        int newLength = length + 1;
                        // The new size is the larger of double the old size and the needed length,
                        // so one more byte always fits.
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
                    // A trimmed copy of exactly length bytes is written, so unused buffer space
                    // never reaches the file.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    byte[] data = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, data, 0, length);
                    }
                    try {
                    fos.write(data);
                    } finally {
                    fos.close();
                    }
                    // Only reached when reading and writing finished without an IOException.
                    savedCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }

            // Drops any loading poll still queued so it cannot act after this point.
            loadingHandler.removeMessages(0);

            // 다운로드 받은 파일 갯수가 작업해야할 갯수와 다르다면,
            if (savedCount != filePaths.size()) {
                // Files already saved stay on disk; the user stays on the picker and can press
                // Next again.
                Log.e("TEST", "Kakao file importing error.");
                showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                return;
            }

            // The snapshot from onPreExecute is written back into the shared list before the
            // editor reads it.
            SelectedPhotos.selected.clear();

            for (SelectedPhoto item : selectedCopy) {
                SelectedPhotos.selected.add(item);
            }

            // The extra keys differ per product ("Xbanner", "tumbler", "MugCup", "photoBtn") and
            // must match what each edit screen reads.
            Intent intent = null;
            if (productName.equals("xbanner")) {
                intent = new Intent(SinglePageSelectImageActivity.this, XbannerEditActivity.class);
                intent.putExtra("Xbanner", xbannerData);
            } else if (productName.equals("tumbler")) {
                intent = new Intent(SinglePageSelectImageActivity.this, TumblerEditActivity.class);
                intent.putExtra("tumbler", tumblerData);
            } else if (productName.equals("mugCup")) {
                intent = new Intent(SinglePageSelectImageActivity.this, MugCupEditActivity.class);
                intent.putExtra("MugCup", mugCupData);
            } else if (productName.equals("photobtn")) {
                intent = new Intent(SinglePageSelectImageActivity.this, PhotoBtnEditActivity.class);
                intent.putExtra("photoBtn", photoBtnData);
            }

            // finish removes the picker from the back stack, so back from the editor does not
            // return here.
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Loads the user's Instagram images: asks /me for media_count, then pages through /me/media
     * collecting IMAGE items and the image children of carousel albums until instagramLimit,
     * media_count or the last page is reached; onPostExecute rebuilds the Instagram source from
     * the collected lists.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Set to false by any exception in doInBackground; onPostExecute then closes the picker.
         */
        public boolean success = true;

        /**
         * Progress dialog shown for the whole load; failures to show it are ignored.
         */
        public LoadingDialog dialog = null;

        @Override
        public void onPreExecute() {
            // Set before any work so the scroll listener does not start a second load meanwhile.
            loadingInstagram = Boolean.TRUE;
            try {
                dialog = new LoadingDialog(SinglePageSelectImageActivity.this);
                dialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public Long doInBackground(URL... urls) {
            try {
                // The same parameter list is reused for both requests and cleared between them.
                ArrayList<RequestParam> params = new ArrayList<>();
                InstagramApiClient instagramApiClient = new InstagramApiClient(instagramSession);
                params.add(new ApiParam("fields", "account_type,id,media_count,username"));
                // media_count later caps the paging loop; a missing field or empty response gives
                // 0, which stops the loop after the first page.
                String result = instagramApiClient.request("GET", "/me", params);
                int mediaCount;
                // An empty response skips JSON parsing.
                if (!result.equals("")) {
                    JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                    if (json.has("id"))
                        json.getString("id");

                    if (json.has("media_count"))
                        mediaCount = json.getInt("media_count");
                    else
                        mediaCount = 0;
                } else {
                    mediaCount = 0;
                }

                // The first request's fields must not be sent with the media request.
                params.clear();

                // Up to 100 items are asked for per page.
                params.add(new ApiParam("limit", String.valueOf(100)));
                params.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                // Line breaks are removed before the text is parsed as JSON.
                String responses = new InstagramApiClient(instagramSession).request("GET", "/me/media", params)
                        .replace("\n", "").replace("\r", "");

                // The loop runs while fewer than instagramLimit URLs are held, fewer than
                // media_count and a next page exists: with media_count 250 and the first limit 96,
                // it stops once 96 URLs are collected.
                Boolean hasNext = Boolean.FALSE;
                do {
                    // An empty response ends the paging.
                    if (!responses.equals("")) {
                        responses = responses.replace("\n", "").replace("\r", "");

                        JSONArray jsonArray = null;
                        JSONObject jsonObj = null;
                        try {
                            // Text that does not parse leaves jsonObj null, which makes this page
                            // count as having no items and no next page.
                            jsonObj = (JSONObject) new JSONTokener(responses).nextValue();
                        } catch (Exception e) {
                        }
                        JSONObject paging;
                        if (jsonObj != null) {
                            paging = jsonObj.optJSONObject("paging");
                        } else {
                            paging = null;
                        }

                        // The next page is fetched before the current page is processed, and the
                        // fetched text waits in responses for the next loop pass.
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String nextUrl = paging.getString("next");
                            responses = FileDownloader.fetchString(SinglePageSelectImageActivity.this, nextUrl);
                        } else {
                            hasNext = Boolean.FALSE;
                        }

                        // Without a parsed object the page is treated as having 0 items.
                        int length;
                        if (jsonObj != null) {
                            jsonArray = jsonObj.getJSONArray("data");
                            length = jsonArray.length();
                        } else {
                            length = 0;
                        }
                        // Once the limit is reached, the rest of the page is ignored.
                        if (instagramUrls.size() < instagramLimit && jsonArray != null) {
                            // The limit is checked per item, so a page can be cut off partway.
                            for (int i = 0; i < length && instagramUrls.size() < instagramLimit; i++) {
                                String id = jsonArray.getJSONObject(i).getString("id");
                                // Each scroll-triggered load starts again from the first page.
                                // An id that is already loaded is skipped and the rest of this
                                // page is read, and the next page is still requested.
                                if (instagramIds.contains(id))
                                    continue;
                                JSONObject data = jsonArray.getJSONObject(i);
                                // Only IMAGE items and carousel albums are handled; other media
                                // types are skipped.
                                if (data.getString("media_type").equals("IMAGE")) {
                                    String mediaUrl = data.getString("media_url");
                                    // A URL already collected ends the scan of this page.
                                    if (instagramUrls.contains(mediaUrl))
                                        break;

                                    // The URL is added to instagramUrls here and to
                                    // instagramOriginalUrls after the size read, so both lists
                                    // grow together when no exception occurs.
                                    instagramUrls.add(mediaUrl);
                                    // Only the image header is read, to learn its width and
                                    // height. An unreadable image throws, and the whole load is
                                    // treated as failed.
                                    int[] size = ImageUtils.readImageSize(mediaUrl);
                                    int width = size[0];
                                    imageWidths.add(width);
                                    int height = size[1];
                                    imageHeights.add(height);
                                    instagramOriginalUrls.add(mediaUrl);
                                    String timeStamp = data.getString("timestamp");
                                    // The timestamp is read with a numeric-offset pattern and
                                    // stored as "yyyy.MM.dd", the dotted form sortAndRebuildItems
                                    // also splits on.
                                    Date formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timeStamp);
                                    String dateText = new SimpleDateFormat("yyyy.MM.dd").format(formattedDate);
                                    instagramDates.add(dateText);
                                    String instagramId = data.getString("id");
                                    instagramIds.add(instagramId);
                                } else if (data.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timeStamp = data.getString("timestamp");
                                    Date formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timeStamp);
                                    String dateText = new SimpleDateFormat("yyyy.MM.dd").format(formattedDate);
                                    instagramDates.add(dateText);
                                    // Child ids are built from the album id plus "_" and the
                                    // child's position, so each child gets its own id.
                                    String instagramId = data.getString("id");

                                    // Albums without a children field add only their date.
                                    if (data.has("children")) {
                                        JSONArray childArray = data.getJSONObject("children").getJSONArray("data");
                                        // Children are checked against the limit one by one, as
                                        // top-level items are.
                                        for (int j = 0; j < childArray.length() && instagramUrls.size() < instagramLimit; j++) {
                                            JSONObject childData = childArray.getJSONObject(j);
                                            childData.getString("id");
                                            if (childData.getString("media_type").equals("IMAGE")) {
                                                String mediaUrl = childData.getString("media_url");
                                                // A repeated child URL ends the scan of this album's
                                                // children.
                                                if (instagramUrls.contains(mediaUrl))
                                                    break;

                                                instagramUrls.add(mediaUrl);
                                                int[] size = ImageUtils.readImageSize(mediaUrl);
                                                int width = size[0];
                                                imageWidths.add(width);
                                                int height = size[1];
                                                imageHeights.add(height);
                                                instagramOriginalUrls.add(mediaUrl);

                                                instagramDates.add(dateText);
                                                instagramIds.add(instagramId + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else
                        hasNext = false;
                } while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < mediaCount && hasNext));

            } catch (Exception e) {
                // Any failure, whether network, JSON, date parsing or size reading, ends the whole
                // load as failed.
                success = false;
                e.printStackTrace();
            }

            // The return value is not used; results are passed through the activity's lists.
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(Long aLong) {
            try {
                // The dialog is closed in every outcome.
                if (dialog != null)
                    dialog.dismiss();

                // A failed load shows a login-problem toast and closes the picker.
                if (!success) {
                    Toast.makeText(SinglePageSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // The Instagram source list is rebuilt from scratch each time, with ids
                    // 0..n-1, so each id also serves as the photo's position in the list.
                    SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos.clear();
                    SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photoCount = instagramUrls.size();
                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        Photo photo = new Photo();
                        // Numbering from 0 keeps photoId usable as an index in the code that reads
                        // SNS selections.
                        photo.id = i;
                        photo.mediaId = instagramIds.get(i);
                        photo.url = instagramUrls.get(i);
                        // The original URL replaces the one set just above; the thumbnail uses the
                        // original URL as well.
                        photo.url = instagramOriginalUrls.get(i);
                        photo.thumbnailUrl = instagramOriginalUrls.get(i);
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] arr = photo.url.split("\\?");
                        // The extension is the text after the last dot of the URL path, "jpg" in
                        // the example above; format checks compare against it.
                        photo.extension = arr[0].substring(arr[0].lastIndexOf(".") + 1);
                        photo.width = imageWidths.get(i);
                        photo.height = imageHeights.get(i);
                        photo.date = instagramDates.get(i);

                        SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos.add(photo);
                    }

                    // The index list is rebuilt as 0..n-1 from the source of the tab currently
                    // shown.
                    photoIndexes.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j++) {
                        photoIndexes.add(Integer.valueOf(j));
                    }
                    // The SNS rebuild does not sort, so 0 is passed.
                    sortAndRebuildItems(0);
                    // Only this branch clears the flag; the next scroll to the bottom may start
                    // another load.
                    loadingInstagram = Boolean.FALSE;
                }

            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    @Override
    public void onActivityResult(int msgfier, int result, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (result == RESULT_OK) {
            // Coming back from the zoom viewer, a product needing one photo goes straight to
            // editing once that photo is chosen.
            if (msgfier == REQUEST_ZOOM) {
                if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                    startEditing();
                    return;
                }

                // The viewer returns its own copy of the slot table, which replaces the one here.
                selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                updateGridAdapter();
                if (!previewExpanded)
                    updateSelectedInfo();
                // gridArray lists grid positions the viewer changed; each row's count is used as
                // its header's position, and those headers are checked again.
                ArrayList<Integer> gridArray = (ArrayList<Integer>) data.getSerializableExtra("gridArray");

                for (int i = 0; i < gridArray.size(); i++) {
                    updateHeaderCheck(adapter.getData().get(gridArray.get(i)).count);
                }
            } else {
                // A login screen returning OK means that source now has photos, so the tab is set
                // up as its button does and the grid rebuilt.
                if (msgfier == REQUEST_KAKAO) {
                    sourceType = TAB_KAKAO;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, photoIndexes, j, 1)) {}
                } else if (msgfier == REQUEST_GOOGLE) {
                    sourceType = TAB_GOOGLE;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, photoIndexes, j, 1)) {}
                } else if (msgfier == REQUEST_FACEBOOK) {
                    sourceType = TAB_FACEBOOK;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, photoIndexes, j, 1)) {}
                } else {
                    // Any other request code leaves the screen unchanged.
                    if (msgfier != REQUEST_INSTAGRAM) {
                        return;
                    }
                    sourceType = TAB_INSTAGRAM;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, photoIndexes, j, 1)) {}
                }
                // Shared rebuild for all four login results; SNS rebuilds ignore the sort type.
                sortAndRebuildItems(0);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back asks whether to cancel and return to the design selection; the decision is read
        // when the dialog is dismissed.
        Dialog dialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                ConfirmDialog3 dialog2 = (ConfirmDialog3) dialog;
                // Only a confirmed dialog leaves; otherwise the picker stays as it was.
                if (dialog2.confirmed) {
                    Intent intent = null;
                    if (productName.equals("xbanner")) {
                        intent = new Intent(SinglePageSelectImageActivity.this, XbannerDesignSelectActivity.class);
                    } else if (productName.equals("tumbler")) {
                        intent = new Intent(SinglePageSelectImageActivity.this, TumblerDesignSelectActivity.class);
                    } else if (productName.equals("mugCup")) {
                        intent = new Intent(SinglePageSelectImageActivity.this, MugCupDesignSelectActivity.class);
                    } else if (productName.equals("photobtn")) {
                        intent = new Intent(SinglePageSelectImageActivity.this, PhotoBtnDesignSelectActivity.class);
                    }
                    // The target screen is the design selection of the current product.
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    // The shared selection is emptied so the next picker starts with nothing
                    // chosen.
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume, right after onCreate, only clears skipResume; later resumes reload
        // photos and rebuild the album list when reloadPhotos returns true.
        if (!skipResume) {
            if (reloadPhotos()) {
                reloadGalleryList();
            }
        } else {
            skipResume = false;
        }
    }

    /**
     * Rebuilds the album panel: row 0 lists all photos and is tagged -1, then one row per
     * PhotoStore album tagged with its id. Clicking a row or its thumbnail filters photoIndexes to
     * that album and rebuilds the grid, and the build itself re-clicks the row that should be
     * shown.
     */
    public final void reloadGalleryList() {
        // Old rows are removed first, so calling this again does not duplicate the list.
        listLayout.removeAllViews();
        int albumCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // albumCount + 1 rows are made, the extra one being the all-photos row.
        for (int i = 0; i < albumCount + 1; i++) {
            View view = inflater.inflate(R.layout.selgallery_item, null);
            int folder;
            if (i == 0) {
                ((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView photoCount = (TextView) view.findViewById(R.id.txtTotalCount);
                StringBuilder sb = new StringBuilder();
                // The count shown for the all-photos row is the total number of PhotoStore photos.
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sb, "장", photoCount);

                // The all-photos row borrows the first album's cover.
                if (PhotoStore.albums.size() > 0) {
                    PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String photoPath = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(photoPath, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // -1 is the tag that means every album.
                folder = -1;
            } else {
                // Album rows are offset by one because row 0 is the all-photos row.
                PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                folder = album.id;
                ((TextView) view.findViewById(R.id.txtGalleryName)).setText(album.name);
                TextView photoCount = (TextView) view.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", photoCount);
                try {
                    String photoPath = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                    imageLoader.displayImage(photoPath, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // The tag is read back in the click listener to know which album was chosen.
            view.setTag(Integer.valueOf(folder));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both listeners (row and thumbnail) do the same work: close the panel, set
                    // the title, filter photos and rebuild.
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    // An album id that no longer resolves stops the click with the panel already
                    // closed and the grid unchanged.
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null)
                            return;
                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // photoIndexes is rebuilt in PhotoStore order, keeping only photos whose
                    // albumId matches, or all of them for -1.
                    photoIndexes.clear();
                    int photoStoreCount = PhotoStore.photos.size();

                    for (int i = 0; i < photoStoreCount; i++) {
                        PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            photoIndexes.add(Integer.valueOf(i));
                        }
                    }
                    // Switching to an album also switches back to the local source.
                    snsOpen = false;
                    sourceType = 0;
                    // The grid returns to its top before rows change.
                    recyclerView.scrollToPosition(0);
                    sortAndRebuildItems(sortType);
                }
            });

            // ThumbnailLoader.tagAndFind is given the folder id and returns the view that gets the
            // second listener, whose getTag must yield that id.
            ThumbnailLoader.tagAndFind(folder, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null)
                            return;
                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    photoIndexes.clear();
                    int count3 = PhotoStore.photos.size();
                    for (int j = 0; j < count3; j++) {
                        PhotoEntry sel = PhotoStore.photos.elementAt(j);
                        if (selectedGalleryId < 0 || sel.albumId == selectedGalleryId) {
                            photoIndexes.add(Integer.valueOf(j));
                        }
                    }
                    snsOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortAndRebuildItems(sortType);
                }
            });
            // Rows after the first are clicked only when their folder equals selectedGalleryId;
            // row 0 is clicked on the first build or when the all-photos view is shown. A later
            // build with album 7 shown skips row 0 and re-clicks album 7's row.
            if (!firstLoad && selectedGalleryId >= 0 || i != 0) {
                if (folder == selectedGalleryId)
                    view.callOnClick();
            } else {
                // This branch runs only for row 0, so firstLoad is cleared after the first build.
                view.callOnClick();
                firstLoad = false;
            }

            // The last row has no splitter line under it.
            if (i == albumCount) {
                view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            // Rows are added only after their click has run, but the click does not depend on the
            // row being attached.
            listLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 사진에 대해 정해진 정렬 방식에 따라 재정렬 등의 작업을 해준다. 작업이 끝나면 그리드 어댑터를 갱신한다.
     *
     * @param type 정렬타입
     */
    public final void sortAndRebuildItems(int type) {
        // items is the adapter's own list, so it is cleared and refilled in place rather than
        // replaced.
        items.clear();

        // The local source is sorted and grouped under date headers; SNS sources are listed flat
        // in index order.
        if (sourceType == 0) {
            Comparator<Integer> comp;
            // Type 0 compares arg1 with arg0 on createdAt, putting newest first; type 1 puts
            // oldest first; 2 and 3 do the same on the dateText string, and any larger type acts
            // like 3.
            if (type == 0)
                comp = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer arg0, Integer arg1) {
                        return PhotoStore.photos.elementAt(arg1).createdAt
                                .compareTo(PhotoStore.photos.elementAt(arg0.intValue()).createdAt);
                    }
                };
            else if (type == 1)
                comp = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer arg0, Integer arg1) {
                        return PhotoStore.photos.elementAt(arg0).createdAt
                                .compareTo(PhotoStore.photos.elementAt(arg1.intValue()).createdAt);
                    }
                };
            else if (type == 2)
                comp = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer arg0, Integer arg1) {
                        return PhotoStore.photos.elementAt(arg1).dateText
                                .compareTo(PhotoStore.photos.elementAt(arg0.intValue()).dateText);
                    }
                };
            else
                comp = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer arg0, Integer arg1) {
                        return PhotoStore.photos.elementAt(arg0).dateText
                                .compareTo(PhotoStore.photos.elementAt(arg1.intValue()).dateText);
                    }
                };
            // Sorting photoIndexes in place also changes what later index-based lookups on it
            // return.
            Collections.sort(photoIndexes, comp);

            SelectableItem<Integer> header = null;
            // "-1" never equals a real dateText, so the first visible photo always opens a group.
            String date = "-1";
            // Year of the previous header; a header in the same year leaves the year out.
            int lastYear = 0;
            // -1 means no header yet, so the first group has no previous header to update.
            int headerIndex = -1;
            String title = "";
            for (int i = 0; i < photoIndexes.size(); i++) {
                // A null visible flag counts as visible; only false hides a photo.
                Boolean valid = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).visible;
                if (valid == null || valid) {
                    // On the first rebuild after onCreate every listed photo's selection counter
                    // is reset.
                    if (needsSortReset)
                        PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).selectCount = 0;

                    String newDate = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).dateText;
                    // A change of dateText, not of createdAt, decides where groups split, so with
                    // type 0 or 1 photos sharing a date but separated by others get separate
                    // headers.
                    if (!date.equals(newDate)) {
                        // a new date starts: add a header row
                        title = "촬영일 없음";
                        // An empty date or "1970.1.1" keeps the no-date title.
                        if (!newDate.equals("") && !newDate.equals("1970.1.1")) {
                            String[] ds = newDate.split("\\.");
                            // Dates are split on "." first and on "-" when that gives fewer than
                            // three parts; fewer than three parts in both cases keeps the no-date
                            // title.
                            if (ds.length < 3)
                                ds = newDate.split("-");
                            if (ds.length >= 3) {
                                int iy = Integer.valueOf(ds[0]);
                                int im = Integer.valueOf(ds[1]);
                                int id = Integer.valueOf(ds[2]);
                                // ModelNameUtil.appendFormatted gets year, month, day and the
                                // suffix "요일", and its result is placed after the day in the
                                // title.
                                String w = ModelNameUtil.appendFormatted(iy, im, id, new StringBuilder(), "요일");
                                // When two consecutive groups fall in the same year, the second
                                // title shows only month, day and the text from appendFormatted.
                                title = lastYear == iy
                                        ? String.format("%d월 %d일 %s", Integer.valueOf(im), Integer.valueOf(id), w)
                                        : String.format("%d년 %d월 %d일 %s", Integer.valueOf(iy), Integer.valueOf(im),
                                        Integer.valueOf(id), w);
                                lastYear = iy;
                            }
                        }
                        // Today's and yesterday's groups get fixed titles, replacing the date
                        // built above.
                        if (newDate.equals(ImageUtils.todayString()))
                            title = "오늘";
                        else if (newDate.equals(ImageUtils.yesterdayString()))
                            title = "어제";

                        // The previous header's check state is settled when its group closes,
                        // and the last header's after the loop.
                        if (headerIndex != -1) {
                            updateHeaderCheck(headerIndex);
                        }

                        // The header row holds 0 as its data; its group rows refer to it by the
                        // position recorded in headerIndex.
                        header = new SelectableItem<>(Integer.valueOf(0), BaseHeaderAdapter.TYPE_HEADER, title);
                        items.add(header);
                        headerIndex = items.size() - 1;
                        date = newDate;
                    }

                    // Each photo row stores its photo index, the group title and the position of
                    // its header.
                    items.add(new SelectableItem<>(photoIndexes.get(i), BaseHeaderAdapter.TYPE_DATA, title, headerIndex));
                    // listPosition lets the strip's remove handler find this photo's row.
                    PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).listPosition = items.size() - 1;

                    // header.selectedIndices is passed along with items here; later code reads
                    // selectedIndices as the positions of this group's photo rows.
                    if (title != null)
                        ItemGrouper.addLastIndex(items, 1, header.selectedIndices);
                }
            }

            // The last group has no following header to settle it, so it is checked after the
            // loop.
            if (headerIndex != -1) {
                updateHeaderCheck(headerIndex);
            }
            // From now on local rebuilds keep each photo's selectCount.
            needsSortReset = false;
        } else {
            // The reset reads each SNS photo by loop position i, which matches photoIndexes
            // because SNS index lists are built as 0..n-1.
            for (int i = 0; i < photoIndexes.size(); i++) {
                if (resetKakaoCounts && sourceType == TAB_KAKAO) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (resetGoogleCounts && sourceType == TAB_GOOGLE) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (resetFacebookCounts && sourceType == TAB_FACEBOOK) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (resetInstagramCounts && sourceType == TAB_INSTAGRAM) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                }

                // SNS rows get an empty title and no header.
                items.add(new SelectableItem<>(photoIndexes.get(i), BaseHeaderAdapter.TYPE_DATA, ""));
            }
            // Each SNS tab resets its counters only on its first rebuild.
            if (sourceType == TAB_KAKAO) {
                resetKakaoCounts = false;
            } else if (sourceType == TAB_GOOGLE) {
                resetGoogleCounts = false;
            } else if (sourceType == TAB_FACEBOOK) {
                resetFacebookCounts = false;
            } else if (sourceType == TAB_INSTAGRAM) {
                resetInstagramCounts = false;
            }
        }

        // The grid is refreshed before the bottom area is rearranged.
        updateGridAdapter();

        // The toggle button always shows once the grid is built, with its icon matching the
        // current mode.
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setBackgroundResource(R.drawable.btn_up);
            upDownButton.setVisibility(View.VISIBLE);
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            upDownButton.setBackgroundResource(R.drawable.btn_down);
            upDownButton.setVisibility(View.VISIBLE);
            updateSelectedInfo();
        }

        // A product needing one photo hides the preview, strip and toggle, as onCreate did.
        if (requiredCount == 1) {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills free slots starting at position start of photoIndexes. In silent mode one loop takes
     * every photo that passes the checks; otherwise it checks one photo, selects it and recurses
     * to the next, or stops on a warning dialog whose dismiss listener resumes the run.
     */
    public final void autoSelectFrom(int start) {
        currentIndex = start;

        // Nothing is left to do when start is past itemCount or every slot is taken; the refresh
        // at the end still runs.
        if (currentIndex < itemCount && SelectedPhotos.selected.size() < requiredCount) {
            // Silent mode starts again from position 0, not from start, and skips photos already
            // selected.
            if (autoSelecting) {
                // select every remaining photo that passes the checks, without warnings
                if (sourceType != 0)
                    itemCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                else
                    itemCount = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
                // The loop stops as soon as every slot is filled.
                for (int i = 0; i < itemCount && SelectedPhotos.selected.size() < requiredCount; i++) {
                    SelectedPhoto temp = new SelectedPhoto();
                    PhotoEntry sel;
                    Photo selectedInfo;
                    int imgLimW1;
                    int imgLimH1;
                    String photoRealName;
                    long threshold;

                    // Local photos are read through photoIndexes; SNS photos by their position i.
                    if (sourceType == 0) {
                        sel = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
                        imgLimW1 = sel.width;
                        imgLimH1 = sel.height;
                        temp.sourceType = 0;
                        temp.photoId = sel.id;
                        photoRealName = sel.extension;
                        threshold = sel.fileSize;
                        selectedInfo = null;
                    } else {
                        selectedInfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
                        imgLimW1 = selectedInfo.width;
                        imgLimH1 = selectedInfo.height;
                        temp.sourceType = sourceType;
                        temp.photoId = selectedInfo.id;
                        photoRealName = selectedInfo.extension;
                        sel = null;
                        // SNS photos have no file size here, so they are given the threshold value
                        // and always pass that check.
                        threshold = 31457280L;
                    }
                    // Finds the first free slot on page 0; when none is free the loop has already
                    // ended because the list is full.
                    int rgx_x = 0;
                    for (int j = 0; j < requiredCount; j++) {
                        if (!selectStatus.get(0).get(j)) {
                            rgx_x = j;
                            break;
                        }
                    }

                    // The minimum size of the slot the photo would fill.
                    int minWid = sizeLimits.get(0).get(rgx_x).first;
                    int minHet = sizeLimits.get(0).get(rgx_x).second;

                    // A photo already in the selection is skipped, only its header is refreshed.
                    if (!SelectedPhotos.contains(SelectedPhotos.selected, temp)) {
                        // imgLimW1 becomes the longer side
                        if (imgLimW1 <= imgLimH1) {
                            int tmp = imgLimW1;
                            imgLimW1 = imgLimH1;
                            imgLimH1 = tmp;
                        }

                        // Here imgLimW1 holds the longer side and imgLimH1 the shorter, so the
                        // shorter side is compared with minWid and the longer with minHet: a
                        // 1200x800 photo against a 1000x700 minimum fails because 800 < 1000.
                        if (imgLimH1 >= minWid && imgLimW1 >= minHet
                                && (photoRealName.toLowerCase().equals("jpg") || photoRealName.toLowerCase().equals("jpeg")
                                || photoRealName.toLowerCase().equals("png") || photoRealName.toLowerCase().equals("heic")
                                || photoRealName.toLowerCase().equals("heif"))
                                && imgLimH1 <= 13000 && imgLimW1 <= 13000 && threshold <= 31457280L) {
                            // The slot is filled first, then the photo's counter raised.
                            SelectedPhotos.selected.add(temp);
                            temp.slot = rgx_x;
                            selectStatus.get(0).set(rgx_x, Boolean.TRUE);

                            if (sourceType == 0) {
                                sel.selected = true;
                                sel.selectCount++;
                            } else {
                                selectedInfo.selectCount++;
                            }
                        }
                    }
                    // The row of the photo at position i gives its header position through count.
                    updateHeaderCheck(items.get(findItemPosition(i)).count);
                }
                // Both refreshes run; the strip and the preview are updated according to
                // previewExpanded.
                updateSelectedInfo();
                updateGridAdapter();
                if (previewExpanded) {
                    updatePreviewImage();
                } else {
                    updateSelectedInfo();
                }
                // Silent mode ends after one full pass.
                autoSelecting = false;
                return;
            }

            // Single-step mode: only the photo at currentIndex is checked in this call.
            SelectedPhoto temp = new SelectedPhoto();
            PhotoEntry sel;
            Photo selectedInfo;
            int imgLimW1;
            int imgLimH1;
            String w;
            String realName;
            long threshold;

            // Local photos read dimensions from the file when unknown; SNS photos use stored
            // dimensions and their local file path, which the warning dialog lists.
            if (sourceType == 0)
            {
                sel = PhotoStore.photos.elementAt(photoIndexes.get(currentIndex).intValue());
                temp.photoId = sel.id;
                temp.sourceType = 0;

                // Zero sizes mean not loaded yet, so they are read before the checks.
                if (sel.width == 0 || sel.height == 0)
                {
                    sel.loadSize();
                    sel.orientation = ImageUtils.readOrientation(sel.path);
                }

                imgLimW1 = sel.width;
                imgLimH1 = sel.height;
                w = sel.extension;
                realName = sel.path;
                threshold = sel.fileSize;
                selectedInfo = null;
            }
            else
            {
                selectedInfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
                temp.photoId = selectedInfo.id;
                temp.sourceType = sourceType;

                imgLimW1 = selectedInfo.width;
                imgLimH1 = selectedInfo.height;
                w = selectedInfo.extension;
                realName = StoragePaths.sharePlatformDirs[temp.sourceType] + selectedInfo.fileName;
                // SNS photos get the threshold itself as their size, so they never fail the size
                // check.
                threshold = 31457280L;
                sel = null;
            }

            // The first free slot across all pages decides which minimum size applies.
            int rgx_x = 0, rgx_y = 0;
            outer:
            for (int i = 0; i < selectStatus.size(); i++)
            {
                for (int j = 0; j < selectStatus.get(i).size(); j++)
                {
                    if (!selectStatus.get(i).get(j))
                    {
                        rgx_x = j;
                        rgx_y = i;
                        break outer;
                    }
                }
            }

            int minWid = sizeLimits.get(rgx_y).get(rgx_x).first;
            int minHet = sizeLimits.get(rgx_y).get(rgx_x).second;

            // A dialog is prepared in case this photo fails; it is shown only if a reason is
            // added.
            ImportWarningDialog dlg = new ImportWarningDialog(this);
            dlg.fromSns = temp.sourceType != 0;

            // A photo already selected is not checked again and the run moves to the next.
            if (!SelectedPhotos.contains(SelectedPhotos.selected, temp)) {
                // imgLimW1 becomes the shorter side
                if (imgLimW1 > imgLimH1) {
                    int tmp = imgLimW1;
                    imgLimW1 = imgLimH1;
                    imgLimH1 = tmp;
                }
                // Here imgLimW1 holds the shorter side and is compared with minWid: a 1200x800
                // photo against a 700x1000 minimum passes, since 800 >= 700 and 1200 >= 1000.
                if (w.toLowerCase().equals("jpg") || w.toLowerCase().equals("jpeg") || w.toLowerCase().equals("png")
                        || w.toLowerCase().equals("heic") || w.toLowerCase().equals("heif"))
                {
                    // The checks run in order (format, minimum size, the 13000 cap, file size) and
                    // the first failure sets the dialog reason.
                    if (imgLimW1 >= minWid && imgLimH1 >= minHet)
                    {
                        if (imgLimW1 <= 13000 && imgLimH1 <= 13000)
                        {
                            // An oversized file gets reason "SIZE".
                            if (threshold > 31457280L)
                            {
                                dlg.paths.add(realName);
                                dlg.reasons.add("SIZE");
                            }
                            else
                            {
                                // Passing photos raise their counter, take the slot and are added
                                // to the shared list.
                                if (temp.sourceType == 0)
                                {
                                    sel.selected = true;
                                    sel.selectCount++;
                                }
                                else
                                {
                                    selectedInfo.selectCount++;
                                }
                                temp.page = rgx_y;
                                temp.slot = rgx_x;
                                SelectedPhotos.selected.add(temp);
                                selectStatus.get(rgx_y).set(rgx_x, Boolean.TRUE);
                                // The header of the photo just taken is checked again.
                                updateHeaderCheck(items.get(findItemPosition(currentIndex)).count);
                                // The run stops once the end is reached or every slot is filled;
                                // otherwise it recurses, so each consecutive passing photo adds
                                // one call to the stack.
                                if (++currentIndex >= itemCount || SelectedPhotos.selected.size() >= requiredCount) {
                                    autoSelecting = false;
                                    updateGridAdapter();
                                    if (previewExpanded)
                                        updatePreviewImage();
                                    else
                                        updateSelectedInfo();
                                    return;
                                }
                                // Returning from the recursive call falls through to the dialog
                                // check below, which finds the dialog empty because this photo
                                // passed.
                                autoSelectFrom(currentIndex);
                            }
                        }
                        else
                        {
                            // A side over 13000 gets reason "HIGH".
                            dlg.paths.add(realName);
                            dlg.reasons.add("HIGH");
                        }
                    }
                    else
                    {
                        // Too small for the slot gets reason "LOW".
                        dlg.paths.add(realName);
                        dlg.reasons.add("LOW");
                    }
                }
                else
                {
                    // Any extension other than jpg, jpeg, png, heic or heif gets reason "PNG".
                    dlg.paths.add(realName);
                    dlg.reasons.add("PNG");
                }
            }
            else
            {
                // An already selected photo moves the run on and can end it when the end is
                // reached or the list is full.
                if (++currentIndex >= itemCount || SelectedPhotos.selected.size() >= requiredCount)
                {
                    autoSelecting = false;
                    updateGridAdapter();
                    if (previewExpanded)
                        updatePreviewImage();
                    else
                        updateSelectedInfo();
                    return;
                }
                // currentIndex was already advanced, so the skipped photo's header is read at
                // currentIndex - 1.
                updateHeaderCheck(items.get(findItemPosition(currentIndex - 1)).count);
                autoSelectFrom(currentIndex);
            }

            // A failing photo stops the chain here; it resumes when the dialog is dismissed.
            if (dlg.paths.size() > 0)
            {
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ImportWarningDialog dlg = (ImportWarningDialog) dialog;

                        // Cancel ends the whole run with no further refresh.
                        if (dlg.cancelled)
                            return;

                        // The failing photo's header is checked again, then the run moves past
                        // that photo.
                        updateHeaderCheck(items.get(findItemPosition(currentIndex)).count);
                        int next = ++currentIndex;

                        // Apply-to-all switches the rest of the run to silent mode, which starts
                        // again from position 0.
                        if (dlg.applyToAll)
                            autoSelecting = true;
                        else
                            autoSelecting = false;

                        // More photos and free slots: the run continues from the next position.
                        if (next < itemCount && SelectedPhotos.selected.size() < requiredCount) {
                            autoSelectFrom(currentIndex);
                            return;
                        }
                        // Otherwise the run ends with a refresh of the grid and of the preview or
                        // strip.
                        autoSelecting = false;
                        updateGridAdapter();
                        if (previewExpanded)
                            updatePreviewImage();
                        else
                            updateSelectedInfo();
                    }
                });
            }
            return;
        }

        // Reached only when there was nothing to do at entry.
        updateGridAdapter();
        if (previewExpanded)
            updatePreviewImage();
        else
            updateSelectedInfo();
    }

    /**
     * Runs a header's auto-fill off the main thread: doInBackground walks pendingHeader's photos,
     * pendingCount photos from the end, and takes those that pass the checks. onPostExecute shows
     * dlg when it holds a pendingPhoto, and that dialog's dismiss may add the photo and starts a
     * new task for the rest.
     */
    public class AutoFillTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute on the main thread, with its dismiss listener attached before
         * any show.
         */
        public ImageWarningDialog dlg;

        private AutoFillTask() {
        }

        @Override
        public void onPreExecute() {
            // The loading layer covers the screen while the task runs.
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            // pendingPhoto starts null, and onPostExecute shows the dialog only when it is set.
            dlg = new ImageWarningDialog(SinglePageSelectImageActivity.this);
            dlg.fromSns = false;
            dlg.pendingPhoto = null;

            // Dismissing the dialog always consumes one pending photo and starts another task,
            // whether or not the photo was accepted.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog dlg = (ImageWarningDialog) dialog;

                    // A confirmed photo takes the first free slot and is marked low resolution,
                    // since it was accepted through a warning.
                    if (dlg.confirmed)
                    {
                        int rgx_x = 0, rgx_y = 0;
                        outer:
                        for (int i = 0; i < selectStatus.size(); i++)
                        {
                            for (int j = 0; j < selectStatus.get(i).size(); j++)
                            {
                                if (!selectStatus.get(i).get(j))
                                {
                                    rgx_y = i;
                                    rgx_x = j;
                                    break outer;
                                }
                            }
                        }

                        // The dialog carries the photo it warned about.
                        PhotoEntry entry = dlg.pendingPhoto;

                        entry.selected = true;
                        entry.selectCount++;

                        SelectedPhoto temp = new SelectedPhoto();
                        temp.sourceType = sourceType;
                        temp.photoId = entry.id;
                        // Low resolution marks a photo accepted despite a warning;
                        // updatePreviewImage copies the flag to the ImageItem.
                        temp.lowResolution = true;
                        temp.page = rgx_y;
                        temp.slot = rgx_x;
                        SelectedPhotos.selected.add(temp);

                        selectStatus.get(rgx_y).set(rgx_x, Boolean.TRUE);

                        if (dlg.applyToAll)
                            autoSelecting = true;
                        else
                            autoSelecting = false;
                    }

                    // One pending photo is consumed whether the dialog was confirmed or not.
                    pendingCount--;
                    // A task instance runs only once, so continuing needs a new one.
                    new AutoFillTask().execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... params) {
            // A full selection skips all work, leaving pendingCount as it was.
            if (SelectedPhotos.selected.size() != requiredCount) {
                // Each pass handles one photo and lowers pendingCount by exactly one, in whichever
                // branch it ends.
                while (pendingCount > 0)
                {
                    ArrayList<Integer> positionsInHeader = pendingHeader.selectedIndices;
                    // With 5 photos and pendingCount 5 this reads position 0, then 1 as the count
                    // falls to 4, and so on.
                    int itemIndex = positionsInHeader.get(positionsInHeader.size() - pendingCount).intValue();
                    // The group position refers to an adapter row, whose data is the photo index
                    // in the current source.
                    int index = adapter.getData().get(itemIndex).data;

                    SelectedPhoto temp = new SelectedPhoto();
                    temp.sourceType = sourceType;
                    PhotoEntry sel;
                    Photo selectedInfo;

                    // The local source reads PhotoStore; others read the SNS source list.
                    if (sourceType == 0)
                    {
                        sel = PhotoStore.photos.elementAt(index);
                        temp.photoId = sel.id;
                        selectedInfo = null;
                    }
                    else
                    {
                        selectedInfo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(index);
                        temp.photoId = selectedInfo.id;
                        sel = null;
                    }

                    // Photos already selected are skipped and only consume their count.
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, temp) < 0)
                    {
                        // Zero sizes mean not loaded yet, so they are read from the file.
                        if (sel.width == 0 || sel.height == 0)
                        {
                            sel.loadSize();
                            sel.orientation = ImageUtils.readOrientation(sel.path);
                        }
                        int imgLimW1 = sel.width;
                        int imgLimH1 = sel.height;
                        // Rotation is read from the file path to orient the size check.
                        int r = FileDownloader.getRotation(sel.path);
                        // A stored landscape size on a photo rotated 90 or 270 degrees is swapped:
                        // 4000x3000 rotated 90 is checked as 3000x4000.
                        if (90 == r || 270 == r)
                        {
                            if (sel.width > sel.height)
                            {
                                imgLimH1 = sel.width;
                                imgLimW1 = sel.height;
                            }
                        }

                        String w;
                        long threshold;
                        // Local photos supply their extension and file size; SNS photos use stored
                        // sizes and get the threshold as size.
                        if (temp.sourceType == 0)
                        {
                            if (sel.width == 0 || sel.height == 0)
                            {
                                sel.loadSize();
                                sel.orientation = ImageUtils.readOrientation(sel.path);
                            }
                            w = sel.extension;
                            threshold = sel.fileSize;
                        }
                        else
                        {
                            imgLimW1 = selectedInfo.width;
                            imgLimH1 = selectedInfo.height;
                            w = selectedInfo.extension;
                            String realName = StoragePaths.sharePlatformDirs[temp.sourceType] + selectedInfo.fileName;
                            // For SNS photos the thumbnail download to the local path plus "_.jpg"
                            // starts here, before the checks.
                            new CopyFileTask(selectedInfo.thumbnailUrl, MathHelper.concat(realName, "_.jpg")).execute();
                            threshold = 31457280L;
                        }

                        // Negative sizes make the format "UNKNOWN", which fails every format
                        // check.
                        if (imgLimW1 < 0 || imgLimH1 < 0)
                            w = "UNKNOWN";

                        // The first free slot decides the minimum size and is where the photo
                        // goes.
                        int rgx_x = 0, rgx_y = 0;
                        outer:
                        for (int i = 0; i < selectStatus.size(); i++)
                        {
                            for (int j = 0; j < selectStatus.get(i).size(); j++)
                            {
                                if (!selectStatus.get(i).get(j))
                                {
                                    rgx_y = i;
                                    rgx_x = j;
                                    break outer;
                                }
                            }
                        }

                        // Minimum width and height of that slot.
                        int minWid = sizeLimits.get(rgx_y).get(rgx_x).first;
                        int minHet = sizeLimits.get(rgx_y).get(rgx_x).second;

                        // In silent mode any photo with an accepted format, sides within 13000 and
                        // a size within the threshold is taken, and one below the slot's minimum
                        // is only flagged as low resolution.
                        if (autoSelecting)
                        {
                            // A failed format, dimension or size check skips the photo, consuming
                            // its count.
                            if (!w.toLowerCase().equals("jpg") && !w.toLowerCase().equals("jpeg")
                                    && !w.toLowerCase().equals("png") && !w.toLowerCase().equals("heic")
                                    && !w.toLowerCase().equals("heif") || imgLimW1 > 13000 || imgLimH1 > 13000
                                    || threshold > 31457280L)
                            {
                                pendingCount--;
                            }
                            else
                            {
                                // The photo's counter is raised on the background thread, before
                                // the list change below is posted.
                                if (temp.sourceType == 0)
                                {
                                    sel.selected = true;
                                    sel.selectCount++;
                                }
                                else
                                {
                                    selectedInfo.selectCount++;
                                }

                                // Photos below the slot minimum are still taken but flagged.
                                if (imgLimW1 < minWid || imgLimH1 < minHet)
                                    temp.lowResolution = true;

                                temp.page = rgx_y;
                                temp.slot = rgx_x;
                                // Changes to the shared selection list and the slot table are
                                // posted to the main thread through onMainThread.
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(temp);
                                selectStatus.get(temp.page).set(temp.slot, Boolean.TRUE);
                                });
                                // The count drops once per photo taken.
                                pendingCount--;
                                if (SelectedPhotos.selected.size() == requiredCount)
                                    return null;
                            }
                            // Silent mode never reaches the strict checks below.
                            continue;
                        }

                        // Outside silent mode only photos passing every check, the slot minimum
                        // included, are taken; any other photo is skipped without a dialog.
                        if ((w.toLowerCase().equals("jpg") || w.toLowerCase().equals("jpeg") || w.toLowerCase().equals("png")
                                || w.toLowerCase().equals("heic") || w.toLowerCase().equals("heif"))
                                && imgLimW1 <= 13000 && imgLimH1 <= 13000 && threshold <= 31457280L
                                && imgLimW1 >= minWid && imgLimH1 >= minHet)
                        {
                            if (temp.sourceType == 0)
                            {
                                sel.selected = true;
                                sel.selectCount++;
                            }
                            else
                            {
                                selectedInfo.selectCount++;
                            }
                            if (imgLimW1 < minWid || imgLimH1 < minHet)
                                temp.lowResolution = true;

                            // Page and slot are recorded on the entry before it is posted.
                            temp.page = rgx_y;
                            temp.slot = rgx_x;
                            onMainThread(() -> {
                            SelectedPhotos.selected.add(temp);
                            selectStatus.get(temp.page).set(temp.slot, Boolean.TRUE);
                            });
                            pendingCount--;
                            if (SelectedPhotos.selected.size() == requiredCount)
                                return null;
                            continue;
                        }
                    }
                    // Photos skipped for any reason still consume one pending count.
                    pendingCount--;
                }
            }
            // The loop also ends when pendingCount reaches 0.
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The loading layer is removed before any dialog appears.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0);

            // The dialog appears only when a photo is waiting for the user's decision.
            if (dlg.pendingPhoto != null)
                dlg.show();

            // When the group is done or every slot is taken, silent mode ends and the header of
            // the group's first photo is refreshed along with the grid and strip.
            if (pendingCount == 0 || SelectedPhotos.selected.size() == requiredCount) {
                autoSelecting = false;
                // selectedIndices holds row positions; that row's count is its header's position.
                updateHeaderCheck(items.get(pendingHeader.selectedIndices.get(0).intValue()).count);
                updateGridAdapter();
                updateSelectedInfo();
            }
        }
    }

    /**
     * Downloads one thumbnail to target unless the file already exists, showing the copying
     * animation and blocking grid clicks meanwhile; afterwards the preview or strip is refreshed
     * so the new file appears.
     */
    public class CopyFileTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String target;

        public CopyFileTask(String url, String target) {
            this.url = url;
            this.target = target;
        }

        @Override
        public void onPreExecute() {
            // The overlay exists only in some layouts, so its presence is checked.
            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            // Starts applyHandler's frame loop, stopped again in onPostExecute.
            applyHandler.sendEmptyMessage(0);

            // Blocks taps on photos and close buttons until the download ends.
            clickEnabled = false;
        }

        @Override
        public Void doInBackground(Void... params) {
            // An existing file is not downloaded again; a failed download is only logged, and
            // onPostExecute still runs.
            if (!new File(target).exists())
            {
                try
                {
                    FileDownloader.download(url, target);
                    // A short pause after the download before the preview is drawn from the new
                    // file.
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The overlay is hidden whether or not the download succeeded.
            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.GONE);

            // Stops the animation loop started in onPreExecute.
            applyHandler.removeMessages(0);

            // Products needing one photo have no preview to refresh.
            if (requiredCount > 1)
            {
                if (previewExpanded)
                    updatePreviewImage();
                else
                    updateSelectedInfo();
            }
            // Grid clicks work again once the file is in place or the download has failed.
            clickEnabled = true;
        }
    }

    /**
     * Sets a header's checked flag: true only when every photo row in its group has at least one
     * selection from the current source. A group with no rows ends with i == 0 == size and counts
     * as checked.
     */
    public final void updateHeaderCheck(int spannedIndex)
    {
        // spannedIndex must be the position of a header row in items.
        SelectableItem<Integer> header = items.get(spannedIndex);
        int i;
        // The loop stops at the first photo with no selection, so i ends below size exactly when
        // some photo is unselected.
        for (i = 0; i < header.selectedIndices.size(); i++) {
            // 하나라도 선택되지 않은 사진이 있으면 중단
            int index = items.get(header.selectedIndices.get(i)).data.intValue();
            // Photos are matched by id together with the current sourceType, as in every selection
            // lookup.
            int source = sourceType;
            Long photoIdToCheck = source == 0 ? PhotoStore.photos.elementAt(index).id
                    : SelectedPhotos.sources.elementAt(source).photos.elementAt(index).id;

            // A linear search through the shared list for this photo.
            int num = -1;
            ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
            for (int yt = 0; yt < selectedPhotos.size(); yt++) {
                if (selectedPhotos.get(yt).photoId.equals(photoIdToCheck) && selectedPhotos.get(yt).sourceType == source) {
                    num = yt;
                    break;
                }
            }

            // One unselected photo is enough to leave the header unchecked.
            if (num < 0) {
                break;
            }
        }

        if (i != header.selectedIndices.size()) { // 선택되지 않은 것이 있음.
            header.checked = false;
        } else
            header.checked = true;
    }

    // position of the grid item that shows photoIndexes[index]
    public final int findItemPosition(int index) {
        // A photo with no row leaves the result 0, the first row, which for the local source is a
        // header.
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            // Compares with the value in photoIndexes at index, so index is a position in
            // photoIndexes and the result a position in items.
            if (items.get(i).itemType == BaseHeaderAdapter.TYPE_DATA && photoIndexes.get(index).equals(items.get(i).data)) {
                position = i;
                break;
            }
        }
        // Found by a linear scan over all rows.
        return position;
    }

    /**
     * Renders the product preview from page 0's slots: each slot gets an ImageItem built from the
     * selection placed in it, or null when free, then the product's renderer draws them and the
     * result is shown in previewImage. xbanner and mugCup are drawn inline with every frame offset
     * by 8 units; tumbler and photobtn use the static renderers.
     */
    public final void updatePreviewImage() {
        // One entry per slot, in slot order, matching the renderers' one-entry-per-frame rule.
        ArrayList<ImageItem> imageItems = ListFactory.newList();
        for (int i = 0; i < requiredCount; i++) {
            ImageItem item = null;
            // Only filled slots look up a selection.
            if (selectStatus.get(0).get(i))
            {
                SelectedPhoto temp = new SelectedPhoto();
                // The loop ends at the first selection whose slot is i.
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    temp = SelectedPhotos.selected.get(j);
                    if (temp.slot == i)
                        break;
                }

                // Each call builds fresh items, so the "_.jpg" suffix the renderers add to SNS
                // paths is applied once per item.
                item = new ImageItem();
                item.lowResolution = temp.lowResolution;

                // Local photos take their path from PhotoStore and are prepared here; the
                // renderers prepare and fit them again.
                if (temp.sourceType == 0)
                {
                    PhotoEntry sel = PhotoStore.getPhoto(temp.photoId);
                    String realName = sel.path;
                    if (realName != null)
                        item.path = realName;

                    item.id = sel.id;
                    item.fromSns = false;
                    // prepare is called before the item is handed to a renderer.
                    item.prepare();
                    imageItems.add(item);
                }
                else if (SelectedPhotos.sources.elementAt(temp.sourceType).photos.size() > temp.photoId.intValue())
                {
                    Photo selectedInfo = SelectedPhotos.sources.elementAt(temp.sourceType).photos
                            .elementAt(temp.photoId.intValue());

                    // The base local file name; the renderer adds "_.jpg" to reach the downloaded
                    // thumbnail.
                    String realName = StoragePaths.sharePlatformDirs[temp.sourceType] + selectedInfo.fileName;
                    if (realName != null)
                        item.path = realName;
                    item.id = selectedInfo.id;
                    // fromSns tells the renderers to use the thumbnail file.
                    item.fromSns = true;

                    imageItems.add(item);
                }
            } else {
                // A free slot adds null, drawn as a placeholder.
                imageItems.add(item);
            }
        }

        Bitmap b;

        // The xbanner preview is drawn here at the layout's own size.
        if (productName.equals("xbanner"))
        {
            CouponBook layout = xbannerData;
            AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
            try {
                // FileRegistry.sumScaled gets the page size with 8, 8 and 1, and the result sizes
                // the canvas that holds frames offset by 8.
                float width = FileRegistry.sumScaled(layout.width, 8.0F, 8.0F, 1.0F);
                float height = FileRegistry.sumScaled(layout.height, 8.0F, 8.0F, 1.0F);
                b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#b3b3b3"));
                canvas.drawRect(0.0F, 0.0F, width, height, paint);
                // Frames are drawn in list order, each from the item of the same index.
                for (int i = 0; i < layout.frames.size(); i++) {
                    // Each frame is shifted by 8 on both axes, matching the canvas size above.
                    float left = (layout.frames.get(i).left + 8.0F) * 1.0F;
                    float top = (layout.frames.get(i).top + 8.0F) * 1.0F;
                    float frameWidth = layout.frames.get(i).width * 1.0F;
                    float frameHeight = layout.frames.get(i).height * 1.0F;
                    // Frame size is capped at the page size; the position is not adjusted.
                    float maxWidth = layout.width * 1.0F;
                    if (frameWidth > maxWidth) {
                        frameWidth = maxWidth;
                    }
                    float maxHeight = layout.height * 1.0F;
                    if (frameHeight > maxHeight) {
                        frameHeight = maxHeight;
                    }
                    ImageItem imageItem = imageItems.get(i);
                    // Empty slots get a plain light rectangle without the border the static
                    // renderers draw.
                    if (imageItem == null) {
                        paint.setColor(Color.parseColor("#e6e6e6"));
                        canvas.drawRect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight), paint);
                    } else {
                        // SNS items are drawn from the "_.jpg" thumbnail.
                        if (imageItem.fromSns) {
                            imageItem.path = imageItem.path + "_.jpg";
                        }
                        if (new File(imageItem.path).exists()) {
                            // xbanner and mugCup items are always refitted to their frame here.
                            imageItem.prepare();
                            imageItem.fitToFrame(layout.frames.get(i).width, layout.frames.get(i).height);
                            // Decoded with 128, as in the photobtn renderer.
                            Bitmap source = FileDownloader.decodeSampledBitmap(imageItem.path, 128, (int) imageItem.rotation);
                            float scale = (float) source.getWidth() / imageItem.width;
                            float cropLeft = imageItem.left;
                            int srcLeft = (int) (cropLeft * scale);
                            float cropTop = imageItem.top;
                            int srcTop = (int) (cropTop * scale);
                            int srcWidth = (int) ((imageItem.right - cropLeft) * scale);
                            int srcHeight = (int) ((imageItem.bottom - cropTop) * scale);
                            if (srcLeft < 0) {
                                srcLeft = 0;
                            }
                            if (srcTop < 0) {
                                srcTop = 0;
                            }
                            if (srcLeft + srcWidth > source.getWidth()) {
                                srcWidth = source.getWidth() - srcLeft;
                            }
                            if (srcTop + srcHeight > source.getHeight()) {
                                srcHeight = source.getHeight() - srcTop;
                            }
                            canvas.drawBitmap(source, new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop),
                                    new Rect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight)), antiAliasPaint);
                            source.recycle();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                b = null;
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
        }
        else if (productName.equals("tumbler"))
        {
            // The tumbler renderer refits every item and returns null on failure.
            b = drawTumblerPreview(tumblerData, imageItems, true);
        }
        else if (productName.equals("mugCup"))
        {
            // mugCup is drawn like xbanner, reading imageFrames and their x and y instead of
            // frames with left and top.
            BookData layout = mugCupData;
            AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
            try {
                // The same canvas size rule as xbanner, applied to pageWidth and pageHeight.
                float width = FileRegistry.sumScaled(layout.pageWidth, 8.0F, 8.0F, 1.0F);
                float height = FileRegistry.sumScaled(layout.pageHeight, 8.0F, 8.0F, 1.0F);
                b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#b3b3b3"));
                canvas.drawRect(0.0F, 0.0F, width, height, paint);
                // Frames are matched to items by index.
                for (int i = 0; i < layout.imageFrames.size(); i++) {
                    // The same 8-unit offset as the xbanner branch.
                    float left = (layout.imageFrames.get(i).x + 8.0F) * 1.0F;
                    float top = (layout.imageFrames.get(i).y + 8.0F) * 1.0F;
                    float frameWidth = layout.imageFrames.get(i).width * 1.0F;
                    float frameHeight = layout.imageFrames.get(i).height * 1.0F;
                    float maxWidth = layout.pageWidth * 1.0F;
                    if (frameWidth > maxWidth) {
                        frameWidth = maxWidth;
                    }
                    float maxHeight = layout.pageHeight * 1.0F;
                    if (frameHeight > maxHeight) {
                        frameHeight = maxHeight;
                    }
                    ImageItem imageItem = imageItems.get(i);
                    // Empty slots get a plain light rectangle.
                    if (imageItem == null) {
                        paint.setColor(Color.parseColor("#e6e6e6"));
                        canvas.drawRect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight), paint);
                    } else {
                        if (imageItem.fromSns) {
                            imageItem.path = imageItem.path + "_.jpg";
                        }
                        if (new File(imageItem.path).exists()) {
                            imageItem.prepare();
                            imageItem.fitToFrame(layout.imageFrames.get(i).width, layout.imageFrames.get(i).height);
                            Bitmap source = FileDownloader.decodeSampledBitmap(imageItem.path, 128, (int) imageItem.rotation);
                            float scale = (float) source.getWidth() / imageItem.width;
                            float cropLeft = imageItem.left;
                            int srcLeft = (int) (cropLeft * scale);
                            float cropTop = imageItem.top;
                            int srcTop = (int) (cropTop * scale);
                            int srcWidth = (int) ((imageItem.right - cropLeft) * scale);
                            int srcHeight = (int) ((imageItem.bottom - cropTop) * scale);
                            if (srcLeft < 0) {
                                srcLeft = 0;
                            }
                            if (srcTop < 0) {
                                srcTop = 0;
                            }
                            if (srcLeft + srcWidth > source.getWidth()) {
                                srcWidth = source.getWidth() - srcLeft;
                            }
                            if (srcTop + srcHeight > source.getHeight()) {
                                srcHeight = source.getHeight() - srcTop;
                            }
                            canvas.drawBitmap(source, new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop),
                                    new Rect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight)), antiAliasPaint);
                            source.recycle();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                b = null;
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
        }
        else if (productName.equals("photobtn"))
        {
            // The photobtn renderer draws at twice the layout size and refits every item.
            b = drawPhotoBtnPreview(photoBtnData, imageItems, true);
        }
        else
        {
            // An unknown product produces no preview.
            b = null;
        }

        // When rendering fails, the previous preview stays on screen.
        if (b != null && !b.isRecycled())
        {
            previewImage.setImageBitmap(b);
        }
        // The view's bounds follow the bitmap's aspect ratio.
        previewImage.setAdjustViewBounds(true);

        // 35 dp of padding on the left and right, converted to pixels.
        int padding = FileDownloader.dpToPx(this, 35.0F);
        previewImage.setPadding(padding, 0, padding, 0);
    }

    /**
     * Creates the grid on first use (adapter, three-column layout manager, tap and long-press
     * handlers, header decoration, scroll listener) and afterwards only notifies the adapter; for
     * products needing more than one photo the preview is redrawn on every call.
     */
    public final void updateGridAdapter() {
        // Read before the adapter exists, so the scroll listener is added on the first call only.
        boolean firstCall = adapter == null;
        if (adapter == null) {
            // The adapter wraps items directly, so later rebuilds of items show after
            // notifyDataSetChanged.
            adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                @Override
                public void addItemTypes() {
                    // Header rows and photo rows use separate layouts.
                    addItemType(BaseHeaderAdapter.TYPE_HEADER, R.layout.item_pinned_header);
                    addItemType(BaseHeaderAdapter.TYPE_DATA, R.layout.item_duplication_data);
                }

                @Override
                public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
                    // Binding depends on the row's view type.
                    int itemViewType = helper.getItemViewType();
                    if (itemViewType == BaseHeaderAdapter.TYPE_HEADER) {
                        // Products needing one photo hide the header's select-all icon.
                        if (requiredCount == 1)
                            helper.getView(R.id.imgAll).setVisibility(View.GONE);
                        else
                            helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                        helper.setText(R.id.txt_header, item.label);
                    } else if (itemViewType == 2) {
                        // The photo index stored in the row, read against the current source.
                        int real = item.data;
                        int source = sourceType;
                        Boolean show;
                        Long photoIdToCheck;
                        String url;
                        PhotoEntry entry;
                        Photo selectedInfo;
                        if (source == 0)
                        {
                            entry = PhotoStore.photos.elementAt(real);
                            url = TextBuilder.startingWith("file://").append(entry.path).toString();
                            photoIdToCheck = entry.id;
                            // Only local photos carry a visibility flag; SNS rows use null and
                            // always show.
                            show = entry.visible;
                            selectedInfo = null;
                        }
                        else
                        {
                            selectedInfo = SelectedPhotos.sources.elementAt(source).photos.elementAt(real);
                            url = selectedInfo.thumbnailUrl;
                            photoIdToCheck = selectedInfo.id;
                            show = null;
                            entry = null;
                        }
                        // Searches the shared list for a selection of this photo from this source.
                        int pos = -1;
                        ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
                        for (int i = 0; i < selectedPhotos.size(); i++)
                        {
                            if (selectedPhotos.get(i).photoId.equals(photoIdToCheck) && selectedPhotos.get(i).sourceType == source)
                            {
                                pos = i;
                                break;
                            }
                        }
                        // Selected photos show the close and fill overlays.
                        if (pos >= 0)
                        {
                            helper.setVisible(R.id.iv_close, true);
                            helper.setVisible(R.id.iv_fill, true);

                            // A photo used in more than one slot shows "+n" with its selectCount;
                            // 1 or less hides the count.
                            if (sourceType == 0)
                            {
                                if (entry.selectCount <= 1)
                                {
                                    helper.setVisible(R.id.tv_count, false);
                                }
                                else
                                {
                                    helper.setVisible(R.id.iv_close, true);
                                    String txt = "+" + entry.selectCount;
                                    helper.setText(R.id.tv_count, txt);
                                }
                            }
                            else if (selectedInfo.selectCount <= 1)
                            {
                                helper.setVisible(R.id.tv_count, false);
                            }
                            else
                            {
                                helper.setVisible(R.id.iv_close, true);
                                String txt = "+" + selectedInfo.selectCount;
                                helper.setText(R.id.tv_count, txt);
                            }
                        }
                        else
                        {
                            // Unselected photos hide all three overlays.
                            helper.setVisible(R.id.iv_close, false);
                            helper.setVisible(R.id.tv_count, false);
                            helper.setVisible(R.id.iv_fill, false);
                        }

                        // Clicks on the close icon reach onItemChildClick.
                        helper.addOnClickListener(R.id.iv_close);

                        // Photos marked not visible collapse to zero size and skip image loading.
                        if (show != null && !show)
                        {
                            // Only a visible cell is collapsed; a hidden one is left as it is.
                            if (helper.itemView.getVisibility() == View.VISIBLE)
                            {
                                helper.itemView.setVisibility(View.GONE);
                                helper.itemView.setLayoutParams(hiddenLayoutParams);
                            }
                            return;
                        }
                        // Recycled cells may have been collapsed earlier, so full size and
                        // visibility are restored each time.
                        helper.itemView.setVisibility(View.VISIBLE);
                        helper.itemView.setLayoutParams(thumbLayoutParams);
                        // Thumbnails load through the shared image loader with the base activity's
                        // display options.
                        imageLoader.displayImage(url, (ImageView) helper.getView(R.id.iv_animal),
                                displayOptions, null);
                    }
                }
            };

            // Three columns, vertical scrolling.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            // Tap, child tap and long press on grid rows are handled by this touch listener.
            OnItemClickListener itemClickListener = new OnItemClickListener()
            {
                @Override
                public void onItemChildClick(BaseQuickAdapter baseAdapter, View v, int position) {
                    super.onItemChildClick(baseAdapter, v, position);
                    // Close icon: removes the most recent selection of this photo and frees its
                    // slot.
                    if (v.getId() == R.id.iv_close) {
                        // Read before the clickEnabled check, which only gates the removal.
                        int real = adapter.getData().get(position).data;
                        // Ignored while a thumbnail download runs.
                        if (!clickEnabled)
                            return;

                        int source = sourceType;
                        PhotoEntry entry;
                        Photo selectedInfo = null;
                        Long photoIdToCheck;

                        // Local and SNS photos are looked up as during binding.
                        if (source == 0) {
                            entry = PhotoStore.photos.elementAt(real);
                            photoIdToCheck = entry.id;
                        } else {
                            selectedInfo = SelectedPhotos.sources.elementAt(source).photos.elementAt(real);
                            photoIdToCheck = selectedInfo.id;
                            entry = null;
                        }

                        int num = -1;
                        ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
                        // Searches from the end, so the latest selection of the photo is removed
                        // and earlier slots keep theirs.
                        for (int i = selectedPhotos.size() - 1; i >= 0; i--)
                        {
                            if (selectedPhotos.get(i).photoId.equals(photoIdToCheck) && selectedPhotos.get(i).sourceType == source)
                            {
                                num = i;
                                break;
                            }
                        }

                        SelectedPhoto temp = SelectedPhotos.selected.get(num);

                        // Local photos lose their selected flag when the counter reaches 0; SNS
                        // photos only lower the counter.
                        if (temp.sourceType == 0)
                        {
                            if (--entry.selectCount == 0)
                                entry.selected = false;
                        }
                        else
                        {
                            selectedInfo.selectCount--;
                        }

                        // The entry leaves the shared list and its page and slot become free.
                        SelectedPhotos.remove(SelectedPhotos.selected, temp);
                        selectStatus.get(temp.page).set(temp.slot, Boolean.FALSE);
                        // The row's count is its header's position.
                        updateHeaderCheck(items.get(position).count);
                        updateGridAdapter();
                        if (!previewExpanded)
                            updateSelectedInfo();
                    }
                }

                @Override
                public void onItemClick(BaseQuickAdapter baseAdapter, View v, final int position) {
                    super.onItemClick(baseAdapter, v, position);

                    // Header rows toggle their group (only for products needing more than one
                    // photo); photo rows try to select.
                    int viewType = adapter.getItemViewType(position);
                    if (viewType == BaseHeaderAdapter.TYPE_HEADER) {
                        // A product needing one photo has no group selection.
                        if (requiredCount != 1) {
                            toggleHeaderSelection(SinglePageSelectImageActivity.this, position);
                        }
                    } else if (viewType == 2) {
                        // Read before the clickEnabled check, which gates everything that follows.
                        int real = adapter.getData().get(position).data;
                        if (!clickEnabled)
                            return;

                        // Entry built for the tapped photo; its page and slot are filled in once
                        // accepted.
                        final SelectedPhoto temp = new SelectedPhoto();
                        int source = sourceType;
                        temp.sourceType = source;
                        final PhotoEntry sel;
                        final Photo selectedInfo;

                        if (source == 0) {
                            sel = PhotoStore.photos.elementAt(real);
                            temp.photoId = sel.id;
                            selectedInfo = null;
                        } else {
                            selectedInfo = SelectedPhotos.sources.elementAt(source).photos.elementAt(real);
                            temp.photoId = selectedInfo.id;
                            sel = null;
                        }

                        // A full selection stops with a message asking for requiredCount photos.
                        if (SelectedPhotos.selected.size() == requiredCount) {
                            showMessageDialog(requiredCount + "장의 사진을 선택해 주십시오.");
                            return;
                        }

                        // SNS photos leave these at 0 until their stored sizes are read below.
                        int imgLimW1 = 0;
                        int imgLimH1 = 0;
                        // Local photos load their size when unknown.
                        if (sel != null) {
                            if (sel.width == 0 || sel.height == 0) {
                                sel.loadSize();
                                sel.orientation = ImageUtils.readOrientation(sel.path);
                            }
                            imgLimW1 = sel.width;
                            imgLimH1 = sel.height;
                            // A stored landscape size on a photo rotated 90 or 270 degrees is
                            // swapped before checking.
                            int r = FileDownloader.getRotation(sel.path);
                            if (90 == r || 270 == r)
                            {
                                if (sel.width > sel.height)
                                {
                                    imgLimH1 = sel.width;
                                    imgLimW1 = sel.height;
                                }
                            }
                        }

                        String w;
                        String realName;
                        long threshold;
                        // Local photos supply extension, path and file size.
                        if (temp.sourceType == 0) {
                            if (sel.width == 0 || sel.height == 0) {
                                sel.loadSize();
                                sel.orientation = ImageUtils.readOrientation(sel.path);
                            }
                            w = sel.extension;
                            realName = sel.path;
                            threshold = sel.fileSize;
                        } else {
                            // SNS photos use stored sizes and the threshold as their size.
                            imgLimW1 = selectedInfo.width;
                            imgLimH1 = selectedInfo.height;
                            w = selectedInfo.extension;
                            // The thumbnail download to the local path plus "_.jpg" starts at tap
                            // time, before any check, so the preview finds it later.
                            String localPath = StoragePaths.sharePlatformDirs[temp.sourceType] + selectedInfo.fileName;
                            // The dialog lists the remote URL for SNS photos.
                            realName = selectedInfo.url;
                            new CopyFileTask(selectedInfo.thumbnailUrl, MathHelper.concat(localPath, "_.jpg")).execute();
                            threshold = 31457280L;
                        }

                        // Negative sizes make the format "UNKNOWN", which fails the format check
                        // below.
                        String format = imgLimW1 < 0 || imgLimH1 < 0 ? "UNKNOWN" : w;

                        // The first free slot across all pages.
                        int rgx_x = 0, rgx_y = 0;
                        outer:
                        for (int i = 0; i < selectStatus.size(); i++)
                        {
                            for (int j = 0; j < selectStatus.get(i).size(); j++)
                            {
                                if (!selectStatus.get(i).get(j))
                                {
                                    rgx_y = i;
                                    rgx_x = j;
                                    break outer;
                                }
                            }
                        }
                        // Kept in final locals because the dismiss listener uses them.
                        final int page = rgx_y;
                        final int slot = rgx_x;
                        int minWid = sizeLimits.get(page).get(slot).first;
                        int minHet = sizeLimits.get(page).get(slot).second;

                        // The dialog is set up first and shown only if a check fails.
                        ImageWarningDialog dlg = new ImageWarningDialog(SinglePageSelectImageActivity.this);
                        // Single taps offer no apply-to-all choice.
                        dlg.showApplyAll = false;
                        if (temp.sourceType == 0) {
                            dlg.fromSns = false;
                        } else {
                            dlg.fromSns = true;
                        }

                        // The dialog receives the slot's minimum and the photo's size.
                        dlg.minWidth = minWid;
                        dlg.minHeight = minHet;
                        dlg.imageWidth = imgLimW1;
                        dlg.imageHeight = imgLimH1;

                        // A confirmed dialog takes the photo anyway, in the slot found above,
                        // marked low resolution.
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (((ImageWarningDialog) dialog).confirmed) {
                                    // the user chose to use the photo despite the warning
                                    if (temp.sourceType == 0) {
                                        sel.selected = true;
                                        sel.selectCount++;
                                    } else {
                                        selectedInfo.selectCount++;
                                    }

                                    temp.page = page;
                                    temp.slot = slot;
                                    // The flag carries over to the ImageItem in
                                    // updatePreviewImage.
                                    temp.lowResolution = true;
                                    SelectedPhotos.selected.add(temp);
                                    selectStatus.get(page).set(slot, Boolean.TRUE);

                                    // A product needing one photo starts editing as soon as that
                                    // photo is accepted.
                                    if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                                        startEditing();
                                        return;
                                    }

                                    // The tapped row's count is its header's position.
                                    updateHeaderCheck(items.get(position).count);
                                    updateGridAdapter();
                                    if (!previewExpanded)
                                        updateSelectedInfo();
                                }
                            }
                        });

                        // Checks run in order: format, sides over 13000, file size over the
                        // threshold, slot minimum. The first failure sets the dialog reason, so a
                        // 14000x9000 jpg stops at "HIGH" before its size is checked.
                        if (!format.toLowerCase().equals("jpg") && !format.toLowerCase().equals("jpeg")
                                && !format.toLowerCase().equals("png") && !format.toLowerCase().equals("heic")
                                && !format.toLowerCase().equals("heif")) {
                            dlg.paths.add(realName);
                            dlg.reasons.add("PNG");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }
                        // Sides within 13000 go on to the file size check.
                        if (imgLimW1 <= 13000 && imgLimH1 <= 13000) {
                            // An oversized file gets reason "SIZE".
                            if (threshold > 31457280L) {
                                dlg.paths.add(realName);
                                dlg.reasons.add("SIZE");
                                dlg.singleImage = true;
                                dlg.show();
                                return;
                            }
                            // A photo meeting the slot's minimum is taken at once with no dialog.
                            if (imgLimW1 >= minWid && imgLimH1 >= minHet) {
                                if (temp.sourceType == 0) {
                                    sel.selected = true;
                                    sel.selectCount++;
                                } else {
                                    selectedInfo.selectCount++;
                                }

                                temp.page = page;
                                temp.slot = slot;
                                // Taken without a warning, so it is not low resolution.
                                temp.lowResolution = false;
                                SelectedPhotos.selected.add(temp);
                                selectStatus.get(page).set(slot, Boolean.TRUE);

                                if (requiredCount == 1 && SelectedPhotos.selected.size() == 1)
                                {
                                    startEditing();
                                    return;
                                }

                                updateHeaderCheck(items.get(position).count);
                                updateGridAdapter();
                                if (!previewExpanded)
                                    updateSelectedInfo();
                                return;
                            }
                            // Below the slot minimum gets reason "LOW".
                            dlg.paths.add(realName);
                            dlg.reasons.add("LOW");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }
                        // A side over 13000 gets reason "HIGH".
                        dlg.paths.add(realName);
                        dlg.reasons.add("HIGH");
                        dlg.singleImage = true;
                        dlg.show();
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter baseAdapter, View v, int position) {
                    super.onItemLongClick(baseAdapter, v, position);
                    // Only photo rows open the zoom viewer.
                    if (adapter.getItemViewType(position) == BaseHeaderAdapter.TYPE_DATA) {
                        // A long press already used by a header only clears the flag.
                        if (longPressed) {
                            longPressed = false;
                        } else {
                            // The zoom viewer receives this photo's index in the current source.
                            int currentItem = adapter.getData().get(position).data;
                            // Local photos have their size loaded before the viewer opens.
                            if (sourceType == 0) {
                                PhotoEntry sel = PhotoStore.photos.elementAt(currentItem);
                                long imgId = sel.id;
                                if (sel.width == 0 || sel.height == 0) {
                                    sel.loadSize();
                                    sel.orientation = ImageUtils.readOrientation(sel.path);
                                }
                            }

                            Intent intent = new Intent(SinglePageSelectImageActivity.this, ImageZoomViewerDuplicationActivity.class);
                            intent.putExtra("FromSNS", sourceType);
                            intent.putExtra("IMG_COUNT", requiredCount);
                            // The viewer gets the current index list, slot table and size limits,
                            // and returns an updated slot table to onActivityResult.
                            intent.putExtra("ImageList", photoIndexes);
                            intent.putExtra("SelectStatus", selectStatus);
                            intent.putExtra("MinWidHet", sizeLimits);
                            intent.putExtra("Sel", currentItem);
                            intent.putExtra("ALLOW_EXCEPTION", false);

                            // The result comes back under REQUEST_ZOOM.
                            startActivityForResult(intent, REQUEST_ZOOM);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View v, int position) {
                }
            };
            // One touch listener serves all rows.
            recyclerView.addOnItemTouchListener(itemClickListener);

            // Header taps do nothing; a long press on a header toggles its group.
            ItemActionListener dividerItemClickListener = new ItemActionListener()
            {
                @Override
                public void onHeaderClick(View view, int x, int y) {
                }

                @Override
                public void onHeaderLongClick(View view, int x, int y) {
                    // 헤더를 길게 눌러서 전체 선택/해제
                    if (requiredCount != 1)
                    {
                        // The next photo-row long click only clears this flag.
                        longPressed = true;
                        // y is passed as the adapter position of the header.
                        toggleHeaderSelection(SinglePageSelectImageActivity.this, y);
                    }
                }
            };

            // The decoration is built with dividers off; it carries the header long-press
            // listener.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = dividerItemClickListener;
            recyclerView.addItemDecoration(dividerBuilder.build());
            // The adapter is attached after the layout manager and listeners.
            recyclerView.setAdapter(adapter);
        } else {
            // Later calls only notify, since the adapter already wraps items.
            adapter.notifyDataSetChanged();
        }

        // The preview is redrawn on every call for products needing more than one photo.
        if (requiredCount > 1) {
            updatePreviewImage();
        }

        // Added once, on the first call.
        if (firstCall)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // load more Instagram photos at the end of the list
                if (!view.canScrollVertically(1)) {
                    // At the bottom of the Instagram tab, with more than 23 photos shown, a
                    // further load starts: 96 shown raises instagramLimit to 196.
                    if (sourceType == TAB_INSTAGRAM && photoIndexes.size() > 23) {
                        // The session is read again from preferences before each load.
                        SharedPreferences sf = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        instagramSession = sf.getString("account_instagram_session", "");
                        instagramLimit = photoIndexes.size() + 100;
                        // No second load starts while one is running.
                        if (!loadingInstagram)
                            new InstagramLoadTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the selection counter text and the strip of chosen photos, creating the strip
     * adapter on first use; the strip's click removes that selection.
     */
    public final void updateSelectedInfo()
    {
        // The strip view; it gets its adapter only once.
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

        // Layouts without the counter text skip the whole update.
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
            // The text is built with font color markup around the selected count and
            // requiredCount.
            StringBuilder sb = TextBuilder.startingWith("<font color='#ffc73c'>");
            ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(sb, requiredCount, "</font>장", txtSelInfo);

            // The adapter and its click handler are made once and reused.
            if (selectedPhotoAdapter == null) {
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each strip item is tagged with its SelectedPhoto.
                        SelectedPhoto temp = (SelectedPhoto) v.getTag();
                        // Only page 0 exists, so the slot is freed there.
                        SelectedPhotos.remove(SelectedPhotos.selected, temp);
                        selectStatus.get(0).set(temp.slot, Boolean.FALSE);

                        int source = temp.sourceType;
                        // Local photos lose their flag at 0 and refresh their header through
                        // listPosition; SNS photos only lower the counter.
                        if (source == 0)
                        {
                            PhotoEntry entry = PhotoStore.getPhoto(temp.photoId);
                            if (--entry.selectCount == 0)
                                entry.selected = false;

                            // listPosition is the photo's row; that row's count is its header's
                            // position.
                            updateHeaderCheck(items.get(entry.listPosition).count);
                        }
                        else
                        {
                            // For SNS photos photoId is the position in the source list.
                            SelectedPhotos.sources.elementAt(source).photos.get(temp.photoId.intValue()).selectCount--;
                        }

                        // The grid and the strip are refreshed after every removal.
                        updateGridAdapter();
                        updateSelectedInfo();
                    }
                };
                // SelPhotoAdapter receives the click handler and the shared image loader.
                selectedPhotoAdapter = new SelPhotoAdapter(this, l, displayOptions, imageLoader);
                listView.setAdapter(selectedPhotoAdapter);
            }

            // Notified on every call so the strip follows the shared list.
            selectedPhotoAdapter.notifyDataSetChanged();

            // After 300 ms, ThumbnailLoader.fitListWidth gets the selection list, an 80 dp item
            // size and the strip, once the adapter update has been laid out.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int itemSize = FileDownloader.dpToPx(SinglePageSelectImageActivity.this, 80.0F);
                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, itemSize, listView);
                    return true;
                }

            }).sendEmptyMessageDelayed(0, 300L);
        }
    }
}
