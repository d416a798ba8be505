/*
 * Lets the user fill the frames of a photo book's spreads with pictures from the device store or
 * from a source in SelectedPhotos.sources. onCreate builds per-spread tables from bookPages:
 * selectStatus marks each frame as taken or free, and minSizes holds each frame's minimum pixels.
 * Two polling handlers then wait for the store to load and the layout to be measured. Choosing an
 * album or source fills photoIndexes, sortPhotos turns it into date-grouped rows in items, and
 * refreshPhotoGrid draws them. Taps, group toggles, select-all and AutoSelectTask put accepted
 * photos into the first free frame, updating the shared SelectedPhotos.selected and selectStatus,
 * and openMakeProduct turns that state into page images for the next screen.
 */
package fenralix.app.dicabook;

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
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.File;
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

import app.search.SelPhotoAdapter;
import book.DicaBookData;
import app.mivavex.page.ImageItem;
import bookdata.RestoreSelectionListener;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import photo.db.PhotoSelectDbAdapter;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;
import decoration.DividerDecoration;
import formatter.CountFormatter;
import helper.CountText;
import helper.DateText;
import helper.IndexAppender;
import helper.ListSizeText;
import app.aluminum.util.MathHelper;
import helper.PathAppender;
import helper.UrlListHelper;
import helper.VectorCountText;
import helper.ViewHelper;
import app.net.InstagramApiClient;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import dd.ItemActionListener;
import templates.LayoutInfo;
import app.ixritra.ui.IndexHelper;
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
import fenralix.app.utils.OneFlingGallery;
import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import text.TextBuilder;
import util.ListFactory;

public class DicaBookSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * Spreads of the book, indexed by spread number. onCreate reads entries 0 to pageCount - 1 to
     * size selectStatus and minSizes, and PageThumbAdapter.getView reads the same entry to draw
     * each preview, so it must be filled before this screen is created.
     */
    public static Vector<BookPage> bookPages;
    /**
     * Header row whose photos AutoSelectTask walks through; toggleGroupSelection sets it just
     * before starting the task, together with remainingCount.
     */
    public SelectableItem<Integer> selectedGroup;
    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public RelativeLayout imageLayout;
    /**
     * Grid adapter over items, created once by refreshPhotoGrid. Later calls only notify it, so
     * code that rebuilds items must call refreshPhotoGrid for the grid to catch up.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
    /**
     * Number of photos loadPhotos treats as the list length. The select-all button sets it from
     * the current source or album before calling loadPhotos(0).
     */
    public int photoCount;
    /**
     * Album filter for device photos. The "all photos" row of the album list carries -1, so a
     * negative value means no filter and a non-negative value is matched against each entry's
     * albumId.
     */
    public int albumId;
    public PhotoStore.PhotoAlbum currentAlbum;
    public DicaBookData dicaBook;
    public RelativeLayout previewLayout;
    public RelativeLayout previewToggleButton;
    public OneFlingGallery pageGallery;
    public PageThumbAdapter pageAdapter;
    public TextView leftPageTitle;
    public TextView rightPageTitle;
    /**
     * Upper bound on SelectedPhotos.selected, taken from the book in onCreate. Every selection
     * path checks it before adding, and loadPhotos and AutoSelectTask stop once it is reached.
     */
    public int maxSelect;
    public LayoutInfo layoutInfo;
    /**
     * Source numbers index SelectedPhotos.sources and StoragePaths.sharePlatformDirs; 0 (the
     * default of sourceType) stands for the device PhotoStore.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the zoom viewer apart
     * from the four login screens by these values.
     */
    public int zoomRequestCode = 10;
    public int kakaoRequestCode = 21;
    public int googleRequestCode = 22;
    public int facebookRequestCode = 23;
    public int instagramRequestCode = 24;
    /**
     * Source currently shown in the grid. Every lookup from a row's data to a photo branches on
     * it: 0 reads PhotoStore.photos, anything else reads SelectedPhotos.sources at this index.
     */
    public int sourceType = 0;
    /**
     * Flat row list behind the grid. Rows with itemType 1 are date headers, and rows with itemType
     * 2 are photos whose data is an index into the current source's photo vector. Photo rows of
     * one date follow their header directly.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Index into sortOptions, chosen in the sort dialog. Album clicks pass it to sortPhotos so a
     * new album keeps the chosen order.
     */
    public int sortType = 0;
    public String[] sortOptions = {"\uc0dd\uc131\uc77c \ucd5c\uc2e0\uc21c", "\uc0dd\uc131\uc77c \uc624\ub798\ub41c\uc21c"};
    /**
     * Indexes into the current source's photo vector, in display order. Album clicks and source
     * switches fill it, sortPhotos reorders it, and loadPhotos and findHeaderPosition read it by
     * position.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();
    public boolean previewVisible = true;
    /**
     * Parallel to selectStatus: for spread p and frame s it holds the minimum width (first) and
     * height (second) in pixels a photo needs to be accepted without a low-resolution warning.
     */
    public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<>();
    /**
     * Spread shown in the preview. Selection paths move it to the spread that received the last
     * photo, or one past it when that spread became full; showPage clamps it to the last spread.
     */
    public int currentPage = 0;
    public int pageCount = 0;
    /**
     * Set from the warning dialog's apply-to-all choice. While true, loadPhotos takes its
     * single-loop path and AutoSelectTask accepts every photo that passes the format and size
     * checks without asking.
     */
    public boolean applyToAll = false;
    /**
     * Remembers the user's last answer to a low-resolution warning in loadPhotos. The apply-to-all
     * loop reads it to decide whether photos below a frame's minimum are still taken.
     */
    public boolean allowLowResolution = false;
    /**
     * Position in photoIndexes that loadPhotos is working on; the warning dialog's dismiss
     * listener advances it and resumes from there.
     */
    public int loadIndex = 0;
    /**
     * Cleared by ImageDownloadTask.onPreExecute and set again in its onPostExecute. While false,
     * taps on photo rows are ignored.
     */
    public boolean selectable = true;
    /**
     * True until loadGalleryList has built its rows once; on that first build the "all photos" row
     * is clicked to fill the grid.
     */
    public boolean firstGalleryLoad = true;
    /**
     * Whether the album and source list is showing in place of the grid; the title and phone
     * buttons toggle it.
     */
    public boolean galleryListVisible = false;
    /**
     * Set when a header is clicked through the decoration. The next long click on a photo row only
     * clears it instead of opening the zoom viewer, so a header press is not also taken as a photo
     * long press.
     */
    public boolean longClickHandled = false;
    /**
     * How many photos of selectedGroup AutoSelectTask still has to handle. The next one is found
     * at selectedIndices.size() - remainingCount, so counting down walks the group from its first
     * photo to its last.
     */
    public int remainingCount = 0;
    /**
     * Lets onResume skip the resume that follows onCreate, since the polling handlers already load
     * the grid then.
     */
    public boolean firstResume = true;
    /**
     * Cap on the number of image URLs InstagramLoadTask collects. The scroll listener raises it to
     * the shown count plus 100 before loading more.
     */
    public int instagramLimit = 96;
    /**
     * True from InstagramLoadTask.onPreExecute until a successful onPostExecute; the scroll
     * listener does not start a second task while it is set.
     */
    public Boolean instagramLoading = Boolean.FALSE;
    /**
     * Session token for the Instagram API client, read from shared preferences by the scroll
     * listener before each load.
     */
    public String instagramSession = "";
    /**
     * Parallel lists filled by InstagramLoadTask: entry i of ids, URLs, media URLs, dates, heights
     * and widths all describe the same image, and onPostExecute turns entry i into the photo with
     * id i.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramMediaUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();
    /**
     * Layout params for visible photo cells; convert switches a recycled cell back to these after
     * it may have been collapsed to hiddenLayoutParams.
     */
    public final RecyclerView.LayoutParams visibleLayoutParams = new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    /**
     * Zero-size params that make a hidden photo cell take no space in the grid.
     */
    public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

    // Waits until the image layout has been measured, then shows the gallery list.
    public final Handler layoutReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Width stays 0 until the layout has been measured, so this polls again every 50 ms
            // instead of building the album list too early.
            if (imageLayout.getWidth() <= 0) {
                layoutReadyHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                // Order matters: the store is refreshed first, then loadGalleryList builds the
                // album rows and, on the first build, clicks "all photos", which fills
                // photoIndexes and sorts them into the grid. Only then is the loading overlay
                // hidden.
                reloadPhotos();
                loadGalleryList();
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    // Waits until the photo store has finished loading.
    public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Polls every 50 ms until the base activity's loaded count reaches its total count,
            // then hands over to layoutReadyHandler. onCreate starts this chain, so the grid is
            // built only after the photo store has finished loading.
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                layoutReadyHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    // Animates the "applying" indicator.
    public Handler applyingHandler = new Handler() {
        // Animation frame, 0 to 11. It is incremented before the switch, so the first message
        // shows frame 1 (copying_02), and after frame 11 it wraps to 0 (copying_01).
        public int frame = 0;

        @Override
        public void handleMessage(Message msg) {
            // When the indicator view is not in the layout the handler returns without posting
            // again, which ends the animation loop.
            if (findViewById(R.id.imgApplying) == null) {
                return;
            }
            if (++frame == 12) {
                frame = 0;
            }
            ImageView view;
            int drawable;
            switch (frame) {
                case 0:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_01;
                    view.setImageResource(drawable);
                    break;
                case 1:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_02;
                    view.setImageResource(drawable);
                    break;
                case 2:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_03;
                    view.setImageResource(drawable);
                    break;
                case 3:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_04;
                    view.setImageResource(drawable);
                    break;
                case 4:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_05;
                    view.setImageResource(drawable);
                    break;
                case 5:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_06;
                    view.setImageResource(drawable);
                    break;
                case 6:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_07;
                    view.setImageResource(drawable);
                    break;
                case 7:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_08;
                    view.setImageResource(drawable);
                    break;
                case 8:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_09;
                    view.setImageResource(drawable);
                    break;
                case 9:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_10;
                    view.setImageResource(drawable);
                    break;
                case 10:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_11;
                    view.setImageResource(drawable);
                    break;
                case 11:
                    view = (ImageView) findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_12;
                    view.setImageResource(drawable);
                    break;
                default:
                    break;
            }
            // Re-posts itself every 100 ms, so a full cycle of 12 frames takes about 1.2 s.
            // ImageDownloadTask.onPostExecute stops it with removeMessages(0).
            applyingHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

    // Selects or deselects every photo of a date group.
    public static void toggleGroupSelection(DicaBookSelectImageActivity activity, int position) {
        // position is the header's index in the adapter data. Its photos are expected in the rows
        // directly after it (sortPhotos adds them that way), so photo i of the group is at
        // position + i.
        SelectableItem<Integer> group = activity.photoAdapter.getData().get(position);
        // A header with no photos does nothing.
        if (group.selectedIndices.size() != 0) {
            // A checked header means the whole group is selected, so the click deselects every
            // group photo; an unchecked header starts selecting the group instead.
            if (group.checked) {
                group.checked = false;
                PhotoStore.PhotoEntry photo = null;
                // Starts at 1 and runs up to the group size inclusive to skip the header row
                // itself: for a header at 10 with 3 photos it visits rows 11, 12 and 13.
                for (int i = 1; i <= group.selectedIndices.size(); i++) {
                    int photoIndex = activity.photoAdapter.getData().get(position + i).data;
                    int source = activity.sourceType;
                    long id;
                    if (source == 0) {
                        photo = PhotoStore.photos.elementAt(photoIndex);
                        id = photo.id;
                    } else {
                        id = SelectedPhotos.sources.elementAt(source).photos.elementAt(photoIndex).id;
                    }
                    Long boxedId = id;
                    ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                    int index = 0;
                    // Linear search of the selection for the same photo id from the same source;
                    // index ends as -1 when the photo is not selected, and the photo is then left
                    // alone.
                    while (true) {
                        if (index >= selected.size()) {
                            index = -1;
                            break;
                        }
                        if (selected.get(index).photoId.equals(boxedId) && selected.get(index).sourceType == source) {
                            break;
                        }
                        index++;
                    }
                    if (index >= 0) {
                        SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(index);
                        // Only device photos carry a selected flag, and photo is only assigned on
                        // the device branch above.
                        if (sp.sourceType == 0) {
                            photo.selected = false;
                        }
                        SelectedPhotos.remove(SelectedPhotos.selected, sp);
                        // Freeing the frame lets the next selection reuse it, because every
                        // placement path takes the first free frame in spread order.
                        activity.selectStatus.get(sp.page).set(sp.slot, Boolean.FALSE);
                        // With the preview open, it jumps to the spread that lost the photo and
                        // redraws it; otherwise the bottom bar of selected photos is redrawn.
                        if (activity.previewVisible) {
                            activity.showPage(sp.page);
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectedBar();
                        }
                    }
                }
                activity.refreshPhotoGrid();
            } else if (SelectedPhotos.selected.size() == activity.maxSelect) {
                activity.showMessageDialog(activity.maxSelect
                        + "\uc7a5\uc758 \uc0ac\uc9c4\uc744 \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
            } else {
                // AutoSelectTask reads the group and the count from these activity fields, so both
                // must be set before execute().
                activity.selectedGroup = group;
                activity.remainingCount = group.selectedIndices.size();
                activity.new AutoSelectTask().execute();
            }
        }
    }

    /**
     * Places photos from photoIndexes, starting at startIndex, into free frames. Each accepted
     * photo leads to a nested call for the next index, ending at photoCount or when the selection
     * is full. A low-resolution photo stops the chain and shows a warning whose dismiss listener
     * resumes at the next index. After an apply-to-all answer, the remaining photos are handled in
     * one loop instead.
     */
    public void loadPhotos(int startIndex) {
        // The loading overlay is shown only on the first call of a run; nested calls keep it up,
        // and each ending path hides it.
        if (startIndex == 0 && findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
        // A new warning dialog per call, so it lists at most the one low-resolution photo of this
        // step.
        ImageWarningDialog warningDialog = new ImageWarningDialog(this);
        loadIndex = startIndex;
        // When the start index is past the end or the selection is already full, control falls to
        // the refresh at the end of the method.
        if (startIndex < photoCount && SelectedPhotos.selected.size() < maxSelect) {
            // Apply-to-all path: handles every remaining photo in this loop without prompting.
            // Photos below the frame minimum are taken only if the user's last warning answer
            // allowed low resolution.
            if (applyToAll) {
                boolean allowLow = allowLowResolution;
                int total;
                // Length of the current list: the source's photoCount for SNS, otherwise all
                // device photos or the count for albumId.
                if (sourceType != 0) {
                    total = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                } else if (albumId < 0) {
                    total = PhotoStore.photos.size();
                } else {
                    total = PhotoStore.countPhotosInAlbum(albumId);
                }
                // Stops early once the selection reaches maxSelect, even if photos remain.
                for (int index = loadIndex; index < total && SelectedPhotos.selected.size() < maxSelect; index++) {
                    SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                    PhotoStore.PhotoEntry photo;
                    int width;
                    int height;
                    String extension;
                    long fileSize;
                    // The device branch reads the photo through photoIndexes, so the list order
                    // matches the grid order.
                    if (sourceType == 0) {
                        photo = PhotoStore.photos.elementAt(photoIndexes.get(index).intValue());
                        width = photo.width;
                        height = photo.height;
                        sp.sourceType = 0;
                        sp.photoId = photo.id;
                        extension = photo.extension;
                        fileSize = photo.fileSize;
                    } else {
                        ImageSources.Photo remote = SelectedPhotos.sources.elementAt(sourceType).photos.get(index);
                        width = remote.width;
                        height = remote.height;
                        sp.sourceType = sourceType;
                        sp.photoId = remote.id;
                        extension = remote.extension;
                        photo = null;
                        // Remote photos get exactly the size cap 31457280 (30 × 1024 × 1024), so
                        // the fileSize <= 31457280 test below always passes for them.
                        fileSize = 31457280L;
                    }
                    // First free frame in spread-major order. For selectStatus [[T, T], [T, F, F]]
                    // it ends at page 1, slot 1. If no frame is free it stays at page 0, slot 0.
                    int freeSlot = 0;
                    int freePage = 0;
                    boolean found = false;
                    for (int checkPage = 0; checkPage < selectStatus.size(); checkPage++) {
                        for (int check = 0; check < selectStatus.get(checkPage).size(); check++) {
                            if (!selectStatus.get(checkPage).get(check).booleanValue()) {
                                freeSlot = check;
                                freePage = checkPage;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    // Minimum size of the frame just found, as computed in onCreate for that
                    // spread and frame.
                    int minWidth = minSizes.get(freePage).get(freeSlot).first;
                    int minHeight = minSizes.get(freePage).get(freeSlot).second;
                    // Accepts the photo when it is not already selected, its extension is jpg,
                    // jpeg, png, heic or heif in any letter case, neither side exceeds 13000, the
                    // size is within the cap, and it either meets the frame minimum or low
                    // resolution was allowed.
                    if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)
                            && (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                            || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                            || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                            && fileSize <= 31457280L
                            && (allowLow || width >= minWidth && height >= minHeight)) {
                        if (sourceType == 0) {
                            photo.selected = true;
                        }
                        sp.page = freePage;
                        sp.slot = freeSlot;
                        // Recorded so the preview and later steps know the photo was taken below
                        // the frame minimum; for example, a 900 × 700 photo in a frame needing
                        // 1000 × 800 is flagged true.
                        sp.lowResolution = width < minWidth || height < minHeight;
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(freePage).set(freeSlot, Boolean.TRUE);
                        currentPage = freePage;
                        if (previewVisible) {
                            showPage(freePage);
                        }
                    }
                    // findHeaderPosition gives the item position of this photo's row; that row's
                    // count field is passed as the group index, so the header's checked mark
                    // follows the new selection.
                    updateGroupChecked(items.get(findHeaderPosition(index)).count);
                }
                // After the loop the grid, preview or bar and overlay are refreshed once, and
                // applyToAll is reset so the next run asks again.
                refreshPhotoGrid();
                if (previewVisible) {
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }
                if (findViewById(R.id.layoutLoading) != null) {
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                }
                loadingHandler.removeMessages(0);
                applyToAll = false;
                return;
            }
            // Single-step path: only the photo at loadIndex is examined in this call.
            final SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
            final PhotoStore.PhotoEntry photo;
            int width;
            int height;
            long fileSize;
            String extension;
            String path;
            if (sourceType == 0) {
                photo = PhotoStore.photos.elementAt(photoIndexes.get(loadIndex).intValue());
                sp.photoId = photo.id;
                sp.sourceType = 0;
                // A width or height of 0 means the size has not been read yet, so it is loaded
                // together with the orientation before the checks.
                if (photo.width == 0 || photo.height == 0) {
                    photo.loadSize();
                    photo.orientation = ImageUtils.readOrientation(photo.path);
                }
                width = photo.width;
                height = photo.height;
                extension = photo.extension;
                path = photo.path;
                fileSize = photo.fileSize;
            } else {
                ImageSources.Photo remote = SelectedPhotos.sources.elementAt(sourceType).photos.get(loadIndex);
                sp.photoId = remote.id;
                sp.sourceType = sourceType;
                width = remote.width;
                height = remote.height;
                extension = remote.extension;
                // Local file path for the remote photo under its source's directory; it is only
                // used to list the photo in the warning.
                path = StoragePaths.sharePlatformDirs[sp.sourceType] + remote.fileName;
                fileSize = 31457280L;
                photo = null;
            }
            // Tells the dialog whether the photo comes from an SNS source.
            if (sp.sourceType == 0) {
                warningDialog.fromSns = false;
            } else {
                warningDialog.fromSns = true;
            }
            int freePage = 0;
            int freeSlot = 0;
            boolean found = false;
            for (int checkPage = 0; checkPage < selectStatus.size(); checkPage++) {
                for (int check = 0; check < selectStatus.get(checkPage).size(); check++) {
                    if (!selectStatus.get(checkPage).get(check).booleanValue()) {
                        freeSlot = check;
                        freePage = checkPage;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            final int page = freePage;
            final int slot = freeSlot;
            int minWidth = minSizes.get(page).get(slot).first;
            int minHeight = minSizes.get(page).get(slot).second;
            // A photo that is already selected is skipped, and the run moves to the next index.
            if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
                if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                        || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                        || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                        && fileSize <= 31457280L) {
                    // Meets the frame minimum: placed without a warning, the preview jumps to its
                    // spread, and the run continues at the next index unless the list ended or the
                    // selection is full.
                    if (width >= minWidth && height >= minHeight) {
                        if (sp.sourceType == 0) {
                            photo.selected = true;
                        }
                        sp.page = page;
                        sp.slot = slot;
                        sp.lowResolution = false;
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(page).set(slot, Boolean.TRUE);
                        currentPage = page;
                        showPage(page);
                        updateGroupChecked(items.get(findHeaderPosition(loadIndex)).count);
                        // Pre-increment: loadIndex already points at the next photo when the end
                        // test runs and when it is passed to the nested call.
                        if (++loadIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelect) {
                            refreshPhotoGrid();
                            if (previewVisible) {
                                refreshPreview();
                            } else {
                                refreshSelectedBar();
                            }
                            if (findViewById(R.id.layoutLoading) != null) {
                                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                            }
                            loadingHandler.removeMessages(0);
                            return;
                        }
                        // Each photo accepted in a row adds one nested loadPhotos call.
                        loadPhotos(loadIndex);
                    } else {
                        // Below the frame minimum: a device photo is marked selected ahead of the
                        // answer, and the dismiss listener keeps or clears the mark.
                        if (sp.sourceType == 0) {
                            PhotoStore.photos.elementAt(photoIndexes.get(loadIndex).intValue()).selected = true;
                        } else {
                            SelectedPhotos.sources.elementAt(sourceType).photos.get(loadIndex);
                        }
                        // Fills the warning with the frame minimum and the photo size so the
                        // dialog can show both, with the reason code LOW.
                        warningDialog.minWidth = minWidth;
                        warningDialog.minHeight = minHeight;
                        warningDialog.imageWidth = width;
                        warningDialog.imageHeight = height;
                        warningDialog.paths.add(path);
                        warningDialog.reasons.add("LOW");
                    }
                } else {
                    // Wrong format, too large a side or too big a file: the photo is skipped
                    // without a warning and the run moves on.
                    updateGroupChecked(items.get(findHeaderPosition(loadIndex)).count);
                    if (++loadIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelect) {
                        refreshPhotoGrid();
                        if (previewVisible) {
                            refreshPreview();
                        } else {
                            refreshSelectedBar();
                        }
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    loadPhotos(loadIndex);
                }
            } else {
                // Already-selected photo: the group mark is still updated before moving on.
                updateGroupChecked(items.get(findHeaderPosition(loadIndex)).count);
                if (++loadIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelect) {
                    refreshPhotoGrid();
                    if (previewVisible) {
                        refreshPreview();
                    } else {
                        refreshSelectedBar();
                    }
                    if (findViewById(R.id.layoutLoading) != null) {
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    }
                    loadingHandler.removeMessages(0);
                    return;
                }
                loadPhotos(loadIndex);
            }
            // paths is only non-empty in the low-resolution case, so the warning is shown only
            // there. The run is resumed from its dismiss listener instead of by a nested call.
            if (warningDialog.paths.size() > 0) {
                warningDialog.show();
                // The listener captures sp, page, slot and photo from this call, so the answer
                // applies to the photo that triggered the warning.
                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ImageWarningDialog warning = (ImageWarningDialog) dialog;
                        // Confirmed: the photo is placed with lowResolution set, and
                        // allowLowResolution is turned on for a later apply-to-all loop.
                        if (warning.confirmed) {
                            if (sp.sourceType == 0) {
                                photo.selected = true;
                            }
                            sp.page = page;
                            sp.slot = slot;
                            sp.lowResolution = true;
                            SelectedPhotos.selected.add(sp);
                            selectStatus.get(page).set(slot, Boolean.TRUE);
                            currentPage = page;
                            allowLowResolution = true;
                        } else {
                            selectStatus.get(page).set(slot, Boolean.FALSE);
                            if (sp.sourceType == 0) {
                                photo.selected = false;
                            }
                            allowLowResolution = false;
                        }
                        updateGroupChecked(items.get(findHeaderPosition(loadIndex)).count);
                        // Advances past the answered photo. With apply-to-all chosen, the next
                        // call takes the single-loop path for the rest of the list.
                        int next = ++loadIndex;
                        if (warning.applyToAll) {
                            applyToAll = true;
                        } else {
                            applyToAll = false;
                        }
                        if (next < photoCount && SelectedPhotos.selected.size() < maxSelect) {
                            loadPhotos(loadIndex);
                            return;
                        }
                        refreshPhotoGrid();
                        if (previewVisible) {
                            refreshPreview();
                        } else {
                            refreshSelectedBar();
                        }
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                    }
                });
            }
            return;
        }
        // Reached when the run had nothing to do: start index past the end or selection already
        // full.
        refreshPhotoGrid();
        if (previewVisible) {
            refreshPreview();
        } else {
            refreshSelectedBar();
        }
        if (findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        }
        loadingHandler.removeMessages(0);
    }

    /**
     * Builds the grid adapter, layout manager, touch listener, header decoration and scroll
     * listener on the first call, and only notifies the adapter on later calls. The local adapter
     * copy is read before the field is set, so it also tells the scroll-listener block below
     * whether this is the first call.
     */
    public final void refreshPhotoGrid() {
        RecyclerView.Adapter adapter = photoAdapter;
        if (adapter == null) {
            // The adapter wraps the items list itself, so changes to items appear on the next
            // notify.
            photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
                @Override
                public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
                    // View type 1 draws a header with its check icon and label; view type 2 draws
                    // a photo cell.
                    int itemViewType = holder.getItemViewType();
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int photoIndex = item.data;
                            int source = sourceType;
                            String path;
                            Long imageId;
                            Boolean imgVisible;
                            if (source == 0) {
                                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndex);
                                path = TextBuilder.startingWith("file://").append(photo.path).toString();
                                imageId = photo.id;
                                imgVisible = photo.visible;
                            } else {
                                ImageSources.Photo remote = SelectedPhotos.sources.elementAt(source).photos.elementAt(photoIndex);
                                path = remote.previewUrl;
                                imageId = remote.id;
                                imgVisible = null;
                            }
                            // Looks up the photo in the selection by id and source; a match shows
                            // the close and fill overlays on the cell.
                            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                            int index = 0;
                            while (true) {
                                if (index >= selected.size()) {
                                    index = -1;
                                    break;
                                }
                                if (selected.get(index).photoId.equals(imageId) && selected.get(index).sourceType == source) {
                                    break;
                                }
                                index++;
                            }
                            if (index >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }
                            // Hidden duplicates collapse to zero size.
                            if (imgVisible != null && !imgVisible) {
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(hiddenLayoutParams);
                                }
                                return;
                            }
                            // Recycled cells may have been collapsed for a hidden photo, so
                            // visibility and size are restored before the image is loaded.
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(visibleLayoutParams);
                            imageLoader.displayImage(path, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
                            return;
                        }
                    } else {
                        holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1
                                : R.drawable.circle_check_off_new_1);
                        holder.setText(R.id.txt_header, item.label);
                    }
                }

                @Override
                public void addItemTypes() {
                    // Type 1 rows use the pinned-header layout and type 2 rows the photo cell
                    // layout; the decoration below handles header clicks.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };
            // Three columns, with vertical scrolling and no reversed layout.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            // Touch handling for the grid: a tap on a header toggles its group, a tap on a photo
            // selects or deselects it, and a long press on a photo opens the zoom viewer.
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    int itemViewType = photoAdapter.getItemViewType(position);
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int photoIndex = photoAdapter.getData().get(position).data;
                            // Taps are ignored while a preview download is running, since
                            // selectable is false then.
                            if (!selectable) {
                                return;
                            }
                            // The new entry is built only to look the photo up by id and source;
                            // it is added to the selection only if the checks below pass.
                            final SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                            sp.sourceType = sourceType;
                            final PhotoStore.PhotoEntry photo;
                            ImageSources.Photo remote;
                            if (sourceType == 0) {
                                photo = PhotoStore.photos.elementAt(photoIndex);
                                sp.photoId = photo.id;
                                remote = null;
                            } else {
                                remote = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
                                sp.photoId = remote.id;
                                photo = null;
                            }
                            // A non-negative index means the photo is already selected, and the
                            // tap deselects it (the else branch below).
                            int index = SelectedPhotos.indexOf(SelectedPhotos.selected, sp);
                            if (index < 0) {
                                // A new selection with a full list only shows the limit message.
                                if (SelectedPhotos.selected.size() == maxSelect) {
                                    showMessageDialog(maxSelect
                                            + "\uc7a5\uc758 \uc0ac\uc9c4\uc744 \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
                                    return;
                                }
                                int width = 0;
                                int height = 0;
                                if (photo != null) {
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadSize();
                                        photo.orientation = ImageUtils.readOrientation(photo.path);
                                    }
                                    width = photo.width;
                                    height = photo.height;
                                    // For rotation 90 or 270 with landscape stored dimensions, the
                                    // sides are swapped to upright size: stored 4000 × 3000 at 90
                                    // is checked as 3000 wide and 4000 high.
                                    int rotation = FileDownloader.getRotation(photo.path);
                                    if (90 == rotation || 270 == rotation) {
                                        if (photo.width > photo.height) {
                                            height = photo.width;
                                            width = photo.height;
                                        }
                                    }
                                }
                                String extension;
                                String path;
                                long fileSize;
                                if (sp.sourceType == 0) {
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadSize();
                                        photo.orientation = ImageUtils.readOrientation(photo.path);
                                    }
                                    extension = photo.extension;
                                    path = photo.path;
                                    fileSize = photo.fileSize;
                                } else {
                                    width = remote.width;
                                    height = remote.height;
                                    extension = remote.extension;
                                    // Remote photos start a download of the preview to the local
                                    // path plus "_.jpg". That task disables selection and
                                    // refreshes the preview when done.
                                    String localPath = StoragePaths.sharePlatformDirs[sp.sourceType] + remote.fileName;
                                    path = remote.url;
                                    new ImageDownloadTask(remote.previewUrl, MathHelper.concat(localPath, "_.jpg")).execute();
                                    // Remote photos take the size cap as their file size, so they
                                    // never fail the size check.
                                    fileSize = 31457280L;
                                }
                                // A negative side turns the extension into UNKNOWN, which fails
                                // the format check and shows the PNG reason.
                                String checkedExtension = width < 0 || height < 0 ? "UNKNOWN" : extension;
                                int freePage = 0;
                                int freeSlot = 0;
                                boolean found = false;
                                for (int checkPage = 0; checkPage < selectStatus.size(); checkPage++) {
                                    for (int check = 0; check < selectStatus.get(checkPage).size(); check++) {
                                        if (!selectStatus.get(checkPage).get(check).booleanValue()) {
                                            freePage = checkPage;
                                            freeSlot = check;
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        break;
                                    }
                                }
                                final int page = freePage;
                                final int slot = freeSlot;
                                int minWidth = minSizes.get(page).get(slot).first;
                                int minHeight = minSizes.get(page).get(slot).second;
                                // The warning is prepared for every tap with the frame minimum and
                                // photo size. Only the first failing check below adds a reason and
                                // shows it, so a 14000-pixel GIF is reported under the PNG reason
                                // only.
                                ImageWarningDialog dialog = new ImageWarningDialog(DicaBookSelectImageActivity.this);
                                if (sp.sourceType == 0) {
                                    dialog.fromSns = false;
                                } else {
                                    dialog.fromSns = true;
                                }
                                dialog.minWidth = minWidth;
                                dialog.minHeight = minHeight;
                                dialog.imageWidth = width;
                                dialog.imageHeight = height;
                                // Only a confirmed warning places the photo, with lowResolution
                                // set; a declined one changes nothing, since the photo was never
                                // marked or added.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        if (((ImageWarningDialog) di).confirmed) {
                                            if (sp.sourceType == 0) {
                                                photo.selected = true;
                                            }
                                            sp.page = page;
                                            sp.slot = slot;
                                            sp.lowResolution = true;
                                            SelectedPhotos.selected.add(sp);
                                            selectStatus.get(page).set(slot, Boolean.TRUE);
                                            // After placing, currentPage moves to the next spread
                                            // when this one has no free frame left, so the preview
                                            // follows where the next photo will go; showPage
                                            // clamps it at the last spread.
                                            boolean hasFreeSlot = false;
                                            for (int i = 0; i < selectStatus.get(page).size(); i++) {
                                                if (!selectStatus.get(page).get(i).booleanValue()) {
                                                    hasFreeSlot = true;
                                                    break;
                                                }
                                            }
                                            if (hasFreeSlot) {
                                                currentPage = page;
                                            } else {
                                                currentPage = page + 1;
                                            }
                                            // The tapped row's count field is used as its header
                                            // index to update the group check mark.
                                            updateGroupChecked(items.get(position).count);
                                            refreshPhotoGrid();
                                            if (previewVisible) {
                                                showPage(currentPage);
                                                refreshPreview();
                                                return;
                                            }
                                            refreshSelectedBar();
                                        }
                                    }
                                });
                                // Checks run in a fixed order: format, side over 13000, file size,
                                // then frame minimum. Each failing check shows the dialog with
                                // that reason only and ends the tap.
                                if (!checkedExtension.toLowerCase().equals("jpg") && !checkedExtension.toLowerCase().equals("jpeg")
                                        && !checkedExtension.toLowerCase().equals("png") && !checkedExtension.toLowerCase().equals("heic")
                                        && !checkedExtension.toLowerCase().equals("heif")) {
                                    dialog.paths.add(path);
                                    dialog.reasons.add("PNG");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (width > 13000 || height > 13000) {
                                    dialog.paths.add(path);
                                    dialog.reasons.add("HIGH");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (fileSize > 31457280L) {
                                    dialog.paths.add(path);
                                    dialog.reasons.add("SIZE");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (width < minWidth || height < minHeight) {
                                    dialog.paths.add(path);
                                    dialog.reasons.add("LOW");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                // All checks passed: the photo is placed at once with
                                // lowResolution false.
                                if (sp.sourceType == 0) {
                                    photo.selected = true;
                                }
                                sp.page = page;
                                sp.slot = slot;
                                sp.lowResolution = false;
                                SelectedPhotos.selected.add(sp);
                                selectStatus.get(page).set(slot, Boolean.TRUE);
                                // Scans only the spread just filled; when it has no free frame,
                                // currentPage moves on by one.
                                boolean hasFreeSlot = false;
                                for (int i = 0; i < selectStatus.get(page).size(); i++) {
                                    if (!selectStatus.get(page).get(i).booleanValue()) {
                                        hasFreeSlot = true;
                                        break;
                                    }
                                }
                                if (hasFreeSlot) {
                                    currentPage = page;
                                } else {
                                    currentPage = page + 1;
                                }
                                updateGroupChecked(items.get(position).count);
                                refreshPhotoGrid();
                                if (!previewVisible) {
                                    refreshSelectedBar();
                                    return;
                                }
                                showPage(currentPage);
                                // Remote photos refresh the preview once their download finishes.
                                if (sp.sourceType != 0) {
                                    return;
                                }
                            } else {
                                // Deselect: the entry from the selection gives the spread and
                                // frame to free.
                                SelectedPhotos.SelectedPhoto existing = SelectedPhotos.selected.get(index);
                                if (existing.sourceType == 0) {
                                    photo.selected = false;
                                }
                                // Removing it and freeing its frame lets the next pick reuse that
                                // frame, since picks always take the first free one.
                                SelectedPhotos.remove(SelectedPhotos.selected, existing);
                                selectStatus.get(existing.page).set(existing.slot, Boolean.FALSE);
                                updateGroupChecked(items.get(position).count);
                                refreshPhotoGrid();
                                if (!previewVisible) {
                                    refreshSelectedBar();
                                    return;
                                }
                                showPage(existing.page);
                            }
                            // Reached for a device photo selected with the preview open and for
                            // any deselection with the preview open.
                            refreshPreview();
                        }
                    } else {
                        toggleGroupSelection(DicaBookSelectImageActivity.this, position);
                    }
                }

                // A long press on a photo opens the zoom viewer with the list, frame flags and
                // frame minimums; the viewer returns an updated SelectStatus to onActivityResult.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    if (photoAdapter.getItemViewType(position) == 2) {
                        // The long press right after a header click only clears the flag, so the
                        // header press does not also open the viewer.
                        if (longClickHandled) {
                            longClickHandled = false;
                        } else {
                            int photoIndex = photoAdapter.getData().get(position).data;
                            if (sourceType == 0) {
                                PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndex);
                                long imageId = photo.id;
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadSize();
                                    photo.orientation = ImageUtils.readOrientation(photo.path);
                                }
                            }
                            // "Sel" is the photo's index in the current source's vector, and
                            // "FromSNS" is the source number, 0 for the device.
                            Intent intent = new Intent(DicaBookSelectImageActivity.this, ImageZoomViewerActivity.class);
                            intent.putExtra("FromSNS", sourceType);
                            intent.putExtra("IMG_COUNT", maxSelect);
                            intent.putExtra("ImageList", photoIndexes);
                            intent.putExtra("SelectStatus", selectStatus);
                            intent.putExtra("MinWidHet", minSizes);
                            intent.putExtra("Sel", photoIndex);
                            startActivityForResult(intent, zoomRequestCode);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            });
            // Header clicks come through the divider decoration. They mark longClickHandled and
            // toggle the group at the header's position.
            ItemActionListener listener = new ItemActionListener() {
                @Override
                public void onHeaderLongClick(View view, int position, int groupPosition) {
                }

                @Override
                public void onHeaderClick(View view, int position, int groupPosition) {
                    longClickHandled = true;
                    toggleGroupSelection(DicaBookSelectImageActivity.this, groupPosition);
                }
            };
            // Dividers are off; the decoration is used here for its header click listener.
            DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
            builder.dividerId = R.drawable.divider;
            builder.enableDivider = false;
            builder.headerClickListener = listener;
            recyclerView.addItemDecoration(builder.build());
            recyclerView.setAdapter(photoAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Only on the first call, when no adapter existed before, so one scroll listener is added
        // in total.
        if (adapter == null) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // canScrollVertically(1) is false when the list is at its bottom edge.
                if (!view.canScrollVertically(1)) {
                    // Loads more Instagram photos at the end of the list.
                    if (sourceType == instagramSource && photoIndexes.size() > 23) {
                        // The session is re-read from preferences for each load.
                        SharedPreferences sharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instagramSession = sharedPreferences.getString("account_instagram_session", "");
                        // Example: with 96 photos shown the new limit is 196, so the task collects
                        // up to 100 more URLs.
                        instagramLimit = photoIndexes.size() + 100;
                        // Skipped while an earlier task is still loading.
                        if (!instagramLoading) {
                            new InstagramLoadTask().execute();
                        }
                    }
                }
            }
        });
        }
    }

    /**
     * Cases that end with break fall through to refreshSelectedBar at the bottom (clear all and
     * hiding the preview); the others return.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode;
        int page;
        switch (v.getId()) {
            // Clear-all: unmarks device photos, frees every frame, unchecks every header, resets
            // both low-resolution flags, then empties the selection.
            case R.id.btnAllRemoveSelected:
                // Device entries are found by photo id; SNS entries carry no selected flag.
                for (SelectedPhotos.SelectedPhoto selectedPhoto : SelectedPhotos.selected) {
                    int source = selectedPhoto.sourceType;
                    if (source == 0) {
                        PhotoStore.getPhoto(selectedPhoto.photoId).selected = false;
                        continue;
                    }
                    SelectedPhotos.sources.elementAt(source).photos.elementAt(selectedPhoto.photoId.intValue());
                }
                for (int i1 = 0; i1 < selectStatus.size(); i1++) {
                    for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
                        selectStatus.get(i1).set(i2, Boolean.FALSE);
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked) {
                        items.get(i).checked = false;
                    }
                }
                // Reset so the next select-all or auto-select asks about low resolution again.
                applyToAll = false;
                allowLowResolution = false;
                SelectedPhotos.selected.clear();
                refreshPhotoGrid();
                break;
            // Select-all first collects format, size and file-size problems for every unselected
            // photo into one dialog, then calls loadPhotos(0), which places the photos and prompts
            // for low resolution one at a time.
            case R.id.btnAllSelect: {
                if (SelectedPhotos.selected.size() >= maxSelect) {
                    return;
                }
                int count;
                // Sets photoCount from the current source, or from all device photos or the album
                // when albumId is negative or not.
                if (sourceType != 0) {
                    count = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                } else {
                    count = albumId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(albumId);
                }
                photoCount = count;
                // One dialog gathers all reasons; low resolution is not checked here but left to
                // loadPhotos.
                ImageWarningDialog dialog = new ImageWarningDialog(this);
                for (int i = 0; i < photoCount; i++) {
                    Long imageId;
                    int width;
                    int height;
                    String extension;
                    String path;
                    long fileSize;
                    int type;
                    if (sourceType == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
                        imageId = photo.id;
                        width = photo.width;
                        height = photo.height;
                        extension = photo.extension;
                        path = photo.path;
                        fileSize = photo.fileSize;
                        type = 0;
                    } else {
                        ImageSources.Photo remote = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
                        imageId = remote.id;
                        type = sourceType;
                        width = remote.width;
                        height = remote.height;
                        extension = remote.extension;
                        path = StoragePaths.sharePlatformDirs[type] + remote.fileName;
                        // Starts a preview download for each remote photo in the list.
                        new ImageDownloadTask(remote.previewUrl, MathHelper.concat(path, "_.jpg")).execute();
                        fileSize = 31457280L;
                    }
                    if (type == 0) {
                        dialog.fromSns = false;
                    } else {
                        dialog.fromSns = true;
                    }
                    // Photos already in the selection are not listed in the warning.
                    ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
                    boolean alreadySelected = false;
                    for (int i2 = 0; i2 < selected.size(); i2++) {
                        if (selected.get(i2).photoId.equals(imageId) && selected.get(i2).sourceType == type) {
                            alreadySelected = true;
                            break;
                        }
                    }
                    if (!alreadySelected) {
                        if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
                                && !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
                                && !extension.toLowerCase().equals("heif")) {
                            dialog.paths.add(path);
                            dialog.reasons.add("PNG");
                        } else if (width > 13000 || height > 13000) {
                            dialog.paths.add(path);
                            dialog.reasons.add("HIGH");
                        } else if (fileSize > 31457280L) {
                            dialog.paths.add(path);
                            dialog.reasons.add("SIZE");
                        }
                    }
                }
                // The dialog is shown only when some photo failed a check, and loadPhotos runs
                // right after without waiting for it.
                if (dialog.paths.size() > 0) {
                    dialog.show();
                }
                loadPhotos(0);
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            // Page arrows move one spread within 0 to pageCount - 1 and redraw the titles through
            // showPage.
            case R.id.btnGoNextPage:
                if (currentPage < pageCount - 1) {
                    page = currentPage + 1;
                    currentPage = page;
                    showPage(page);
                }
                return;
            case R.id.btnGoPrevPage:
                if (currentPage > 0) {
                    page = currentPage - 1;
                    currentPage = page;
                    showPage(page);
                }
                return;
            case R.id.btnNext:
                // With fewer photos than maxSelect, a confirmation dialog decides. Confirming
                // opens the product editor and deletes the saved selection rows; a full selection
                // goes straight to the editor.
                if (SelectedPhotos.selected.size() != maxSelect) {
                    Dialog confirmDialog = new ConfirmDialog3(this,
                            "\uc0ac\uc9c4\uc774 \uc804\ubd80 \ucc44\uc6cc\uc9c0\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.\n\ud3b8\uc9d1 \ud654\uba74\uc73c\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                            "\uc608", "\uc544\ub2c8\uc624");
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (((ConfirmDialog3) dialog).confirmed) {
                                openMakeProduct();
                                clearSavedSelections();
                            }
                        }
                    });
                    confirmDialog.show();
                    return;
                }
                openMakeProduct();
                return;
            // SNS buttons: a source with no photos yet opens its login screen, and
            // onActivityResult finishes the switch. Otherwise the source becomes current, the sort
            // button is hidden, photoIndexes is refilled with 0 to n - 1, and sortPhotos builds
            // rows.
            case R.id.btnSNSFacebook:
                galleryListVisible = false;
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    intent = new Intent(this, FacebookLoginActivity.class);
                    requestCode = facebookRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = facebookSource;
                titleText.setText("\ud398\uc774\uc2a4\ubd81");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                // The loop body is empty; IndexHelper.addIndex receives photoIndexes and i, and
                // its result becomes the next i.
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                }
                // For SNS sources sortPhotos makes plain photo rows without date headers, so the
                // order argument has no effect.
                sortPhotos(0);
                return;
            case R.id.btnSNSGoogle:
                galleryListVisible = false;
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    requestCode = googleRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = googleSource;
                titleText.setText("\uad6c\uae00\ub4dc\ub77c\uc774\ube0c");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            case R.id.btnSNSInstagram:
                galleryListVisible = false;
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    requestCode = instagramRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = instagramSource;
                titleText.setText("\uc778\uc2a4\ud0c0\uadf8\ub7a8");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            case R.id.btnSNSKakao:
                galleryListVisible = false;
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    requestCode = kakaoRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = kakaoSource;
                titleText.setText("\uce74\uce74\uc624\uc2a4\ud1a0\ub9ac");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            // Toggles the album and source list. Closing it rebuilds the album list for the
            // device, or repeats the current SNS button so that source is shown again.
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (galleryListVisible) {
                    galleryListVisible = false;
                    if (sourceType == 0) {
                        loadGalleryList();
                        return;
                    }
                    int id;
                    if (sourceType == kakaoSource) {
                        id = R.id.btnSNSKakao;
                    } else if (sourceType == googleSource) {
                        id = R.id.btnSNSGoogle;
                    } else if (sourceType == facebookSource) {
                        id = R.id.btnSNSFacebook;
                    } else {
                        if (sourceType != instagramSource) {
                            return;
                        }
                        id = R.id.btnSNSInstagram;
                    }
                    // Re-runs onClick with the button of the current SNS source.
                    onClick(findViewById(id));
                    return;
                }
                // Opening the list hides the grid, the preview and its toggle, and shows the SNS
                // buttons.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                previewToggleButton.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                galleryListVisible = true;
                return;
            // Preview toggle: hiding shows the bottom bar and breaks to refreshSelectedBar;
            // showing redraws the spreads through refreshPreview.
            case R.id.btnUpDownPreview:
                if (previewVisible) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    previewToggleButton.setBackgroundResource(R.drawable.btn_down);
                    previewVisible = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                previewToggleButton.setBackgroundResource(R.drawable.btn_up);
                previewVisible = true;
                refreshPreview();
                return;
            case R.id.txtSortType: {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                dlg.setTitle("\uc815\ub82c\ubc29\uc2dd\uc120\ud0dd");
                dlg.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0 or 1 from sortOptions: 0 sorts newest creation time first, 1
                        // oldest first.
                        sortType = which;
                        sortPhotos(which);
                    }
                });
                dlg.create().show();
                return;
            }
            default:
                return;
        }
        refreshSelectedBar();
    }

    /**
     * Reads the book and layout from the intent, builds selectStatus and minSizes, wires buttons
     * and the preview gallery, builds empty adapters, starts the polling chain that loads the
     * grid, and offers to restore a saved selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        // Both extras are required: dicaBook is read right after to compute pageCount and
        // maxSelect.
        dicaBook = (DicaBookData) getIntent().getSerializableExtra("DicaBook");
        layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        // Integer division plus one: a book with 20 pages gives 11 spreads, with spread 0 shown as
        // the cover in showPage.
        pageCount = dicaBook.totalPages / 2 + 1;
        maxSelect = dicaBook.maxPhotos;
        try {
            // One entry per spread and, within it, one free flag and one minimum size per frame of
            // that spread.
            for (int column = 0; column < pageCount; column++) {
                ArrayList<Boolean> rows = new ArrayList<>();
                ArrayList<IntPair> map = new ArrayList<>();
                BookPage page = bookPages.get(column);
                for (int row = 0; row < page.frames.size(); row++) {
                    rows.add(Boolean.FALSE);
                    String sizeName;
                    // Pages of type 1 use the book type's size name; every other page uses the
                    // fixed "10x10" name.
                    if (page.type == 1) {
                        sizeName = ImageUtils.getSizeName(dicaBook.bookType);
                    } else {
                        sizeName = "10x10";
                    }
                    // The minimum is computed against half the spread width, with the constant 150
                    // and the frame's own width or height.
                    int width = ImageUtils.minPixelWidth(150, page.getWidth() / 2.0F, page.getHeight(), sizeName,
                            page.frames.get(row).width, ImageUtils.getSizeName(dicaBook.bookType));
                    int height = ImageUtils.minPixelHeight(150, page.getWidth() / 2.0F, page.getHeight(), sizeName,
                            page.frames.get(row).height, ImageUtils.getSizeName(dicaBook.bookType));
                    IntPair sizes = new IntPair();
                    sizes.first = width;
                    sizes.second = height;
                    map.add(sizes);
                }
                selectStatus.add(rows);
                minSizes.add(map);
            }
        } catch (Exception e) {
            // Any exception stops building the tables and is only printed, so selectStatus and
            // minSizes keep only the spreads built before it.
            e.printStackTrace();
        }
        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
        ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
        GridView imageGrid = (GridView) findViewById(R.id.ImageGrid);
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
        leftPageTitle = (TextView) findViewById(R.id.txtLeftPageTitle);
        rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        // The title text is set only when the device has photos.
        if (PhotoStore.photos.size() > 0) {
            titleText.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
        }
        previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.VISIBLE);
        previewToggleButton = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
        previewToggleButton.setVisibility(View.VISIBLE);
        previewToggleButton.setOnClickListener(this);
        bottomLayout.setVisibility(View.GONE);
        pageGallery = (OneFlingGallery) findViewById(R.id.gallery);
        pageGallery.setAlwaysDrawnWithCacheEnabled(true);
        // Selecting a spread in the gallery updates the page titles and hides the left arrow on
        // spread 0 and the right arrow on the last spread.
        pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPage(position);
                findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (position == 0) {
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                }
                if (position == pageCount - 1) {
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Adapters are created while items is still empty; the polling chain fills the grid later.
        refreshPhotoGrid();
        refreshPreview();
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The select-all button starts hidden.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts the chain: loadWaitHandler waits for the store, then layoutReadyHandler waits for
        // the layout before building the album list.
        loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
        try {
            Vector<ImageSources.Photo> instagramPhotos = SelectedPhotos.sources.elementAt(instagramSource).photos;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Offers to restore a selection saved before the app was closed.
        PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
        dbAdapter.open();
        // Reads the selection saved under product type 10, the same code onTrimMemory saves and
        // clearSavedSelections deletes.
        ArrayList<SelectedPhotos.SelectedPhoto> tempSelected = dbAdapter.loadSelection(10);
        dbAdapter.selectDb.close();
        if (tempSelected.size() > 0) {
            Dialog confirmDialog = new ConfirmDialog3(this,
                    "\uc0ac\uc9c4 \uc120\ud0dd \ud6c4 \ud3b8\uc9d1\ud558\uc9c0 \uc54a\uc740 \ub0b4\uc5ed\uc774 \uc788\uc2b5\ub2c8\ub2e4.\n\uc774\uc804\uc5d0 \uc120\ud0dd\ud588\uc5c8\ub358 \uc0ac\uc9c4\uc744 \ub2e4\uc2dc \uc120\ud0dd\ud560\uae4c\uc694?\n\ub2e8, \uc774\ub3d9/\uc0ad\uc81c\ub41c \uc0ac\uc9c4\uc740 \uc81c\uc678\ub429\ub2c8\ub2e4.",
                    "\uc608", "\uc544\ub2c8\uc624");
            // The restore listener receives the loaded entries and acts when the dialog is
            // dismissed.
            confirmDialog.setOnDismissListener(new RestoreSelectionListener(this, tempSelected));
            confirmDialog.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is sent when the UI leaves the screen. The selection is
        // saved under product type 10 only while the auto-save setting is on, and it defaults to
        // on.
        if (level == TRIM_MEMORY_UI_HIDDEN
                && Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
            PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
            dbAdapter.open();
            dbAdapter.saveSelection(SelectedPhotos.selected, 10);
            dbAdapter.selectDb.close();
        }
    }

    // Marks a date group as checked when all of its photos are selected.
    public final void updateGroupChecked(int groupIndex) {
        // groupIndex is the header's position in items; its selectedIndices hold the item
        // positions of its photos.
        SelectableItem<Integer> selectableGroup = items.get(groupIndex);
        int i;
        // Stops at the first photo of the group that is not in the selection.
        for (i = 0; i < selectableGroup.selectedIndices.size(); i++) {
            int imagePosition = items.get(selectableGroup.selectedIndices.get(i)).data.intValue();
            int source = sourceType;
            Long id = source == 0 ? PhotoStore.photos.elementAt(imagePosition).id
                    : SelectedPhotos.sources.elementAt(source).photos.elementAt(imagePosition).id;
            ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
            int index = 0;
            while (true) {
                if (index >= selected.size()) {
                    index = -1;
                    break;
                }
                if (selected.get(index).photoId.equals(id) && selected.get(index).sourceType == source) {
                    break;
                }
                index++;
            }
            if (index < 0) {
                break;
            }
        }
        // Checked only when the loop ran to the end. For 3 photos with the second unselected, i
        // stops at 1 and the header is unchecked; a header with no photos counts as checked.
        selectableGroup.checked = i == selectableGroup.selectedIndices.size();
    }

    public void clearSavedSelections() {
        // Deletes the saved selection rows of product type 10 from both tables, matching the code
        // used to save and load them.
        SQLiteOpenHelper dbHelper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
        SQLiteDatabase writableDB = dbHelper.getWritableDatabase();
        writableDB.delete("PHOTOSELECT_INFO", "type=" + 10, null);
        writableDB.delete("PHOTOSELECT_ID_INFO", "product_type=" + 10, null);
        dbHelper.close();
    }

    /**
     * Returns the position in items of the photo row whose data equals photoIndexes at position;
     * callers read that row's count as its header index. When no row matches, for example for a
     * hidden photo that got no row, it returns 0.
     */
    public final int findHeaderPosition(int position) {
        int groupIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemType == 2 && photoIndexes.get(position).equals(items.get(i).data)) {
                groupIndex = i;
                break;
            }
        }
        return groupIndex;
    }

    /**
     * Moves the preview to a spread and sets the two page titles. Nothing happens before the
     * gallery exists.
     */
    public final void showPage(int page) {
        Gallery gallery = pageGallery;
        if (gallery != null) {
            // Only the upper end is clamped: a request past the last spread shows the last one.
            if (page > pageCount - 1) {
                page = pageCount - 1;
            }
            currentPage = page;
            gallery.setSelection(page);
            // Spread 0 gets the two cover titles.
            if (page == 0) {
                leftPageTitle.setText("\ucee4\ubc84 \ub4a4");
                rightPageTitle.setText("\ucee4\ubc84 \uc55e");
            } else {
                // Inner spreads show pages 2n - 1 and 2n: spread 3 is titled 5P and 6P.
                int rightNumber = page * 2;
                leftPageTitle.setText(rightNumber - 1 + "P");
                rightPageTitle.setText(rightNumber + "P");
            }
        }
    }

    /**
     * Creates the spread adapter on first use and otherwise notifies it, so the gallery redraws
     * each spread from the current selection through getView.
     */
    public final void refreshPreview() {
        BaseAdapter adapter = pageAdapter;
        if (adapter == null) {
            PageThumbAdapter thumbAdapter = pageAdapter = new PageThumbAdapter(this, dicaBook);
            pageGallery.setAdapter(thumbAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the bar of selected photos. The count text is built from HTML font fragments with
     * the selection size and maxSelect, the adapter is created once with a remove handler, and the
     * list width is fitted later.
     */
    public final void refreshSelectedBar() {
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);
        // Nothing is drawn when the count text view is not in the layout.
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView textView = (TextView) findViewById(R.id.txtSelInfo);
            StringBuilder builder = TextBuilder.startingWith("<font color='#ffc73c'>");
            ListSizeText.append(SelectedPhotos.selected, builder, "</font>\uc7a5 / <font color='#ffffff'>");
            CountText.setText(builder, maxSelect, "</font>\uc7a5", textView);
            if (selectedPhotoAdapter == null) {
                View.OnClickListener removeSelectedPhotoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each thumbnail carries its selection entry as its view tag, so the
                        // remove button knows which entry to drop.
                        SelectedPhotos.SelectedPhoto item = (SelectedPhotos.SelectedPhoto) view.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, item);
                        selectStatus.get(item.page).set(item.slot, Boolean.FALSE);
                        int source = item.sourceType;
                        if (source == 0) {
                            PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(item.photoId);
                            entry.selected = false;
                            // listPosition is the row index sortPhotos stored for this photo. It
                            // is trusted only when the device grid is shown, the index is in
                            // range, and the row there is still a photo row pointing at this same
                            // entry, since items may have been rebuilt for another album or
                            // source.
                            int listPosition = entry.listPosition;
                            if (sourceType == 0 && listPosition >= 0 && listPosition < items.size()
                                    && items.get(listPosition).itemType == 2
                                    && PhotoStore.photos.elementAt(items.get(listPosition).data) == entry) {
                                updateGroupChecked(items.get(listPosition).count);
                            }
                        } else {
                            SelectedPhotos.sources.elementAt(source).photos.get(item.photoId.intValue());
                        }
                        refreshPhotoGrid();
                        refreshSelectedBar();
                    }
                };
                // The adapter is created once and kept in the field, so the remove handler is
                // built only once as well.
                listView.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, removeSelectedPhotoListener, displayOptions, imageLoader));
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            // Fits the list width to the selection size with 80 dp per item, 300 ms after this
            // call.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int itemSize = FileDownloader.dpToPx(DicaBookSelectImageActivity.this, 80.0F);
                    ViewHelper.fitListWidth(SelectedPhotos.selected, itemSize, listView);
                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    /**
     * Only RESULT_OK results are used. The zoom viewer's result replaces the frame flags; a login
     * result switches to that source and rebuilds the grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == zoomRequestCode) {
                // The returned list replaces selectStatus as a whole; minSizes is not changed.
                selectStatus = (ArrayList) data.getSerializableExtra("SelectStatus");
                refreshPhotoGrid();
                if (previewVisible) {
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }
            } else {
                // Same setup as the matching SNS button, after a login that loaded the source's
                // photos.
                if (requestCode == kakaoRequestCode) {
                    sourceType = kakaoSource;
                    titleText.setText("\uce74\uce74\uc624\uc2a4\ud1a0\ub9ac");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                    }
                } else if (requestCode == googleRequestCode) {
                    sourceType = googleSource;
                    titleText.setText("\uad6c\uae00\ub4dc\ub77c\uc774\ube0c");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                    }
                } else if (requestCode == facebookRequestCode) {
                    sourceType = facebookSource;
                    titleText.setText("\ud398\uc774\uc2a4\ubd81");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                    }
                } else {
                    // Any other request code ends here, before sortPhotos.
                    if (requestCode != instagramRequestCode) {
                        return;
                    }
                    sourceType = instagramSource;
                    titleText.setText("\uc778\uc2a4\ud0c0\uadf8\ub7a8");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
                    }
                }
                // Builds plain photo rows for the source that was just set up.
                sortPhotos(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Dialog confirmDialog = new ConfirmDialog3(this,
                "\ud3b8\uc9d1\uc744 \ucde8\uc18c\ud558\uace0\n\ub514\uc790\uc778 \uc120\ud0dd\uc73c\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                "\uc608", "\uc544\ub2c8\uc624");
        confirmDialog.show();
        // Only a confirmed dialog leaves: it opens the design screen, finishes this one, empties
        // the selection and deletes the saved rows. A declined dialog keeps everything.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((ConfirmDialog3) dialog).confirmed) {
                    Intent intent = new Intent(DicaBookSelectImageActivity.this, DicaBookDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    SelectedPhotos.selected.clear();
                    clearSavedSelections();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume right after onCreate is skipped, because the polling chain loads the grid
        // then. Later resumes rebuild the album list only when reloadPhotos returns true.
        if (!firstResume) {
            if (reloadPhotos()) {
                loadGalleryList();
            }
        } else {
            firstResume = false;
        }
    }

    // Shows the list of device albums.
    public final void loadGalleryList() {
        // Rebuilds the album rows from scratch on each call.
        galleryListLayout.removeAllViews();
        int albumCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // One row more than the number of albums: row 0 is "all photos" with album id -1, and row
        // k shows album k - 1.
        for (int gallery = 0; gallery < albumCount + 1; gallery++) {
            View galleryItem = inflater.inflate(R.layout.selgallery_item, null);
            int galleryAlbumId;
            // The "all photos" row counts every device photo and uses the first album's cover
            // image.
            if (gallery == 0) {
                ((TextView) galleryItem.findViewById(R.id.txtGalleryName)).setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
                TextView countText = (TextView) galleryItem.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                VectorCountText.setText(PhotoStore.photos, builder, "\uc7a5", countText);
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String imagePath = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(imagePath, (ImageView) galleryItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        // An OutOfMemoryError while loading the cover is printed; other exceptions
                        // are ignored and the row keeps no cover.
                        e.printStackTrace();
                    }
                }
                galleryAlbumId = -1;
            } else {
                PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(gallery - 1);
                galleryAlbumId = album.id;
                ((TextView) galleryItem.findViewById(R.id.txtGalleryName)).setText(album.name);
                TextView countText = (TextView) galleryItem.findViewById(R.id.txtTotalCount);
                CountFormatter.setCount(new StringBuilder(), album.photoCount, "\uc7a5", countText);
                try {
                    String imagePath = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                    imageLoader.displayImage(imagePath, (ImageView) galleryItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The album id rides on the view tag; both click listeners read it back from there.
            galleryItem.setTag(Integer.valueOf(galleryAlbumId));
            // Album click: sets albumId, shows the grid and sort button, sets the title, refills
            // photoIndexes with device photos of the album (all of them for -1), switches to the
            // device source, scrolls to the top and sorts with the current sortType.
            galleryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    albumId = (Integer) view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    TextView title;
                    String name;
                    // A non-negative id whose album can no longer be found ends the click without
                    // changing the grid.
                    if (albumId >= 0) {
                        currentAlbum = PhotoStore.getAlbum(albumId);
                        if (currentAlbum == null) {
                            return;
                        }
                        title = titleText;
                        name = currentAlbum.name;
                    } else {
                        title = titleText;
                        name = "\ubaa8\ub4e0 \uc0ac\uc9c4";
                    }
                    title.setText(name);
                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (albumId < 0 || entry.albumId == albumId) {
                            photoIndexes.add(Integer.valueOf(i));
                        }
                    }
                    galleryListVisible = false;
                    // Set before sortPhotos, which branches on sourceType to decide between date
                    // groups and plain rows.
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }
            });
            // The same handling is attached to the cover image, which ViewHelper.tagAndFind tags
            // with the album id.
            ViewHelper.tagAndFind(galleryAlbumId, galleryItem.findViewById(R.id.imgGalleryPhoto), galleryItem, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    albumId = (Integer) view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    TextView title;
                    String name;
                    if (albumId >= 0) {
                        currentAlbum = PhotoStore.getAlbum(albumId);
                        if (currentAlbum == null) {
                            return;
                        }
                        title = titleText;
                        name = currentAlbum.name;
                    } else {
                        title = titleText;
                        name = "\ubaa8\ub4e0 \uc0ac\uc9c4";
                    }
                    title.setText(name);
                    photoIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (albumId < 0 || entry.albumId == albumId) {
                            photoIndexes.add(Integer.valueOf(i));
                        }
                    }
                    galleryListVisible = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }
            });
            // "All photos" is selected by default on the first load.
            if (!firstGalleryLoad && albumId >= 0 || gallery != 0) {
                // Auto-click trace: row 0 on the first build, or while albumId is still negative,
                // takes the else branch and is clicked. Any other row is clicked only when its id
                // equals albumId. A rebuild while an album is open therefore re-opens that album.
                if (galleryAlbumId == albumId) {
                    galleryItem.callOnClick();
                }
            } else {
                // After this first auto-click, row 0 is clicked again only while albumId stays
                // negative.
                galleryItem.callOnClick();
                firstGalleryLoad = false;
            }
            // The last row hides its bottom separator.
            if (gallery == albumCount) {
                galleryItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            galleryListLayout.addView(galleryItem, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    // Sorts the photos and groups them by shooting date.
    public final void sortPhotos(int sortOrder) {
        // Rebuilds items from photoIndexes; refreshPhotoGrid at the end shows the result.
        items.clear();
        if (sourceType == 0) {
            Comparator<Integer> comparator;
            // Orders 0 and 1 compare creation times newest-first and oldest-first; 2 and 3 compare
            // the date text strings in descending and ascending order.
            if (sortOrder == 0) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoStore.photos.elementAt(second).createdAt
                                .compareTo(PhotoStore.photos.elementAt(first.intValue()).createdAt);
                    }
                };
            } else if (sortOrder == 1) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoStore.photos.elementAt(first).createdAt
                                .compareTo(PhotoStore.photos.elementAt(second.intValue()).createdAt);
                    }
                };
            } else if (sortOrder == 2) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoStore.photos.elementAt(second).dateText
                                .compareTo(PhotoStore.photos.elementAt(first.intValue()).dateText);
                    }
                };
            } else {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoStore.photos.elementAt(first).dateText
                                .compareTo(PhotoStore.photos.elementAt(second.intValue()).dateText);
                    }
                };
            }
            // Sorts photoIndexes in place, so later readers by position (loadPhotos,
            // findHeaderPosition) see the sorted order.
            Collections.sort(photoIndexes, comparator);
            SelectableItem<Integer> group = null;
            // The start value never equals a real date text, so the first visible photo always
            // opens a group.
            String lastDate = "-1";
            int lastYear = 0;
            int groupIndex = -1;
            String title = "";
            for (int i = 0; i < photoIndexes.size(); i++) {
                // Photos with visible false get no row at all; a null visible flag counts as
                // shown.
                Boolean visible = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).visible;
                if (visible == null || visible) {
                    String date = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).dateText;
                    // A new header starts whenever the date text differs from the previous
                    // photo's, so photos of equal date are grouped only when the sort puts them
                    // next to each other.
                    if (!lastDate.equals(date)) {
                        // An empty date and the epoch-start text keep the fallback title set on
                        // the next line.
                        boolean empty = date.equals("");
                        title = "\ucd2c\uc601\uc77c \uc5c6\uc74c";
                        if (!empty && !date.equals("1970.1.1")) {
                            // The date is split on dots, or on dashes when that gives fewer than
                            // three parts, read as year, month and day. With fewer than three
                            // parts either way, the fallback title stays.
                            String[] parts = date.split("\\.");
                            if (parts.length < 3) {
                                parts = date.split("-");
                            }
                            if (parts.length >= 3) {
                                int year = Integer.valueOf(parts[0]);
                                int month = Integer.valueOf(parts[1]);
                                int day = Integer.valueOf(parts[2]);
                                String dayOfWeek = DateText.dayOfWeek(year, month, day, new StringBuilder(), "\uc694\uc77c");
                                // The year is left out of the title when it equals the previous
                                // group's year, so only the first group of each year shows it.
                                title = lastYear == year
                                        ? String.format("%d\uc6d4 %d\uc77c %s", Integer.valueOf(month),
                                        Integer.valueOf(day), dayOfWeek)
                                        : String.format("%d\ub144 %d\uc6d4 %d\uc77c %s", Integer.valueOf(year),
                                        Integer.valueOf(month), Integer.valueOf(day), dayOfWeek);
                                lastYear = year;
                            }
                        }
                        // Today's and yesterday's date texts replace the computed title.
                        if (date.equals(ImageUtils.todayString())) {
                            title = "\uc624\ub298";
                        } else if (date.equals(ImageUtils.yesterdayString())) {
                            title = "\uc5b4\uc81c";
                        }
                        // A group's checked state is computed when the next group starts, and the
                        // last group's after the loop.
                        if (groupIndex != -1) {
                            updateGroupChecked(groupIndex);
                        }
                        // Header rows have itemType 1 and data 0; groupIndex remembers this
                        // header's position for its photo rows.
                        group = new SelectableItem<>(Integer.valueOf(0), 1, title);
                        items.add(group);
                        groupIndex = items.size() - 1;
                        lastDate = date;
                    }
                    // Photo rows carry their index in PhotoStore.photos, type 2, the group title
                    // and the header's position.
                    items.add(new SelectableItem<>(photoIndexes.get(i), 2, title, groupIndex));
                    // Stored on the photo so refreshSelectedBar can find its row again without
                    // searching.
                    PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).listPosition = items.size() - 1;
                    // IndexAppender.addLastIndex is given items and the header's selectedIndices;
                    // updateGroupChecked and AutoSelectTask later read that list as item positions
                    // of the group's photos.
                    if (title != null) {
                        IndexAppender.addLastIndex(items, 1, group.selectedIndices);
                    }
                }
            }
            // Computes the check mark of the last group, which the loop left open.
            if (groupIndex != -1) {
                updateGroupChecked(groupIndex);
            }
        } else {
            // SNS sources get plain photo rows without headers or titles, in photoIndexes order.
            for (int i = 0; i < photoIndexes.size(); i++) {
                items.add(new SelectableItem<>(photoIndexes.get(i), 2, ""));
            }
        }
        // After rebuilding rows, the grid is refreshed and either the preview or the bottom bar is
        // restored to match previewVisible.
        refreshPhotoGrid();
        if (previewVisible) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            previewToggleButton.setBackgroundResource(R.drawable.btn_up);
            previewToggleButton.setVisibility(View.VISIBLE);
            refreshPreview();
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            previewToggleButton.setBackgroundResource(R.drawable.btn_down);
            previewToggleButton.setVisibility(View.VISIBLE);
            refreshSelectedBar();
        }
    }

    /**
     * Lists remote files still missing on disk, turns the selection into dicaBook.pageImages, one
     * list per spread with an ImageItem or null per frame, and opens the product editor with the
     * book, layout and download lists.
     */
    public void openMakeProduct() {
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();
        // For each SNS selection whose local file does not exist, the helpers add its remote URL
        // to urlList and its local path (source directory plus file name) to filePaths.
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(i);
            int source = sp.sourceType;
            if (source != 0) {
                ImageSources.Photo remote = SelectedPhotos.sources.elementAt(source).photos.elementAt(sp.photoId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[sp.sourceType] + remote.fileName))) {
                    PathAppender.appendAndAdd(UrlListHelper.addAndStart(urlList, remote.url)
                            .append(StoragePaths.sharePlatformDirs[sp.sourceType]), remote.fileName, filePaths);
                }
            }
        }
        // Rebuilt from scratch from selectStatus, so it matches the current frame flags.
        dicaBook.pageImages.clear();
        for (int i = 0; i < selectStatus.size(); i++) {
            ArrayList colList = ListFactory.newList();
            slots:
            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                ImageItem imageItem = new ImageItem();
                // A taken frame gets an item from the selection entry with the same spread and
                // frame; a free frame gets null.
                if (selectStatus.get(i).get(j).booleanValue()) {
                    int k = 0;
                    while (true) {
                        // A slot without a matching selection is left out of the row.
                        if (k >= SelectedPhotos.selected.size()) {
                            continue slots;
                        }
                        SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(k);
                        if (selectedPhoto.page == i && selectedPhoto.slot == j) {
                            int source = selectedPhoto.sourceType;
                            int height;
                            if (source == 0) {
                                PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selectedPhoto.photoId);
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadSize();
                                    photo.orientation = ImageUtils.readOrientation(photo.path);
                                }
                                imageItem.id = photo.id;
                                // The path is assigned inside the expression, and the rotation is
                                // then read from that same file.
                                imageItem.rotation = FileDownloader.getRotation(imageItem.path = photo.path);
                                imageItem.width = photo.width;
                                height = photo.height;
                            } else {
                                ImageSources.Photo remote = SelectedPhotos.sources.elementAt(source).photos.get(selectedPhoto.photoId.intValue());
                                imageItem.id = remote.id;
                                imageItem.path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + remote.fileName;
                                // For SNS photos the rotation is read from the remote URL.
                                imageItem.rotation = FileDownloader.getRotation(remote.url);
                                imageItem.width = remote.width;
                                height = remote.height;
                            }
                            imageItem.height = height;
                            imageItem.label = String.valueOf(imageItem.id); // the name the photo is stored under (id.ext)
                            break;
                        }
                        k++;
                    }
                } else {
                    imageItem = null;
                }
                colList.add(imageItem);
            }
            // One list per spread, in spread order, so pageImages is indexed the same way as
            // selectStatus.
            dicaBook.pageImages.add(colList);
        }
        // The next screen receives the book with its page images, the layout, and the lists of
        // files to download; this screen finishes.
        Intent intent = new Intent(this, DicaBookMakeProductActivity.class);
        intent.putExtra("DicaBook", dicaBook);
        intent.putExtra("Layout", layoutInfo);
        intent.putExtra("Url_List", urlList);
        intent.putExtra("File_Path", filePaths);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Loads Instagram image URLs on a background thread: reads the account's media count, then
     * pages through /me/media collecting images and carousel child images. It stops at
     * instagramLimit, at the media count, or when no next page exists. onPostExecute turns the
     * collected lists into source 4 photos.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
        public boolean ok = true;
        public ProgressDialog progressDialog = null;

        @Override
        protected Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                // Requests the account fields; only media_count is used later, to bound the paging
                // loop.
                InstagramApiClient client = new InstagramApiClient(instagramSession);
                params.add(new ApiParam("fields", "account_type,id,media_count,username"));
                String userInfoResponse = client.request("GET", "/me", params);
                int mediaCount;
                // An empty response or a missing media_count gives a count of 0, and the paging
                // loop then ends after the first page.
                if (!userInfoResponse.equals("")) {
                    JSONObject userInfo = (JSONObject) new JSONTokener(userInfoResponse).nextValue();
                    if (userInfo.has("id")) {
                        userInfo.getString("id");
                    }
                    if (userInfo.has("media_count")) {
                        mediaCount = userInfo.getInt("media_count");
                    } else {
                        mediaCount = 0;
                    }
                } else {
                    mediaCount = 0;
                }
                // Media request: up to 100 entries per page with the fields needed for images and
                // carousel children.
                params.clear();
                params.add(new ApiParam("limit", String.valueOf(100)));
                params.add(new ApiParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                // Line breaks are stripped before parsing, and again for each next page.
                String mediaResponse = new InstagramApiClient(instagramSession).request("GET", "/me/media", params)
                        .replace("\n", "").replace("\r", "");
                Boolean hasNext = Boolean.FALSE;
                // Each pass parses the current response, fetches the next page into mediaResponse
                // for the following pass, and then collects from the page it parsed.
                do {
                    if (!mediaResponse.equals("")) {
                        mediaResponse = mediaResponse.replace("\n", "").replace("\r", "");
                        JSONArray array = null;
                        JSONObject jsonResult = null;
                        try {
                            // A response that does not parse leaves jsonResult null: no entries
                            // are read and hasNext becomes false.
                            jsonResult = (JSONObject) new JSONTokener(mediaResponse).nextValue();
                        } catch (Exception e) {
                        }
                        JSONObject paging;
                        if (jsonResult != null) {
                            paging = jsonResult.optJSONObject("paging");
                        } else {
                            paging = null;
                        }
                        // The next page's text is fetched right away through the paging link,
                        // before this page's entries are read.
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String nextLink = paging.getString("next");
                            mediaResponse = FileDownloader.fetchString(DicaBookSelectImageActivity.this, nextLink);
                        } else {
                            hasNext = Boolean.FALSE;
                        }
                        int count;
                        if (jsonResult != null) {
                            array = jsonResult.getJSONArray("data");
                            count = array.length();
                        } else {
                            count = 0;
                        }
                        // Entries are read only while fewer than instagramLimit URLs are
                        // collected, checking again after each image.
                        if (instagramUrls.size() < instagramLimit && array != null) {
                            for (int i = 0; i < count && instagramUrls.size() < instagramLimit; i++) {
                                String id = array.getJSONObject(i).getString("id");
                                // Media ids already collected are skipped, and reading this page
                                // stops at the first repeated URL. The next page is still
                                // fetched while the loop condition holds.
                                if (instagramIds.contains(id)) {
                                    continue;
                                }
                                JSONObject mediaData = array.getJSONObject(i);
                                // Plain images add one URL each; carousel albums add their image
                                // children below, and other media types are skipped.
                                if (mediaData.getString("media_type").equals("IMAGE")) {
                                    String url = mediaData.getString("media_url");
                                    if (instagramUrls.contains(url)) {
                                        break;
                                    }
                                    instagramUrls.add(url);
                                    // Only each image's header is read, to learn its width and
                                    // height. If the image can't be read, the outer catch ends
                                    // the whole task with ok = false.
                                    int[] size = ImageUtils.readImageSize(url);
                                    int width = size[0];
                                    instagramWidths.add(Integer.valueOf(width));
                                    int height = size[1];
                                    instagramHeights.add(Integer.valueOf(height));
                                    instagramMediaUrls.add(url);
                                    String timestamp = mediaData.getString("timestamp");
                                    // The timestamp is parsed with a numeric zone offset and
                                    // stored as year.month.day.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    instagramDates.add(formattedDate);
                                    String mediaId = mediaData.getString("id");
                                    instagramIds.add(mediaId);
                                } else if (mediaData.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timestamp = mediaData.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String mediaId = mediaData.getString("id");
                                    // A carousel without a children field adds nothing.
                                    if (mediaData.has("children")) {
                                        JSONArray children = mediaData.getJSONObject("children").getJSONArray("data");
                                        // Children also stop at instagramLimit, so a carousel can
                                        // be cut off part way.
                                        for (int j = 0; j < children.length()
                                                && instagramUrls.size() < instagramLimit; j++) {
                                            JSONObject childData = children.getJSONObject(j);
                                            childData.getString("id");
                                            if (childData.getString("media_type").equals("IMAGE")) {
                                                String url = childData.getString("media_url");
                                                if (instagramUrls.contains(url)) {
                                                    break;
                                                }
                                                instagramUrls.add(url);
                                                int[] size = ImageUtils.readImageSize(url);
                                                int width = size[0];
                                                instagramWidths.add(Integer.valueOf(width));
                                                int height = size[1];
                                                instagramHeights.add(Integer.valueOf(height));
                                                instagramMediaUrls.add(url);
                                                instagramDates.add(formattedDate);
                                                // Child ids are the parent id, "_" and the child
                                                // index. For parent "X", children 0 and 1 get "X_0"
                                                // and "X_1".
                                                instagramIds.add(mediaId + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasNext = Boolean.FALSE;
                    }
                } while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < mediaCount && hasNext));
            } catch (Exception e) {
                // Any exception, including one from reading an image size or parsing a date, ends
                // the whole task with ok false.
                ok = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                Dialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed load shows an error toast and closes this screen.
                if (!ok) {
                    Toast.makeText(DicaBookSelectImageActivity.this,
                            "\uc778\uc2a4\ud0c0\uadf8\ub7a8 \ub85c\uadf8\uc778\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4. \uc778\uc2a4\ud0c0\uadf8\ub7a8\uc5d0\uc11c  \ub85c\uadf8\uc778 \uc815\ubcf4\ub97c \ud655\uc778\ud574\uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // On success, source 4's photo list is rebuilt from the collected lists and
                    // its photoCount set to the URL count.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ImageSources.Photo photo = new ImageSources.Photo();
                        // The id is the list position, so later code can find the photo with
                        // elementAt(photoId).
                        photo.id = i;
                        photo.mediaId = instagramIds.get(i);
                        photo.url = instagramUrls.get(i);
                        photo.thumbnailUrl = instagramMediaUrls.get(i);
                        photo.previewUrl = instagramMediaUrls.get(i);
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] parts = photo.url.split("\\?");
                        // The extension is the text after the last dot of the URL path, which the
                        // selection checks compare against the allowed formats.
                        photo.extension = parts[0].substring(parts[0].lastIndexOf(".") + 1);
                        photo.width = instagramWidths.get(i).intValue();
                        photo.height = instagramHeights.get(i).intValue();
                        photo.date = instagramDates.get(i);
                        SelectedPhotos.sources.elementAt(instagramSource).photos.add(photo);
                    }
                    // Refills photoIndexes with 0 to n - 1 of the current source and rebuilds the
                    // rows.
                    photoIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        photoIndexes.add(Integer.valueOf(i));
                    }
                    sortPhotos(0);
                    // The loading flag is cleared here, on the success path only.
                    instagramLoading = Boolean.FALSE;
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
            // Set first so the scroll listener does not start a second load, then the progress
            // dialog is shown.
            instagramLoading = Boolean.TRUE;
            try {
                (progressDialog = new ProgressDialog(DicaBookSelectImageActivity.this)).show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Draws each spread for the preview gallery as one bitmap, with the selected photos in their
     * frames. It reads bookPages, SelectedPhotos.selected and layoutInfo at draw time, so
     * notifyDataSetChanged is enough to show changes.
     */
    public class PageThumbAdapter extends BaseAdapter {
        public int padding = 0;
        public Context context;
        public DicaBookData book;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView per call; convertView is not reused.
            ImageView imageView = new ImageView(context);
            BookPage pageData = bookPages.get(position);
            ArrayList images = ListFactory.newList();
            ArrayList pagePhotos = ListFactory.newList();
            // For each frame of the spread it takes the first selection entry with this spread and
            // frame, or null, so pagePhotos lines up with the frames.
            for (int slot = 0; slot < pageData.frames.size(); slot++) {
                boolean found = false;
                for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(k);
                    if (selectedPhoto.page == position && selectedPhoto.slot == slot) {
                        pagePhotos.add(selectedPhoto);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pagePhotos.add(null);
                }
            }
            // Turns the entries into ImageItems in the same order; null frames stay null for the
            // renderer.
            for (int s = 0; s < pagePhotos.size(); s++) {
                if (pagePhotos.get(s) == null) {
                    images.add(null);
                } else {
                    SelectedPhotos.SelectedPhoto selectedPhoto = (SelectedPhotos.SelectedPhoto) pagePhotos.get(s);
                    ImageItem item = new ImageItem();
                    item.lowResolution = selectedPhoto.lowResolution;
                    int source = selectedPhoto.sourceType;
                    if (source == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selectedPhoto.photoId);
                        String path = photo.path;
                        if (path != null) {
                            item.path = path;
                        }
                        item.id = photo.id;
                        item.fromSns = false;
                        // Device items load their own info after path and id are set.
                        item.loadInfo();
                    } else {
                        // A remote selection whose id lies past the end of the source list is
                        // skipped, and its frame stays empty.
                        if (SelectedPhotos.sources.elementAt(source).photos.size() <= selectedPhoto.photoId.intValue()) {
                            images.add(null);
                            continue;
                        }
                        ImageSources.Photo remote = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
                        String photoUrl = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + remote.fileName;
                        if (photoUrl != null) {
                            item.path = photoUrl;
                        }
                        item.id = remote.id;
                        item.fromSns = true;
                    }
                    images.add(item);
                }
            }
            // Maps spread numbers onto page numbers 1 to 8: spread 1 gives 1, spread 8 gives 8,
            // spread 9 gives 1 again, and spread 0 gives 0.
            int pageIndex = (position - 1) % 8 + 1;
            String selectedBackgroundKey;
            int i = 0;
            // Looks for the background matching this spread: a type 1 page takes the cover entry
            // for the book type's cover key, a type 7 page takes the page entry whose pageNumber
            // equals pageIndex. With no match the key is the empty string.
            while (true) {
                if (i >= book.bookItem.backgroundItems.size()) {
                    selectedBackgroundKey = "";
                    break;
                }
                BookItem.BackgroundItem background = book.bookItem.backgroundItems.get(i);
                if (pageData.type == 1 && background.type.equals("cover") && background.sizeCode.equals(ImageUtils.getCoverKey(book.bookType))
                        || pageData.type == 7 && background.type.equals("page") && Integer.parseInt(background.pageNumber) == pageIndex) {
                    selectedBackgroundKey = book.bookItem.backgroundItems.get(i).layout;
                    break;
                }
                i++;
            }
            boolean found = false;
            for (int m = 0; m < layoutInfo.pages.size(); m++) {
                for (int l = 0; l < layoutInfo.pages.get(m).elements.size(); l++) {
                    if (layoutInfo.pages.get(m).elements.get(l).id.equals(selectedBackgroundKey)) {
                        String currentBackgroundName = layoutInfo.pages.get(m).elements.get(l).name;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // The bitmap is set only when it exists and is not recycled; otherwise the view stays
            // empty.
            Bitmap bitmap = ImageUtils.renderPageBitmap(context, pageData, images, book.bookType);
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            // Horizontal padding of 35 dp, computed once in the constructor.
            imageView.setPadding(padding, 0, padding, 0);
            return imageView;
        }

        public PageThumbAdapter(Context context, DicaBookData book) {
            this.context = context;
            this.book = book;
            // Converts 35 dp to pixels for this device once, for all views the adapter creates.
            padding = FileDownloader.dpToPx(context, 35.0F);
        }

        @Override
        public int getCount() {
            // One item per spread, the same count as selectStatus.
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            return bookPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Downloads a remote preview to a local file on a background thread. While it runs, the
     * applying overlay and animation are shown and photo taps are blocked; afterwards the preview
     * is redrawn and ImageDownloadDoneRunnable is run on the UI thread.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        public String from;
        public String to;

        /** The screen this task runs for (ImageDownloadDoneRunnable redraws its grid). */
        public DicaBookSelectImageActivity activity() {
            return DicaBookSelectImageActivity.this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An existing file is not downloaded again.
            if (!new File(to).exists()) {
                FileDownloader.download(from, to);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Redraws the spreads so the downloaded file appears in its frame.
            refreshPreview();
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            // Stops the applying animation loop.
            applyingHandler.removeMessages(0);
            // Re-enables taps; when several downloads run at once, the first one to finish
            // re-enables them.
            selectable = true;
            // Runs ImageDownloadDoneRunnable on the UI thread with this task.
            runOnUiThread(new ImageDownloadDoneRunnable(this));
        }

        public ImageDownloadTask(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        protected void onPreExecute() {
            // The overlay is shown only when the layout has it; the animation starts either way.
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            // The first message starts the 100 ms frame loop in applyingHandler.
            applyingHandler.sendEmptyMessage(0);
            // Blocks further selection until the download finishes.
            selectable = false;
        }
    }

    // Selects the photos of the chosen date group one after another.
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and filled in doInBackground when a low-resolution photo stops
         * the run; onPostExecute shows it.
         */
        public ImageWarningDialog warningDialog;

        public AutoSelectTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            ImageWarningDialog dialog = warningDialog;
            // Nothing is done when the selection is already full.
            if (SelectedPhotos.selected.size() != maxSelect) {
                // Each pass handles one photo of the group and, on every path that continues,
                // lowers remainingCount by one.
                while (remainingCount > 0) {
                    ArrayList<Integer> children = selectedGroup.selectedIndices;
                    // Counts from the front of the group: with 5 photos and 5 remaining it takes
                    // position 0; after two are handled, 3 remain and it takes position 2.
                    int itemPosition = children.get(children.size() - remainingCount).intValue();
                    int imagePosition = photoAdapter.getData().get(itemPosition).data;
                    SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                    sp.sourceType = sourceType;
                    PhotoStore.PhotoEntry photo;
                    ImageSources.Photo remote;
                    if (sourceType == 0) {
                        photo = PhotoStore.photos.elementAt(imagePosition);
                        sp.photoId = photo.id;
                        remote = null;
                    } else {
                        remote = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imagePosition);
                        sp.photoId = remote.id;
                        photo = null;
                    }
                    // Photos already in the selection skip straight to the decrement at the bottom
                    // of the loop.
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
                            // Rotation 90 or 270 with landscape stored dimensions swaps the sides,
                            // as in the tap path.
                            int rotation = FileDownloader.getRotation(photo.path);
                            if (90 == rotation || 270 == rotation) {
                                if (photo.width > photo.height) {
                                    height = photo.width;
                                    width = photo.height;
                                }
                            }
                        }
                        String extension;
                        long fileSize;
                        String path;
                        if (sp.sourceType == 0) {
                            if (photo.width == 0 || photo.height == 0) {
                                photo.loadSize();
                                photo.orientation = ImageUtils.readOrientation(photo.path);
                            }
                            extension = photo.extension;
                            path = photo.path;
                            fileSize = photo.fileSize;
                        } else {
                            width = remote.width;
                            height = remote.height;
                            String localPath = StoragePaths.sharePlatformDirs[sp.sourceType] + remote.fileName;
                            extension = remote.extension;
                            path = remote.url;
                            new ImageDownloadTask(remote.previewUrl, MathHelper.concat(localPath, "_.jpg")).execute();
                            fileSize = 31457280L;
                        }
                        // A negative side makes the photo fail the format check, so it is skipped.
                        if (width < 0 || height < 0) {
                            extension = "UNKNOWN";
                        }
                        // First free frame in spread order, as in the other selection paths.
                        boolean found = false;
                        int slot = 0;
                        int page = 0;
                        for (int checkPage = 0; checkPage < selectStatus.size(); checkPage++) {
                            for (int check = 0; check < selectStatus.get(checkPage).size(); check++) {
                                if (!selectStatus.get(checkPage).get(check).booleanValue()) {
                                    found = true;
                                    slot = check;
                                    page = checkPage;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        // Minimum size of that frame from onCreate.
                        int minWidth = minSizes.get(page).get(slot).first;
                        int minHeight = minSizes.get(page).get(slot).second;
                        // Puts the shorter side in width before comparing: 4000 × 3000 becomes
                        // 3000 wide and 4000 high. The frame minimums are compared as they are.
                        if (width > height) {
                            int shorter = height;
                            height = width;
                            width = shorter;
                        }
                        // After an apply-to-all answer, every photo passing the format, side and
                        // file-size checks is taken, flagged low resolution when below the frame
                        // minimum; failing photos are only counted down.
                        if (applyToAll) {
                            if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                                    || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                                    || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                                    && fileSize <= 31457280L) {
                                if (sp.sourceType == 0) {
                                    photo.selected = true;
                                }
                                sp.page = page;
                                sp.slot = slot;
                                if (width < minWidth || height < minHeight) {
                                    sp.lowResolution = true;
                                }
                                // The selection and frame flag are updated on the main thread
                                // through onMainThread.
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(sp);
                                selectStatus.get(sp.page).set(sp.slot, Boolean.TRUE);
                                });
                                boolean hasFreeSlot = false;
                                for (int i = 0; i < selectStatus.get(page).size(); i++) {
                                    if (!selectStatus.get(page).get(i).booleanValue()) {
                                        hasFreeSlot = true;
                                        break;
                                    }
                                }
                                // When the spread has no free frame left, currentPage moves on by
                                // one.
                                if (!hasFreeSlot) {
                                    page++;
                                }
                                currentPage = page;
                                remainingCount--;
                                // The run ends as soon as the selection reaches maxSelect.
                                if (SelectedPhotos.selected.size() == maxSelect) {
                                    return null;
                                }
                            } else {
                                remainingCount--;
                            }
                            continue;
                        }
                        if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                                || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                                || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                                && fileSize <= 31457280L) {
                            // A photo meeting the frame minimum is placed like in the apply-to-all
                            // path.
                            if (width >= minWidth && height >= minHeight) {
                                if (sp.sourceType == 0) {
                                    photo.selected = true;
                                }
                                sp.page = page;
                                sp.slot = slot;
                                if (width < minWidth || height < minHeight) {
                                    sp.lowResolution = true;
                                }
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(sp);
                                selectStatus.get(sp.page).set(sp.slot, Boolean.TRUE);
                                });
                                boolean hasFreeSlot = false;
                                for (int i = 0; i < selectStatus.get(page).size(); i++) {
                                    if (!selectStatus.get(page).get(i).booleanValue()) {
                                        hasFreeSlot = true;
                                        break;
                                    }
                                }
                                if (!hasFreeSlot) {
                                    page++;
                                }
                                currentPage = page;
                                remainingCount--;
                                if (SelectedPhotos.selected.size() == maxSelect) {
                                    return null;
                                }
                                continue;
                            }
                            // A low resolution photo stops the run and asks the user.
                            dialog.pendingPhoto = photo;
                            dialog.imageWidth = width;
                            dialog.imageHeight = height;
                            dialog.paths.add(path);
                            dialog.reasons.add("LOW");
                            dialog.minWidth = minWidth;
                            dialog.minHeight = minHeight;
                            return null;
                        }
                    }
                    // Reached for photos that are already selected or fail the format or size
                    // checks.
                    remainingCount--;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loading overlay shown in onPreExecute is hidden first.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            ImageWarningDialog dialog = warningDialog;
            // A parked photo means the run stopped for a low-resolution warning, so the warning is
            // shown.
            if (dialog.pendingPhoto != null) {
                dialog.show();
            }
            // When the group is done or the selection is full, apply-to-all is reset, the header
            // mark is updated through the first photo row's count, and the grid and preview or bar
            // are refreshed.
            if (remainingCount == 0 || SelectedPhotos.selected.size() == maxSelect) {
                applyToAll = false;
                updateGroupChecked(items.get(selectedGroup.selectedIndices.get(0).intValue()).count);
                refreshPhotoGrid();
                if (previewVisible) {
                    showPage(currentPage);
                    refreshPreview();
                } else {
                    refreshSelectedBar();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Each run, including those started from the dismiss listener, shows the loading
            // overlay and gets its own dialog.
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            ImageWarningDialog dialog = new ImageWarningDialog(DicaBookSelectImageActivity.this);
            warningDialog = dialog;
            dialog.fromSns = false;
            dialog.pendingPhoto = null;
            // The listener continues the group after a low-resolution warning.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    ImageWarningDialog warning = (ImageWarningDialog) di;
                    // Confirmed: the parked device photo is marked, placed in the first free frame
                    // with lowResolution set, and the apply-to-all answer is stored for the rest
                    // of the group.
                    if (warning.confirmed) {
                        warning.pendingPhoto.selected = true;
                        int page = 0;
                        int slot = 0;
                        boolean found = false;
                        // The free frame is searched again at answer time, since frames may have
                        // changed since the warning.
                        for (int checkPage = 0; checkPage < selectStatus.size(); checkPage++) {
                            for (int check = 0; check < selectStatus.get(checkPage).size(); check++) {
                                if (!selectStatus.get(checkPage).get(check).booleanValue()) {
                                    page = checkPage;
                                    slot = check;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
                        sp.sourceType = 0;
                        sp.photoId = warning.pendingPhoto.id;
                        sp.lowResolution = true;
                        sp.page = page;
                        sp.slot = slot;
                        // The entry is built as a device photo, matching pendingPhoto, which is a
                        // device entry.
                        SelectedPhotos.selected.add(sp);
                        selectStatus.get(page).set(slot, Boolean.TRUE);
                        boolean hasFreeSlot = false;
                        for (int i = 0; i < selectStatus.get(page).size(); i++) {
                            if (!selectStatus.get(page).get(i).booleanValue()) {
                                hasFreeSlot = true;
                                break;
                            }
                        }
                        if (!hasFreeSlot) {
                            page++;
                        }
                        currentPage = page;
                        // The apply-to-all answer controls whether the next run still stops on
                        // low-resolution photos.
                        if (warning.applyToAll) {
                            applyToAll = true;
                        } else {
                            applyToAll = false;
                        }
                    }
                    // The answered photo is counted down whether confirmed or not, so the next run
                    // starts after it.
                    remainingCount--;
                    // A new task continues the group. When remainingCount is already 0 its loop
                    // does nothing and its onPostExecute finishes the group.
                    new AutoSelectTask().execute();
                }
            });
        }
    }
}
