package fenralix.app.photopack;

import app.search.SelPhotoAdapter;


import photo.db.PhotoSelectDbAdapter;

import decoration.DividerDecoration;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;

import app.config.CountText;
import app.config.PathJoiner;

import app.net.InstagramApiClient;

import app.photoframe.model.SelectableItem;

import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import app.net.RequestParam;

import app.mivavex.page.ImageItem;

import app.ixritra.ui.IndexHelper;

import app.aluminum.util.CountTextFormatter;

import dd.ItemActionListener;

import fenralix.app.dicabook.BookItem;
import app.book.model.ImageSources;
import app.book.model.PageItem;
import app.book.model.SelectedPhotos;

import app.net.ApiParam;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import ui.ImageResult;
import ui.SelectDismissListener;

import fenralix.app.R;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoAlbum;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;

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

import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

/**
 * Every button wired in onCreate, and the title text, goes through this class's onClick; the grid,
 * album list and dialogs use their own anonymous listeners.
 */
public class PhotoPackSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {

    public static final int NO_REQUEST;

    /**
     * Header row whose photos SelectTask is currently adding; set by toggleSection just before the
     * task starts, and read again in SelectTask.onPostExecute to re-evaluate that header.
     */
    public SelectableItem<Integer> pendingSection;
    public OneFlingGallery gallery;
    public PreviewAdapter galleryAdapter;
    public BookItem theme;
    public RelativeLayout previewLayout;
    public RelativeLayout previewToggleLayout;
    public TextView leftPageTitle;
    public TextView rightPageTitle;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public RelativeLayout imageLayout;
    /**
     * Adapter over items, created once by refreshGrid; adapter positions are positions in items,
     * so getData().get(position) yields the row's SelectableItem.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
    /**
     * Upper bound for currentIndex in selectFrom; btnAllSelect sets it to the photo count of the
     * current SNS source, of the chosen album, or of the whole store.
     */
    public int totalSelectable;
    /**
     * Album filter for the device source: -1 (the tag of the "all photos" row) means no filter;
     * any other value is an album id compared with PhotoEntry.albumId.
     */
    public int selectedGalleryId;
    public PhotoAlbum selectedGallery;

    /**
     * sourceType codes; each value is also the slot in SelectedPhotos.sources and
     * StoragePaths.sharePlatformDirs that the code indexes with it.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    /**
     * Request codes for startActivityForResult: the zoom viewer, then one code per SNS login
     * screen; onActivityResult dispatches on them.
     */
    public int viewerRequestCode = 10;
    public int kakaoRequestCode = 21;
    public int googleRequestCode = 22;
    public int facebookRequestCode = 23;
    public int instagramRequestCode = 24;

    /**
     * 0 selects the device photo store; otherwise one of the SNS source codes above. Every lookup
     * of a row's photo branches on this value.
     */
    public int sourceType = 0;

    /**
     * Flat grid model: header rows (itemType 1) and photo rows (itemType 2). A photo row's data is
     * an index into PhotoStore.photos or into the current source's photos list, and a device photo
     * row's count is the position of its header row.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    public int sortOrder = 0;
    //정렬 이름
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
    //정렬된 리스트
    public ArrayList<Integer> selectedIndices = new ArrayList<>();
    /**
     * Number of photos the caller asks for. 1 switches to single-pick mode: section checkboxes and
     * the Next button are hidden, and the first accepted photo is returned at once through
     * finishWithResult.
     */
    public int maxCount = 1;

    /**
     * Minimum for the short side (minWidth) and the long side (minHeight) of a photo, both in
     * pixels; both values can be overridden by intent extras in onCreate.
     */
    public int minWidth = 370;
    public int minHeight = 760;

    /**
     * Makes refreshGalleryList auto-click the "all photos" row on its first run.
     */
    public boolean firstLoad = true;
    /**
     * True while the album/SNS chooser panel replaces the grid; btnSNSPhone and the title text
     * toggle it.
     */
    public boolean galleryListOpen = false;
    /**
     * When set, Next accepts any non-empty selection instead of exactly maxCount photos.
     */
    public boolean fromQuestion = false;
    // 헤더 클릭 직후 들어오는 롱클릭을 한 번 무시한다
    public boolean skipNextLongClick = false;
    /**
     * How many photos of pendingSection SelectTask still has to look at; it counts down, and the
     * next child is children[size - pendingCount].
     */
    public int pendingCount = 0;
    /**
     * When true, warnings are skipped: photos that fail a check are left out and the rest are
     * added without asking. It is set when the user ticks apply-to-all in a warning dialog.
     */
    public boolean sequentialChecking = false;
    /**
     * Position in selectedIndices that selectFrom is working on.
     */
    public int currentIndex = 0;
    /**
     * The first device-source sortItems zeroes the selectCount of every visible photo it lists,
     * then clears this flag so later sorts keep the counts.
     */
    public boolean needsDateReset = true;

    /**
     * Per-source counterpart of needsDateReset: the first sortItems for each SNS source zeroes
     * selectCount for that source's photos.
     */
    public boolean kakaoFirstFlag = true;
    public boolean googleFirstFlag = true;
    public boolean facebookFirstFlag = true;
    public boolean instagramFirstFlag = true;
    /**
     * onResume skips its reload on the first call, since onCreate's handlers already load the
     * photos.
     */
    public boolean firstResume = true;

    /**
     * One ImageItem per SelectedPhotos.selected entry, in the same order, carrying the file path
     * and the position of slot 0 on that photo's page; PreviewAdapter reads it by page.
     */
    public ArrayList<ImageItem> headerList = new ArrayList<>();
    /**
     * Number of preview pages: theme.page plus one when primaryBook has a name, or plus two when
     * secondaryBook has one (set in onCreate).
     */
    public int pageCount = 0;
    public ImageResult selectConfig = new ImageResult();

    /**
     * Page layouts returned by or passed to ImageUtils.buildPages. buildSelectedInfos places
     * selection i on pagedItems[2*i] (or [2*(i-1)] after the primary page), so pagedItems holds
     * two entries per preview page.
     */
    public ArrayList<PageItem> leftPreviewItems = new ArrayList<>();
    public ArrayList<PageItem> pagedItems = new ArrayList<>();
    /**
     * Flipped by btnUpDownPreview and read by sortItems and selectFrom to decide between the page
     * preview and the bottom strip.
     */
    public boolean previewExpanded = false;

    /**
     * Preview page currently shown; showPage clamps it to pageCount - 1.
     */
    public int currentPage = 0;
    /**
     * Cap on how many Instagram image URLs InstagramLoadTask collects; scrolling to the end raises
     * it to the list size plus 100.
     */
    public int maxPostsToLoad = 96;

    /**
     * Guards against starting a second InstagramLoadTask while one is running.
     */
    public Boolean instagramLoading = Boolean.FALSE;
    public String instagramSession = "";
    /**
     * Parallel lists: index i in each of the six lists describes the same collected image. They
     * are appended together in doInBackground and read together in onPostExecute, so they must
     * stay the same length. The id list also lets later runs skip posts already collected.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramThumbUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Source and target of the last download started by buildSelectedInfos, so the same pair is
     * not requested again on the very next rebuild.
     */
    public String lastSourceUrl;
    public String lastTargetPath;

    /**
     * Second stage of startup. It polls every 50 ms until imageLayout has a width. It then reloads
     * photos, builds the album list (whose auto-click fills the grid), stops the loading handler
     * and hides the spinner.
     */
    public final Handler layoutHandler;
    /**
     * First stage of startup, started by onCreate: polls every 50 ms until the base activity's
     * loaded count reaches its total count, then hands over to layoutHandler.
     */
    public final Handler loadWaitHandler;

    static {
        NO_REQUEST = 0;
    }

    public PhotoPackSelectImageActivity() {
        new Vector<>();
        // Empty strings make the first comparison in buildSelectedInfos differ, so the first
        // missing SNS file is always requested.
        lastSourceUrl = "";
        lastTargetPath = "";
        layoutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 레이아웃 크기가 정해질 때까지 기다린다
                if (imageLayout.getWidth() <= 0) {
                    // A width of 0 means the view has not been laid out yet, so the check is
                    // retried later.
                    layoutHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    reloadPhotos();
                    refreshGalleryList();
                    loadingHandler.removeMessages(0);
                    loadingLayout.setVisibility(View.GONE);
                    onGalleryReady();
                }
                return true;
            }
        });
        loadWaitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Both counters are static on PelreDorBaseActivity and are filled by the photo
                // loading done there.
                if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                    loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    layoutHandler.sendEmptyMessage(0);
                }
                return true;
            }
        });
    }

    /**
     * Header tap handler for multi-pick mode. A checked header deselects all its photos
     * completely; an unchecked one starts SelectTask to add them. The section's photo rows are
     * expected at the adapter positions position+1 through position+n, which is the order
     * sortItems builds.
     */
    public static void toggleSection(PhotoPackSelectImageActivity activity, int position) {
        SelectableItem sectionItem = (SelectableItem) activity.adapter.getData().get(position);

        // A header with no photo rows has nothing to toggle.
        if (sectionItem.selectedIndices.size() == 0) {
            return;
        }

        // checked is kept by updateSectionChecked and means every photo under this header has an
        // entry.
        if (sectionItem.checked) {
            sectionItem.checked = false;

            PhotoEntry e = null;
            ImageSources.Photo pinfo = null;

            // i starts at 1 because position itself is the header row.
            for (int i = 1; i <= sectionItem.selectedIndices.size(); i++) {
                int photoIndex = (Integer) ((SelectableItem) activity.adapter.getData().get(position + i)).data;

                int curSourceType = activity.sourceType;
                long id;
                if (curSourceType == 0) {
                    e = PhotoStore.photos.elementAt(photoIndex);
                    id = e.id;
                } else {
                    pinfo = SelectedPhotos.sources.elementAt(curSourceType).photos.elementAt(photoIndex);
                    id = pinfo.id;
                }
                Long photoId = id;

                // Entries are matched on both photoId and sourceType, because ids from different
                // sources may collide.
                int pos = -1;
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    if (SelectedPhotos.selected.get(j).photoId.equals(photoId) &&
                            SelectedPhotos.selected.get(j).sourceType == curSourceType) {
                        pos = j;
                        break;
                    }
                }

                //찾았으면
                if (pos >= 0) {
                    SelectedPhotos.SelectedPhoto si = SelectedPhotos.selected.get(pos);

                    // selectedCount is reset to 0, not decremented, and every entry of the photo
                    // is removed.
                    if (si.sourceType == 0) {
                        e.selected = false;
                        e.selectCount = 0;
                    } else {
                        pinfo.selectCount = 0;
                    }
                    // A photo selected several times has several equal entries; the loop removes
                    // every one of them, to match the count zeroed above.
                    while (SelectedPhotos.contains(SelectedPhotos.selected, si)) {
                    SelectedPhotos.remove(SelectedPhotos.selected, si);
                    }
                }
            }
            // refreshGrid also refreshes the strip, headerList and preview, so one call updates
            // every view of the selection.
            activity.refreshGrid();
        } else {
            // 이미 선택된 갯수가 넘었으면
            if (SelectedPhotos.selected.size() == activity.maxCount) {
                // A full selection cannot take a section.
                activity.showMessageDialog(activity.maxCount + "장의 사진을 선택해 주십시오.");
            } else if (SelectedPhotos.selected.size() < activity.maxCount && sectionItem.selectedIndices.size() != 0) {
                // SelectTask reads pendingSection and pendingCount, so both must be set before
                // execute; with 5 photos it starts at children[5 - 5] = children[0].
                activity.pendingSection = sectionItem;
                activity.pendingCount = sectionItem.selectedIndices.size();
                activity.new SelectTask().execute();
            }
        }
    }

    /**
     * Select-all walker started by btnAllSelect with index 0. It recurses through selectedIndices
     * from index, adding every passing photo, until the end or maxCount. At the first failing
     * photo it shows a warning, and the dismiss listener resumes at the next index. Example,
     * maxCount 3 with photos A ok, B too small, C ok, D ok: A is added, B raises a LOW warning, C
     * and D are added after the dismiss, and the selection is then full.
     */
    public final void selectFrom(int index) {
        currentIndex = index;

        if (currentIndex < totalSelectable && SelectedPhotos.selected.size() < maxCount) {
            // Apply-to-all mode: one flat pass adds every passing photo silently and skips the
            // failures, with no dialog.
            if (sequentialChecking) {
                int limitCount;
                // limitCount is the size of the current SNS source, of the whole store, or of the
                // chosen album, and bounds f below.
                if (sourceType != 0) {
                    limitCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                } else if (selectedGalleryId < 0) {
                    limitCount = PhotoStore.photos.size();
                } else {
                    limitCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
                }

                // This pass starts at 0, not at currentIndex; photos already selected are filtered
                // out by the contains check below.
                for (int f = 0; f < limitCount && SelectedPhotos.selected.size() < maxCount; f++) {
                    SelectedPhotos.SelectedPhoto si = new SelectedPhotos.SelectedPhoto();

                    PhotoEntry e;
                    ImageSources.Photo pinfo;

                    int width;
                    int height;
                    String ext;
                    long fileSize;

                    // Device photos are reached through selectedIndices, while SNS photos are read
                    // by position f directly.
                    if (sourceType == 0) {
                        e = PhotoStore.photos.elementAt(selectedIndices.get(f));
                        width = e.width;
                        height = e.height;
                        si.sourceType = 0;
                        si.photoId = e.id;
                        ext = e.extension;
                        fileSize = e.fileSize;
                        pinfo = null;
                    } else {
                        pinfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(f);
                        width = pinfo.width;
                        height = pinfo.height;
                        si.sourceType = sourceType;
                        si.photoId = pinfo.id;
                        ext = pinfo.extension;
                        e = null;
                        // SNS sizes are not known, so the cap itself is used and the size check
                        // passes.
                        fileSize = 31457280L;
                    }

                    // contains compares against existing entries, so a photo is not added twice by
                    // this pass.
                    if (!SelectedPhotos.contains(SelectedPhotos.selected, si)) {
                        // width가 긴 변, height가 짧은 변이 되도록
                        if (width <= height) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }

                        // After the swap, height is the short side, tested against minWidth, and
                        // width the long side, tested against minHeight. Example with the
                        // defaults: 800x400 becomes long 800 ≥ 760 and short 400 ≥ 370, so it
                        // passes; 700x400 fails on 700 < 760.
                        if (height >= minWidth && width >= minHeight
                                && (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
                                || ext.toLowerCase().equals("heif"))
                                && height <= 13000 && width <= 13000 && fileSize <= 31457280L) {
                            // slot records the entry's position in the selection at the moment it
                            // is added.
                            si.slot = SelectedPhotos.selected.size();
                            SelectedPhotos.selected.add(si);
                            if (sourceType == 0) {
                                e.selected = true;
                                e.selectCount++;
                            } else {
                                pinfo.selectCount++;
                            }
                        }
                    }

                    // findSectionPosition gives the photo's row position, and the row's count
                    // gives its header, which is then re-evaluated.
                    updateSectionChecked(items.get(findSectionPosition(f)).count);
                    currentPage = si.slot;

                    if (previewExpanded) {
                        showPage(currentPage);
                    }
                }

                // Bulk pass done: the grid, headers, strip and preview are refreshed and the flag
                // is reset for later picks.
                refreshGrid();
                refreshGrid();
                refreshSelectedStrip();
                sequentialChecking = false;
                return;
            }

            // Single-step path: checks the photo at currentIndex and either adds it and recurses,
            // or queues one warning.
            SelectedPhotos.SelectedPhoto si = new SelectedPhotos.SelectedPhoto();

            PhotoEntry e;
            ImageSources.Photo pinfo;

            int width;
            int height;
            long fileSize;
            String ext;
            String path;

            if (sourceType == 0) {
                e = PhotoStore.photos.elementAt(selectedIndices.get(currentIndex));
                si.photoId = e.id;
                si.sourceType = 0;

                // Size and EXIF orientation are loaded lazily the first time a photo with an
                // unknown size is checked.
                if (e.width == 0 || e.height == 0) {
                    e.loadSize();
                    e.orientation = ImageUtils.readOrientation(e.path);
                }
                width = e.width;
                height = e.height;

                ext = e.extension;
                path = e.path;
                fileSize = e.fileSize;
                pinfo = null;
            } else {
                pinfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);

                si.photoId = pinfo.id;
                si.sourceType = sourceType;

                width = pinfo.width;
                height = pinfo.height;

                ext = pinfo.extension;
                // Path of the cached SNS file, used only as the label in a warning.
                path = StoragePaths.sharePlatformDirs[si.sourceType] + pinfo.fileName;
                fileSize = 31457280L;
                e = null;
            }

            // The dialog is shown only if a reason is added below; otherwise it is discarded.
            ImageWarningDialog pd = new ImageWarningDialog(PhotoPackSelectImageActivity.this);

            if (si.sourceType == 0) {
                pd.fromSns = false;
            } else {
                pd.fromSns = true;
            }

            // A photo that is already selected skips every check and goes to the advance branch
            // further down.
            if (!SelectedPhotos.contains(SelectedPhotos.selected, si)) {
                // width가 짧은 변, height가 긴 변이 되도록
                if (width > height) {
                    int temp = height;
                    height = width;
                    width = temp;
                }

                // Checks run in order: extension, then minimum size, then the 13000 cap, then the
                // file size. The first failure records its reason, and any unsupported extension
                // is reported with the "PNG" reason.
                if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg")
                        && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic")
                        && !ext.toLowerCase().equals("heif")) {
                    // Nothing is added for a failing photo; the dialog only decides whether the
                    // walk goes on.
                    pd.paths.add(path);
                    pd.reasons.add("PNG");
                } else if (width >= minWidth && height >= minHeight) {
                    if (width <= 13000 && height <= 13000) {
                        if (fileSize <= 31457280L) {
                            if (si.sourceType == 0) {
                                e.selected = true;
                                e.selectCount++;
                            } else {
                                pinfo.selectCount++;
                            }

                            // Counts and the entry are updated before the header check, because
                            // updateSectionChecked looks for the entry.
                            si.slot = SelectedPhotos.selected.size();
                            SelectedPhotos.selected.add(si);
                            updateSectionChecked(items.get(findSectionPosition(currentIndex)).count);

                            // Stops once the list is exhausted or the selection reaches maxCount;
                            // otherwise the next index is checked recursively.
                            if (++currentIndex >= totalSelectable || SelectedPhotos.selected.size() >= maxCount) {
                                sequentialChecking = false;
                                refreshSelectedStrip();
                                refreshGrid();
                                return;
                            }
                            selectFrom(currentIndex);
                        } else {
                            pd.paths.add(path);
                            pd.reasons.add("SIZE");
                        }
                    } else {
                        pd.paths.add(path);
                        pd.reasons.add("HIGH");
                    }
                } else {
                    pd.paths.add(path);
                    pd.reasons.add("LOW");
                }
            } else {
                // An already-selected photo is stepped over the same way as an added one.
                if (++currentIndex >= totalSelectable || SelectedPhotos.selected.size() >= maxCount) {
                    sequentialChecking = false;
                    refreshSelectedStrip();
                    refreshGrid();
                    return;
                }
                // currentIndex has already advanced, so the header is looked up for the previous
                // index.
                updateSectionChecked(items.get(findSectionPosition(currentIndex - 1)).count);
                selectFrom(currentIndex);
            }

            // Only the failing photo's reason is in the dialog; the walk pauses until it is
            // dismissed.
            if (pd.paths.size() > 0) {
                pd.show();
                pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ImageWarningDialog holder = (ImageWarningDialog) dialog;

                        // Cancelling stops the whole select-all run.
                        if (holder.cancelled) {
                            return;
                        }

                        // The warned photo is left out; the header is re-evaluated and the walk
                        // moves past it.
                        updateSectionChecked(items.get(findSectionPosition(currentIndex)).count);
                        int next = ++currentIndex;

                        // With apply-to-all, the next selectFrom call takes the silent bulk branch
                        // above.
                        if (holder.applyToAll) {
                            sequentialChecking = true;
                        } else {
                            sequentialChecking = false;
                        }

                        if (next < totalSelectable && SelectedPhotos.selected.size() < maxCount) {
                            selectFrom(currentIndex);
                            return;
                        }

                        // Reached when the list or maxCount is exhausted right after the warning.
                        sequentialChecking = false;
                        refreshGrid();
                        refreshSelectedStrip();
                    }
                });
            }
            return;
        }
        // Nothing left to check: only the views are refreshed.
        refreshGrid();
        refreshSelectedStrip();
    }

    /**
     * Rebuilds headerList from SelectedPhotos.selected, resolving each entry to a file path and
     * the slot position of its preview page, then jumps the preview to the last selected page. It
     * is called from refreshGrid and the preview toggle, so any selection change reaches the
     * preview through it.
     */
    public final void buildSelectedInfos() {
        headerList.clear();

        // The store is loaded here if it is empty, because local entries are resolved through
        // PhotoStore.getPhoto.
        Vector<PhotoEntry> photos = PhotoStore.photos;
        if (photos == null || photos.size() < 1) {
            PhotoStore.loadPhotos(this);
        }
        int lastIndex = 0;
        // Entry i maps to preview page i, so headerList index and selection order match.
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto selInfo = SelectedPhotos.selected.get(i);
            ImageItem headerImage = new ImageItem();

            long photoId;
            if (selInfo.sourceType == 0) {
                PhotoEntry e = PhotoStore.getPhoto(selInfo.photoId);
                String path = e.path;
                if (path != null) {
                    headerImage.path = path;
                }
                photoId = e.id;
            } else {
                // SNS entries keep their photoId as the index into that source's photos list.
                ImageSources.Photo pinfo = SelectedPhotos.sources.elementAt(selInfo.sourceType).photos.elementAt(selInfo.photoId.intValue());
                // SNS previews read a cached copy whose name PathJoiner builds from the platform
                // dir, fileName and the "_.jpg" suffix.
                String path = PathJoiner.join(new StringBuilder().append(StoragePaths.sharePlatformDirs[selInfo.sourceType]), pinfo.fileName, "_.jpg");
                if (path != null) {
                    headerImage.path = path;
                }
                // A missing cached copy is fetched in the background; FileDownloadTask refreshes
                // the preview when it finishes.
                if (!headerImage.exists()) {
                    try {
                        // Repeated rebuilds for the same missing file do not start a second
                        // download while the pair is unchanged.
                        if (!lastSourceUrl.equals(pinfo.url) || !lastTargetPath.equals(headerImage.path)) {
                            new FileDownloadTask(pinfo.url, headerImage.path).execute();
                        }

                        lastSourceUrl = pinfo.url;
                        lastTargetPath = headerImage.path;
                    } catch (Exception fe) {
                        // A failure to start the download is logged, and the header item is still
                        // added.
                        fe.printStackTrace();
                    }
                }

                photoId = pinfo.id;
            }

            headerImage.id = photoId;
            headerImage.refresh();
            float posX;
            PageItem page;
            // With primaryBook.enabled, selection 0 goes to the left primary page and selection i
            // ≥ 1 to pagedItems[(i - 1) * 2]; otherwise selection i goes to pagedItems[i * 2].
            // Example, enabled with i = 3: pagedItems[4].
            if (selectConfig.primaryBook.enabled) {
                if (i == 0) {
                    posX = leftPreviewItems.get(0).slots.get(0).posX;
                    page = leftPreviewItems.get(0);
                } else {
                    posX = pagedItems.get((i - 1) * 2).slots.get(0).posX;
                    page = pagedItems.get((i - 1) * 2);
                }
            } else {
                posX = pagedItems.get(i * 2).slots.get(0).posX;
                page = pagedItems.get(i * 2);
            }

            // The x comes from the chosen page's slot 0 and so does the y, so the image is
            // anchored at that slot.
            headerImage.setPosition(posX, page.slots.get(0).posY);

            headerList.add(headerImage);
        }
        // With no selection, lastIndex stays 0 and the first page is shown.
        if (headerList.size() >= 1) {
            lastIndex = headerList.size() - 1;
        }
        currentPage = lastIndex;
        showPage(lastIndex);
    }

    /**
     * Creates the grid and its listeners on the first call and only notifies the adapter
     * afterwards. Every call then refreshes the strip, rebuilds headerList and the preview, so
     * this is the single refresh point after any change to items or to the selection.
     */
    public final void refreshGrid() {
        RecyclerView.Adapter current = this.adapter;
        // Recorded before the adapter is created, so the scroll listener at the end is added only
        // on the first call.
        boolean first = current == null;
        if (current == null) {
            // Rows bind from items: type 1 is a date header with a section checkbox, and type 2 is
            // a photo tile with selection overlays.
            this.adapter = new BaseHeaderAdapter(items) {
                @Override
                public void convert(BaseViewHolder holder, Object o) {
                    SelectableItem item = (SelectableItem) o;
                    int itemViewType = holder.getItemViewType();
                    if (itemViewType == 1) {
                        // Single-pick mode has no section selection, so the checkbox is hidden.
                        if (PhotoPackSelectImageActivity.this.maxCount == 1) {
                            holder.getView(R.id.imgAll).setVisibility(View.GONE);
                        } else {
                            holder.setImageResource(R.id.imgAll,
                                    item.checked ? R.drawable.circle_check_on_new_1
                                            : R.drawable.circle_check_off_new_1);
                        }
                        holder.setText(R.id.txt_header, item.label);
                    } else if (itemViewType == 2) {
                        // Selection state is derived per bind by searching SelectedPhotos.selected
                        // for the photo's id and source.
                        int photoIndex = (Integer) item.data;
                        int curSourceType = PhotoPackSelectImageActivity.this.sourceType;
                        Long photoId;
                        String url;
                        PhotoEntry e;
                        ImageSources.Photo pinfo;
                        if (curSourceType == 0) {
                            e = PhotoStore.photos.elementAt(photoIndex);
                            url = "file://" + e.path;
                            photoId = e.id;
                            pinfo = null;
                        } else {
                            pinfo = SelectedPhotos.sources.elementAt(curSourceType).photos.elementAt(photoIndex);
                            url = pinfo.url;
                            photoId = pinfo.id;
                            e = null;
                        }

                        int pos = -1;
                        for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                            if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                    && SelectedPhotos.selected.get(j).sourceType == curSourceType) {
                                pos = j;
                                break;
                            }
                        }

                        // Selected tiles show a close icon and a fill; the count badge reads "+n"
                        // only when the photo is selected more than once.
                        if (pos >= 0) {
                            holder.setVisible(R.id.iv_close, true);
                            holder.setVisible(R.id.iv_fill, true);
                            holder.setVisible(R.id.tv_count, true);
                            if (PhotoPackSelectImageActivity.this.sourceType == 0) {
                                if (e.selectCount <= 1) {
                                    holder.setVisible(R.id.tv_count, false);
                                } else {
                                    holder.setText(R.id.tv_count, "+" + e.selectCount);
                                }
                            } else if (pinfo.selectCount <= 1) {
                                holder.setVisible(R.id.tv_count, false);
                            } else {
                                holder.setText(R.id.tv_count, "+" + pinfo.selectCount);
                            }
                        } else {
                            holder.setVisible(R.id.iv_close, false);
                            holder.setVisible(R.id.tv_count, false);
                            holder.setVisible(R.id.iv_fill, false);
                        }
                        // Registering the close icon routes its taps to onItemChildClick instead
                        // of onItemClick.
                        holder.addOnClickListener(R.id.iv_close);
                        PhotoPackSelectImageActivity.this.imageLoader.displayImage(url,
                                (ImageView) holder.getView(R.id.iv_animal),
                                PhotoPackSelectImageActivity.this.displayOptions, null);
                    }
                }

                @Override
                public void addItemTypes() {
                    // The view type ids 1 and 2 match the itemType values that sortItems gives to
                    // header and photo rows.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_duplication_data);
                }
            };
            // The grid has three columns.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            RecyclerView view = recyclerView;
            OnItemClickListener clickListener = new OnItemClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter quickAdapter, View view, int position) {
                    super.onItemChildClick(quickAdapter, view, position);
                    if (view.getId() == R.id.iv_close) {
                        PhotoPackSelectImageActivity activity = PhotoPackSelectImageActivity.this;
                        int photoIndex = (Integer) ((SelectableItem) activity.adapter.getData().get(position)).data;
                        int curSourceType = activity.sourceType;
                        ImageSources.Photo pinfo = null;
                        PhotoEntry e;
                        Long photoId;
                        if (curSourceType == 0) {
                            e = PhotoStore.photos.elementAt(photoIndex);
                            photoId = e.id;
                        } else {
                            pinfo = SelectedPhotos.sources.elementAt(curSourceType).photos.elementAt(photoIndex);
                            photoId = pinfo.id;
                            e = null;
                        }

                        // 같은 사진이 여러 장 선택되어 있으면 마지막 것부터 지운다
                        int found = -1;
                        for (int j = SelectedPhotos.selected.size() - 1; j >= 0; j--) {
                            if (SelectedPhotos.selected.get(j).photoId.equals(photoId)
                                    && SelectedPhotos.selected.get(j).sourceType == curSourceType) {
                                found = j;
                                break;
                            }
                        }
                        // The close icon is shown only on tiles whose photo has an entry, so found
                        // is expected to be a valid index here.
                        SelectedPhotos.SelectedPhoto si = SelectedPhotos.selected.get(found);
                        if (si.sourceType == 0) {
                            if (--e.selectCount == 0) {
                                e.selected = false;
                            }
                        } else {
                            pinfo.selectCount--;
                        }
                        SelectedPhotos.remove(SelectedPhotos.selected, si);
                        // The photo row's count is its header position, so that header is
                        // re-evaluated.
                        activity.updateSectionChecked(activity.items.get(position).count);
                        activity.refreshGrid();
                        activity.refreshSelectedStrip();
                    }
                }

                @Override
                public void onItemClick(BaseQuickAdapter quickAdapter, View view, final int position) {
                    super.onItemClick(quickAdapter, view, position);
                    final PhotoPackSelectImageActivity activity = PhotoPackSelectImageActivity.this;
                    int itemViewType = activity.adapter.getItemViewType(position);
                    if (itemViewType == 1) {
                        if (activity.maxCount != 1) {
                            toggleSection(activity, position);
                        }
                        return;
                    }
                    if (itemViewType != 2) {
                        return;
                    }

                    int photoIndex = (Integer) ((SelectableItem) activity.adapter.getData().get(position)).data;
                    final SelectedPhotos.SelectedPhoto si = new SelectedPhotos.SelectedPhoto();
                    si.sourceType = activity.sourceType;
                    final PhotoEntry e;
                    final ImageSources.Photo pinfo;
                    if (si.sourceType == 0) {
                        e = PhotoStore.photos.elementAt(photoIndex);
                        si.photoId = e.id;
                        pinfo = null;
                    } else {
                        pinfo = SelectedPhotos.sources.elementAt(si.sourceType).photos.elementAt(photoIndex);
                        si.photoId = pinfo.id;
                        e = null;
                    }

                    // A full selection rejects further taps before any check runs.
                    if (SelectedPhotos.selected.size() == activity.maxCount) {
                        activity.showMessageDialog(activity.maxCount + "장의 사진을 선택해 주십시오.");
                        return;
                    }

                    int width = 0;
                    int height = 0;
                    if (si.sourceType == 0) {
                        if (e.width == 0 || e.height == 0) {
                            e.loadSize();
                            e.orientation = ImageUtils.readOrientation(e.path);
                        }
                        width = e.width;
                        height = e.height;
                        // For 90/270-degree EXIF rotation, width and height are swapped so they
                        // match the displayed orientation.
                        int degree = FileDownloader.getRotation(e.path);
                        if (90 == degree || 270 == degree) {
                            if (e.width > e.height) {
                                height = e.width;
                                width = e.height;
                            }
                        }
                    }

                    String ext;
                    final String path;
                    long fileSize;
                    String warnPath;
                    // SNS photos use their stored sizes, the cached-file path, and a size equal to
                    // the cap so the size check passes.
                    if (si.sourceType == 0) {
                        if (e.width == 0 || e.height == 0) {
                            e.loadSize();
                            e.orientation = ImageUtils.readOrientation(e.path);
                        }
                        ext = e.extension;
                        warnPath = e.path;
                        fileSize = e.fileSize;
                        path = warnPath;
                    } else {
                        width = pinfo.width;
                        height = pinfo.height;
                        ext = pinfo.extension;
                        path = StoragePaths.sharePlatformDirs[si.sourceType] + pinfo.fileName;
                        warnPath = pinfo.url;
                        fileSize = 31457280L;
                    }
                    // A negative side means the size could not be read; forcing "UNKNOWN" makes
                    // the extension check below fail.
                    String checkExt = width < 0 || height < 0 ? "UNKNOWN" : ext;

                    // Orientation-independent sides. Example: 1000x500 gives short 500 and long
                    // 1000, which pass the defaults 370/760; 600x400 gives long 600 < 760 and a
                    // LOW warning.
                    int shortSide;
                    int longSide;
                    if (width > height) {
                        shortSide = height;
                        longSide = width;
                    } else {
                        shortSide = width;
                        longSide = height;
                    }

                    // The dialog receives the thresholds and the photo's short and long sides for
                    // its message.
                    ImageWarningDialog warningDialog = new ImageWarningDialog(activity);
                    if (si.sourceType == 0) {
                        warningDialog.fromSns = false;
                    } else {
                        warningDialog.fromSns = true;
                    }
                    warningDialog.minWidth = activity.minWidth;
                    warningDialog.minHeight = activity.minHeight;
                    warningDialog.imageWidth = shortSide;
                    warningDialog.imageHeight = longSide;
                    warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Confirming adds the photo whatever reason was shown, with the same
                            // steps as a passing photo.
                            if (((ImageWarningDialog) dialog).confirmed) {
                                if (si.sourceType == 0) {
                                    e.selected = true;
                                    e.selectCount++;
                                } else {
                                    pinfo.selectCount++;
                                }
                                si.slot = SelectedPhotos.selected.size();
                                SelectedPhotos.selected.add(si);
                                // In single-pick mode an accepted photo ends the screen at once.
                                if (activity.maxCount == 1) {
                                    ImageItem selectedFile = new ImageItem();
                                    if (path != null) {
                                        selectedFile.path = path;
                                    }
                                    selectedFile.id = si.photoId;
                                    selectedFile.refresh();
                                    activity.finishWithResult(selectedFile);
                                }
                                activity.updateSectionChecked(activity.items.get(position).count);
                                activity.refreshGrid();
                            }
                        }
                    });

                    // Checks run in order: extension, then the 13000 cap, then the file size, then
                    // the minimum resolution; each failure shows the dialog with one reason.
                    if (!checkExt.toLowerCase().equals("jpg") && !checkExt.toLowerCase().equals("jpeg")
                            && !checkExt.toLowerCase().equals("png") && !checkExt.toLowerCase().equals("heic")
                            && !checkExt.toLowerCase().equals("heif")) {
                        warningDialog.paths.add(warnPath);
                        warningDialog.reasons.add("PNG");
                        warningDialog.singleImage = true;
                        warningDialog.show();
                        return;
                    }
                    if (shortSide <= 13000 && longSide <= 13000) {
                        // The size is checked before the resolution, so an oversized
                        // low-resolution file reports SIZE.
                        if (fileSize > 31457280L) {
                            warningDialog.paths.add(warnPath);
                            warningDialog.reasons.add("SIZE");
                            warningDialog.singleImage = true;
                            warningDialog.show();
                            return;
                        }
                        if (shortSide >= activity.minWidth && longSide >= activity.minHeight) {
                            if (si.sourceType == 0) {
                                e.selected = true;
                                e.selectCount++;
                            } else {
                                pinfo.selectCount++;
                            }
                            si.slot = SelectedPhotos.selected.size();
                            SelectedPhotos.selected.add(si);
                            if (activity.maxCount == 1) {
                                ImageItem selectedFile = new ImageItem();
                                if (path != null) {
                                    selectedFile.path = path;
                                }
                                selectedFile.id = si.photoId;
                                selectedFile.refresh();
                                activity.finishWithResult(selectedFile);
                            }
                            activity.updateSectionChecked(activity.items.get(position).count);
                            activity.refreshGrid();
                            return;
                        }
                        // Within the caps but below the minimum: the user may still confirm.
                        warningDialog.paths.add(warnPath);
                        warningDialog.reasons.add("LOW");
                        warningDialog.singleImage = true;
                        warningDialog.show();
                        return;
                    }
                    // Reached only when a side exceeds 13000.
                    warningDialog.paths.add(warnPath);
                    warningDialog.reasons.add("HIGH");
                    warningDialog.singleImage = true;
                    warningDialog.show();
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter quickAdapter, View view, int position) {
                    super.onItemLongClick(quickAdapter, view, position);
                    PhotoPackSelectImageActivity activity = PhotoPackSelectImageActivity.this;
                    if (activity.adapter.getItemViewType(position) == 2) {
                        // One long press that follows a header click is swallowed, as the flag's
                        // note says.
                        if (activity.skipNextLongClick) {
                            activity.skipNextLongClick = false;
                        } else {
                            // The viewer gets the photo's index plus the whole selectedIndices
                            // list and the limits, so it can page through the same photos.
                            int photoIndex = (Integer) ((SelectableItem) activity.adapter.getData().get(position)).data;
                            if (activity.sourceType == 0) {
                                PhotoEntry e = PhotoStore.photos.elementAt(photoIndex);
                                if (e.width == 0 || e.height == 0) {
                                    e.loadSize();
                                    e.orientation = ImageUtils.readOrientation(e.path);
                                }
                            }
                            Intent intent = new Intent(activity, ImageZoomViewerDuplicationActivity.class);
                            intent.putExtra("FromSNS", activity.sourceType);
                            intent.putExtra("IMG_COUNT", activity.maxCount);
                            intent.putExtra("ImageList", activity.selectedIndices);
                            intent.putExtra("Sel", photoIndex);
                            intent.putExtra("MIN_WIDTH", activity.minWidth);
                            intent.putExtra("MIN_HEIGHT", activity.minHeight);
                            activity.startActivityForResult(intent, activity.viewerRequestCode);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                }
            };
            view.addOnItemTouchListener(clickListener);
            // Header taps reported by the divider decoration also toggle the section, and they arm
            // skipNextLongClick.
            ItemActionListener headerListener = new ItemActionListener() {
                @Override
                public void onHeaderLongClick(View view, int id, int position) {
                }

                @Override
                public void onHeaderClick(View view, int id, int position) {
                    if (maxCount != 1) {
                        skipNextLongClick = true;
                        toggleSection(PhotoPackSelectImageActivity.this, position);
                    }
                }
            };
            // The decoration built here carries the header click listener, with dividers disabled.
            DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
            builder.dividerId = R.drawable.divider;
            builder.enableDivider = false;
            builder.headerClickListener = headerListener;
            recyclerView.addItemDecoration(builder.build());
            recyclerView.setAdapter(this.adapter);
        } else {
            // Later calls keep the adapter and listeners and only rebind the rows from items.
            current.notifyDataSetChanged();
        }
        // These run on every call, so the strip, headerList and page preview follow each grid
        // refresh.
        refreshSelectedStrip();
        buildSelectedInfos();
        refreshPreview();
        // The unbraced if guards only this statement, so the scroll listener is registered once.
        if (first)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // 인스타그램 목록 끝에 닿으면 다음 사진을 불러온다
                if (!view.canScrollVertically(1)) {
                    // Paging only applies to the Instagram source and only when more than 23
                    // photos are listed.
                    if (sourceType == instagramSource && selectedIndices.size() > 23) {
                        // The session token is read again on each load from the "fenralix_photo"
                        // preferences.
                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        instagramSession = prefs.getString("account_instagram_session", "");
                        // Asks for up to 100 more images than are listed now.
                        maxPostsToLoad = selectedIndices.size() + 100;
                        if (!instagramLoading) {
                            new InstagramLoadTask().execute();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == viewerRequestCode) {

                // The viewer can leave exactly one photo selected in single-pick mode; that photo
                // is returned directly.
                if (maxCount == 1 && SelectedPhotos.selected.size() == 1) {
                    // 단일 선택: 뷰어에서 확인 버튼 누르면 즉시 결과 반환
                    SelectedPhotos.SelectedPhoto selInfo = SelectedPhotos.selected.get(0);
                    ImageItem selectedFile = new ImageItem();
                    long selectedFileId;
                    if (selInfo.sourceType == 0) {
                        PhotoEntry e = PhotoStore.getPhoto(selInfo.photoId);
                        if (e.path != null) {
                            selectedFile.path = e.path;
                        }
                        selectedFileId = e.id;
                    } else {
                        // As elsewhere, an SNS photoId is the index into that source's photos
                        // list.
                        ImageSources.Photo pinfo = SelectedPhotos.sources.elementAt(selInfo.sourceType).photos.elementAt(selInfo.photoId.intValue());
                        String path = StoragePaths.sharePlatformDirs[selInfo.sourceType] + pinfo.fileName;
                        if (path != null) {
                            selectedFile.path = path;
                        }
                        selectedFileId = pinfo.id;
                    }
                    selectedFile.id = selectedFileId;
                    selectedFile.refresh();
                    finishWithResult(selectedFile);
                    return;
                }

                // The viewer may have changed the selection, so the grid is rebuilt before headers
                // are rechecked.
                refreshGrid();

                ArrayList gridArray = (ArrayList) data.getSerializableExtra("gridArray");

                // gridArray holds adapter positions of the rows the viewer touched; each row's
                // count leads to its header.
                for (int i = 0; i < gridArray.size(); i++) {
                    updateSectionChecked(((SelectableItem) adapter.getData().get((Integer) gridArray.get(i))).count);
                }
                return;
            }

            if (requestCode == kakaoRequestCode) {
                sourceType = kakaoSource;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                // The loop has no body: idx advances only through the value IndexHelper.addIndex
                // returns, so that call must return a larger index or the loop does not end.
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
            } else if (requestCode == googleRequestCode) {
                sourceType = googleSource;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
            } else if (requestCode == facebookRequestCode) {
                sourceType = facebookSource;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
            } else if (requestCode == instagramRequestCode) {
                sourceType = instagramSource;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
            } else {
                return;
            }
            // The SNS branch of sortItems ignores the sort type and lists the source in its own
            // order.
            sortItems(0);
        } else if (requestCode != kakaoRequestCode && requestCode != googleRequestCode
                && requestCode != facebookRequestCode && requestCode != instagramRequestCode) {
            // Non-OK results from other requests are ignored; a cancelled SNS login falls through
            // to the refresh.
            return;
        }
        refreshGrid();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            // Clear-all resets every selected photo's count, unchecks every header, then empties
            // the list.
            case R.id.btnAllRemoveSelected:
                for (SelectedPhotos.SelectedPhoto si : SelectedPhotos.selected) {
                    if (si.sourceType == 0) {
                        PhotoEntry e = PhotoStore.getPhoto(si.photoId);
                        e.selected = false;
                        e.selectCount = 0;
                        continue;
                    }
                    ImageSources.Photo pinfo = SelectedPhotos.sources.elementAt(si.sourceType).photos.elementAt(si.photoId.intValue());
                    pinfo.selectCount = 0;
                }
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).checked) {
                        items.get(j).checked = false;
                    }
                }
                SelectedPhotos.selected.clear();
                refreshGrid();
                return;

            // Select-all bounds the walk by the size of the current source or album, and starts in
            // the asking mode.
            case R.id.btnAllSelect:
                if (sourceType != 0) {
                    totalSelectable = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                } else {
                    totalSelectable = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
                }
                sequentialChecking = false;
                selectFrom(0);
                return;

            case R.id.btnBack:
                onBackPressed();
                return;

            // Page arrows move one page within 0..pageCount-1 and then refresh the preview through
            // break.
            case R.id.btnGoNextPage:
                if (currentPage < pageCount - 1) {
                    currentPage += 1;
                    showPage(currentPage);
                    break;
                }
                return;

            case R.id.btnGoPrevPage:
                if (currentPage > 0) {
                    currentPage -= 1;
                    showPage(currentPage);
                    break;
                }
                return;

            // Next: none selected shows a prompt; exactly maxCount photos (or any with
            // fromQuestion) finishes, after missing SNS files are downloaded; otherwise the
            // required count is shown.
            case R.id.btnNext: {
                Dialog dialog;
                if (SelectedPhotos.selected.size() == 0) {
                    dialog = new MessageDialog(PhotoPackSelectImageActivity.this, "사진을 선택해 주십시오.");
                } else {
                    // Only SNS entries whose cached file is missing are queued; both lists stay in
                    // step, one URL per target path.
                    if (fromQuestion || SelectedPhotos.selected.size() == maxCount) {
                        ArrayList<String> sourceUrls = new ArrayList<>();
                        ArrayList<String> targetPaths = new ArrayList<>();

                        // 아직 내려받지 않은 SNS 사진을 모은다
                        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                            SelectedPhotos.SelectedPhoto si = SelectedPhotos.selected.get(i);
                            if (si.sourceType != 0) {
                                ImageSources.Photo pinfo = SelectedPhotos.sources.elementAt(si.sourceType).photos.elementAt(si.photoId.intValue());
                                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[si.sourceType] + pinfo.fileName))) {
                                    CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(sourceUrls, pinfo.url).append(StoragePaths.sharePlatformDirs[si.sourceType]), pinfo.fileName, targetPaths);
                                }
                            }
                        }

                        // Missing SNS files are downloaded first; once all are in, ExportTask
                        // returns RESULT_OK and finishes.
                        if (sourceUrls.size() > 0) {
                            ExportTask task = new ExportTask();
                            task.sourceUrls = sourceUrls;
                            task.targetPaths = targetPaths;
                            task.execute();
                            return;
                        }
                        // finish does not stop this method, so the saved selection is still
                        // cleared after it.
                        setResult(RESULT_OK);
                        finish();
                        clearSavedSelection();
                        return;
                    }
                    dialog = new MessageDialog(PhotoPackSelectImageActivity.this,
                            CountText.appendCount(new StringBuilder(), maxCount, "장을 선택해 주십시오."));
                }
                dialog.show();
                return;
            }

            // Each SNS button opens its login screen when that source has no photos yet; otherwise
            // it switches the grid to the source at once.
            case R.id.btnSNSFacebook:
                galleryListOpen = false;
                // Index 3 is facebookSource, matching the sources slot.
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, facebookRequestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = facebookSource;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                // As in onActivityResult, idx advances only through the value IndexHelper.addIndex
                // returns.
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
                sortItems(0);
                return;

            case R.id.btnSNSGoogle:
                galleryListOpen = false;
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, googleRequestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = googleSource;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
                sortItems(0);
                return;

            case R.id.btnSNSInstagram:
                galleryListOpen = false;
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, instagramRequestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = instagramSource;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
                sortItems(0);
                return;

            case R.id.btnSNSKakao:
                galleryListOpen = false;
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, kakaoRequestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = kakaoSource;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size();
                     idx = IndexHelper.addIndex(idx, selectedIndices, idx, 1)) {
                }
                sortItems(0);
                return;

            // Toggles the chooser panel. Opening it hides the grid and preview; closing it
            // restores the device grid or re-runs the active SNS button's case.
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (galleryListOpen) {
                    galleryListOpen = false;

                    // For the device source, rebuilding the album list re-clicks the current album
                    // and refills the grid.
                    if (sourceType == 0) {
                        refreshGalleryList();
                        return;
                    }

                    int id;

                    // The active SNS source is mapped back to its button id, so that button's case
                    // restores its grid.
                    if (sourceType == kakaoSource) {
                        id = R.id.btnSNSKakao;
                    } else if (sourceType == googleSource) {
                        id = R.id.btnSNSGoogle;
                    } else if (sourceType == facebookSource) {
                        id = R.id.btnSNSFacebook;
                    } else if (sourceType == instagramSource) {
                        id = R.id.btnSNSInstagram;
                    } else {
                        return;
                    }

                    //기존 선택 sns 셋팅
                    onClick(findViewById(id));
                    return;
                }

                ((TextView) findViewById(R.id.txtDetailTitle)).setText("모든 사진");
                subPhoneLayout.setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                imageLayout.setVisibility(View.GONE);
                previewToggleLayout.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);

                // The grid stays hidden until an album row or an SNS button is chosen.
                galleryListOpen = true;
                return;

            // Swaps between the page preview and the bottom strip and flips previewExpanded.
            case R.id.btnUpDownPreview:
                if (previewExpanded) {
                    previewLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    buildSelectedInfos();
                    break;
                }
                previewLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                refreshSelectedStrip();
                return;

            // sortNames has two entries, so the dialog can only pick sort type 0 (newest first) or
            // 1 (oldest first).
            case R.id.txtSortType: {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("정렬방식선택");
                dialog.setItems(sortNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = which;
                        sortItems(which);
                    }
                });
                dialog.create().show();
                return;
            }

            default:
                return;
        }
        refreshPreview();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        // Missing extras keep the field defaults: 1 photo, and 370 and 760 pixels.
        maxCount = getIntent().getIntExtra("IMG_COUNT", maxCount);
        minWidth = getIntent().getIntExtra("MIN_WIDTH", minWidth);
        minHeight = getIntent().getIntExtra("MIN_HEIGHT", minHeight);
        fromQuestion = getIntent().getBooleanExtra("FROM_QUESTION", false);
        selectConfig = (ImageResult) getIntent().getSerializableExtra("SEL_CONFIG");
        theme = (BookItem) getIntent().getSerializableExtra("SEL_THEME");

        // Single-pick mode always starts with an empty selection.
        if (maxCount == 1) {
            SelectedPhotos.selected.clear();
        }
        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        listLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
        GridView gridView = (GridView) findViewById(R.id.ImageGrid);
        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.layoutPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.VISIBLE);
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
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        leftPageTitle = (TextView) findViewById(R.id.txtLeftPageTitle);
        rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);

        int mCount = maxCount;

        View btnNext = findViewById(R.id.btnNext);

        // Single-pick mode returns on the first accepted photo, so Next and the strip are hidden.
        if (mCount == 1) {
            btnNext.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        if (PhotoStore.photos.size() > 0) {
            titleText.setText("모든 사진");
        }

        snsBottomLayout.setVisibility(View.GONE);

        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts the polling chain: loadWaitHandler, then layoutHandler, then refreshGalleryList.
        loadWaitHandler.sendEmptyMessageDelayed(0, 50L);

        previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.VISIBLE);

        previewToggleLayout = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
        previewToggleLayout.setVisibility(View.VISIBLE);
        previewToggleLayout.setOnClickListener(this);

        // The page layouts come from ImageUtils.buildPages, given the config, the theme and the
        // left page list; both lists are read by buildSelectedInfos and PreviewAdapter.
        pagedItems = ImageUtils.buildPages(selectConfig, theme, leftPreviewItems, this);

        gallery = (OneFlingGallery) findViewById(R.id.gallery);

        gallery.setAlwaysDrawnWithCacheEnabled(true);
        // Swiping the preview keeps currentPage in sync, and the arrow at each end is hidden.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                gallery.clearDisappearingChildren();
                gallery.clearAnimation();

                showPage(position);
                refreshPreview();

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

        // Example: theme.page 10 with a secondary book name gives 12 pages, with only a primary
        // name 11, with neither 10.
        if (!selectConfig.secondaryBook.name.equals("")) {
            pageCount = theme.page + 2;
        } else if (!selectConfig.primaryBook.name.equals("")) {
            pageCount = theme.page + 1;
        } else {
            pageCount = theme.page;
        }

        previewLayout.setVisibility(View.VISIBLE);

        bottomLayout.setVisibility(View.GONE);
        previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
        previewExpanded = true;

        // Creates the adapter and listeners while items is still empty; the rows arrive once the
        // load completes.
        refreshGrid();

        PhotoSelectDbAdapter mSelectHelper = new PhotoSelectDbAdapter(this);

        mSelectHelper.open();
        // 7 is the product type this screen saves and clears in the selection tables.
        ArrayList<SelectedPhotos.SelectedPhoto> selInfoList = mSelectHelper.loadSelection(7);
        mSelectHelper.selectHelper.close();

        if (selInfoList.size() > 0) {
            Dialog dlg = new ConfirmDialog3(PhotoPackSelectImageActivity.this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n" +
                    "이전에 선택했었던 사진을 다시 선택할까요?\n" +
                    "단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
            // SelectDismissListener receives the saved entries and handles the user's answer.
            dlg.setOnDismissListener(new SelectDismissListener(this, selInfoList));
            dlg.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

            Boolean auto_save_check = prefs.getBoolean("edit_auto_save_check", true);

            if (auto_save_check) {

                PhotoSelectDbAdapter mSelectHelper = new PhotoSelectDbAdapter(this);

                mSelectHelper.open();

                mSelectHelper.saveSelection(SelectedPhotos.selected, 7);
                mSelectHelper.selectHelper.close();
            }
        }
    }

    /**
     * Marks the header at sectionIndex checked when every photo row under it has an entry for the
     * current source. The header's selectedIndices holds the positions of its photo rows in items,
     * and the row's data gives the photo index. A header with no rows ends up checked, because the
     * loop does not run.
     */
    public final void updateSectionChecked(int sectionIndex) {
        // 섹션의 사진이 모두 선택되어 있으면 섹션을 체크한다
        SelectableItem<Integer> section = items.get(sectionIndex);
        boolean allChecked = true;

        for (int i = 0; i < section.selectedIndices.size(); i++) {

            int index = items.get(section.selectedIndices.get(i)).data;

            int curSourceType = sourceType;
            // The photo id comes from the store or from the current SNS list, depending on
            // sourceType.
            Long photoId = curSourceType == 0
                    ? PhotoStore.photos.elementAt(index).id
                    : SelectedPhotos.sources.elementAt(curSourceType).photos.elementAt(index).id;

            int foundIndex = -1;
            // 현재 사진이 선택된 리스트에 존재하는지 검사
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).photoId.equals(photoId) && SelectedPhotos.selected.get(j).sourceType == curSourceType) {
                    foundIndex = j;
                    break;
                }
            }

            // One unselected photo is enough to leave the header unchecked.
            if (foundIndex < 0) {
                allChecked = false;
                break;
            }
        }

        section.checked = allChecked;
    }

    /**
     * Deletes the selection saved under product type 7 from both tables; it runs after a result is
     * returned or on back.
     */
    public void clearSavedSelection() {
        SQLiteOpenHelper sqliteOpenHelper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
        SQLiteDatabase mDb = sqliteOpenHelper.getWritableDatabase();
        mDb.delete("PHOTOSELECT_INFO", "type=" + 7, null);
        mDb.delete("PHOTOSELECT_ID_INFO", "product_type=" + 7, null);
        sqliteOpenHelper.close();
    }

    /**
     * Returns the position in items of the photo row whose data equals selectedIndices[f], or 0
     * when none matches. Callers read that row's count to reach its header.
     */
    public final int findSectionPosition(int f) {
        int sectionPosition = 0;
        for (int sa = 0; sa < items.size(); sa++) {
            // Header rows are skipped, because their data is not a photo index.
            if (items.get(sa).itemType != 2) {
                continue;
            }

            if (selectedIndices.get(f).equals(items.get(sa).data)) {
                sectionPosition = sa;
                break;
            }
        }

        return sectionPosition;
    }

    /**
     * Shows a preview page, clamped only at the top. Example: pageCount 12 and page 15 select page
     * 11, titled with the 1-based number 12.
     */
    public final void showPage(int page) {
        Gallery pageGallery = gallery;
        if (pageGallery != null) {
            if (page > pageCount - 1) {
                page = pageCount - 1;
            }

            currentPage = page;

            pageGallery.setSelection(page);
            leftPageTitle.setVisibility(View.GONE);
            rightPageTitle.setVisibility(View.VISIBLE);
            // The right title carries the page number; the left one is hidden.
            rightPageTitle.setText("카드-" + String.format("%d", page + 1));
        }
    }

    /**
     * The preview adapter is created on first use and only notified afterwards; its pages read
     * headerList, so buildSelectedInfos should run first.
     */
    public final void refreshPreview() {
        BaseAdapter current = galleryAdapter;
        if (current == null) {
            galleryAdapter = new PreviewAdapter(this, selectConfig, leftPreviewItems, pagedItems, theme);
            gallery.setAdapter(galleryAdapter);
        } else {
            current.notifyDataSetChanged();
        }
    }

    /**
     * Updates the "selected / required" counter and the strip of selected photos; the strip's
     * remove button undoes one entry.
     */
    public final void refreshSelectedStrip() {
        final HorizontalListView strip = (HorizontalListView) findViewById(R.id.selPhotoListView);
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);

            // The text is HTML with colored counts for the selected size and maxCount, set on
            // txtSelInfo by CountTextFormatter.
            StringBuilder buf = new StringBuilder("<font color='#ffc73c'>");
            ImageHelper.appendListSize(SelectedPhotos.selected, buf, "</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(buf, maxCount, "</font>장", txtSelInfo);

            // The strip adapter is created once with the remove listener below; later calls only
            // notify it.
            if (selectedPhotoAdapter == null) {
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Each strip item's tag is its SelectedPhoto entry, so exactly that entry
                        // is removed.
                        SelectedPhotos.SelectedPhoto si = (SelectedPhotos.SelectedPhoto) view.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, si);
                        int curSourceType = si.sourceType;
                        if (curSourceType == 0) {
                            PhotoEntry e = PhotoStore.getPhoto(si.photoId);
                            // A local photo stays marked selected while other entries of it
                            // remain.
                            if (--e.selectCount == 0) {
                                e.selected = false;
                            }
                            // listPosition comes from the last sortItems; the header is updated
                            // only when that row is the photo's in the list shown now.
                            try {
                                int pos = e.listPosition;
                                if (sourceType == 0 && pos < items.size() && items.get(pos).itemType == 2
                                        && PhotoStore.photos.elementAt(items.get(pos).data) == e) {
                                    updateSectionChecked(items.get(pos).count);
                                }
                            } catch (Exception e2) {
                            }
                        } else {
                            // SNS entries use photoId as the index into the source's photos list.
                            SelectedPhotos.sources.elementAt(curSourceType).photos.get(si.photoId.intValue()).selectCount--;
                        }

                        refreshGrid();
                        refreshSelectedStrip();
                    }

                };
                selectedPhotoAdapter = new SelPhotoAdapter(this, listener, displayOptions, imageLoader);
                strip.setAdapter(selectedPhotoAdapter);
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            // After 300 ms the strip is sized for 80 dp items per selected photo.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    int itemSize = FileDownloader.dpToPx(PhotoPackSelectImageActivity.this, 80.0F);
                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, itemSize, strip);

                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    /**
     * Back cancels the picker and drops the saved selection.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
        clearSavedSelection();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes refresh the album list only when reloadPhotos returns true.
        if (!firstResume) {
            if (reloadPhotos()) {
                refreshGalleryList();
            }
        } else {
            firstResume = false;
        }
    }

    /**
     * Rebuilds the album list: row 0 is "all photos" with the store's total and the first album's
     * cover, followed by one row per album. Clicking a row filters the store into selectedIndices
     * and re-sorts the grid.
     */
    public final void refreshGalleryList() {
        listLayout.removeAllViews();

        int galleryCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // galleryCount + 1 rows: the extra one is the "all photos" row at index 0.
        for (int i = 0; i < galleryCount + 1; i++) {
            //그룹뷰
            View itemView = inflater.inflate(R.layout.selgallery_item, null);

            int id;
            if (i == 0) {
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView totalView = (TextView) itemView.findViewById(R.id.txtTotalCount);

                StringBuilder sb = new StringBuilder();
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sb, "장", totalView);

                // Cover failures, including OutOfMemoryError, leave the thumbnail empty instead of
                // aborting the list.
                if (PhotoStore.albums.size() > 0) {
                    PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String path = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(path, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // -1 is the "all photos" id that the click handler tests with selectedGalleryId <
                // 0.
                id = -1;

            } else {
                PhotoAlbum bucket = PhotoStore.albums.elementAt(i - 1);
                id = bucket.id;

                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText(bucket.name);
                TextView totalView = (TextView) itemView.findViewById(R.id.txtTotalCount);

                CountTextFormatter.appendAndSetText(new StringBuilder(), bucket.photoCount, "장", totalView);
                //썸네일불러오기

                try {
                    String path = "file://" + PhotoStore.getPhoto(bucket.coverPhotoId).path;
                    imageLoader.displayImage(path, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The click handler reads the album id back from this tag.
            itemView.setTag(Integer.valueOf(id));

            // Switches to the device source filtered by the tapped album, scrolls to the top and
            // rebuilds the rows with the current sort order.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    previewToggleLayout.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    // An album id that no longer exists leaves the screen unchanged.
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (selectedGallery == null) {
                            return;
                        }
                        titleText.setText(selectedGallery.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // selectedIndices becomes every store index in the album, or all indices for
                    // "all photos"; sortItems then orders them.
                    selectedIndices.clear();
                    for (int idx = 0, size = PhotoStore.photos.size(); idx < size; idx++) {
                        PhotoEntry photo = PhotoStore.photos.elementAt(idx);

                        if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
                            selectedIndices.add(idx);
                        }

                    }
                    galleryListOpen = false;

                    sourceType = 0;
                    recyclerView.scrollToPosition(0);

                    sortItems(sortOrder);

                }
            });
            // The thumbnail gets the same tag and an identical handler, so tapping the image acts
            // like tapping the row.
            ThumbnailLoader.tagAndFind(id, itemView.findViewById(R.id.imgGalleryPhoto), itemView, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    previewToggleLayout.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.VISIBLE);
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

                    selectedIndices.clear();
                    for (int idx = 0, size = PhotoStore.photos.size(); idx < size; idx++) {
                        PhotoEntry photo = PhotoStore.photos.elementAt(idx);

                        if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
                            selectedIndices.add(idx);
                        }

                    }
                    galleryListOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortItems(sortOrder);

                }
            });
            // The first build, or the all-photos mode, auto-clicks row 0; otherwise the row of the
            // current album is re-clicked, restoring the grid after a rebuild.
            if ((firstLoad || selectedGalleryId < 0) && i == 0) {
                itemView.callOnClick();
                firstLoad = false;
            } else if (id == selectedGalleryId) {
                itemView.callOnClick();
            }
            // The last row has no splitter below it.
            if (i == galleryCount) {
                itemView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            listLayout.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds items from selectedIndices. Device photos are sorted and grouped under a date
     * header each time dateText changes; SNS photos become header-less rows in list order. The
     * previous header is re-evaluated when the next one starts, and the last one after the loop.
     */
    public final void sortItems(int sortType) {

        items.clear();

        if (sourceType == 0) {

            Comparator comparator;
            // Types 0 and 1 order by createdAt, newest or oldest first; types 2 and 3 order by
            // dateText, descending or ascending.
            if (sortType == 0) {
                comparator = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer index1 = (Integer) o1;
                        Integer index2 = (Integer) o2;
                        return PhotoStore.photos.elementAt(index2).createdAt.compareTo(PhotoStore.photos.elementAt(index1).createdAt);
                    }
                };
            } else if (sortType == 1) {
                comparator = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer index1 = (Integer) o1;
                        Integer index2 = (Integer) o2;
                        return PhotoStore.photos.elementAt(index1).createdAt.compareTo(PhotoStore.photos.elementAt(index2).createdAt);
                    }
                };
            } else if (sortType == 2) {
                comparator = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer index1 = (Integer) o1;
                        Integer index2 = (Integer) o2;
                        return PhotoStore.photos.elementAt(index2).dateText.compareTo(PhotoStore.photos.elementAt(index1).dateText);
                    }
                };
            } else {
                comparator = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer index1 = (Integer) o1;
                        Integer index2 = (Integer) o2;
                        return PhotoStore.photos.elementAt(index1).dateText.compareTo(PhotoStore.photos.elementAt(index2).dateText);
                    }
                };
            }
            // selectedIndices itself is reordered, so its order afterwards is the grid order that
            // findSectionPosition and the viewer see.
            Collections.sort(selectedIndices, comparator);

            SelectableItem<Integer> section = null;
            // "-1" differs from any dateText, so the first visible photo always opens a header.
            String prevDateText = "-1";
            // Year of the last dated header; a header in the same year omits the year.
            int lastYear = 0;
            // -1 until the first header exists, so no header is evaluated before one is built.
            int sectionPosition = -1;
            String text = "";

            for (int i = 0; i < selectedIndices.size(); i++) {
                // Photos with visible false are left out; null counts as visible.
                Boolean valid = PhotoStore.photos.elementAt(selectedIndices.get(i)).visible;

                if (valid == null || valid) {
                    if (needsDateReset) {
                        PhotoStore.photos.elementAt(selectedIndices.get(i)).selectCount = 0;
                    }

                    String dateText = PhotoStore.photos.elementAt(selectedIndices.get(i)).dateText;

                    // 날짜가 바뀌면 새 섹션 헤더를 넣는다
                    if (!prevDateText.equals(dateText)) {
                        // An empty date or "1970.1.1" keeps the "no date" label.
                        boolean empty = dateText.equals("");
                        text = "촬영일 없음";
                        if (!empty && !dateText.equals("1970.1.1")) {
                            String[] parts = dateText.split("\\.");
                            // Dates are split on dots, or on dashes when the dots give fewer than
                            // three parts; a date with fewer than three parts either way keeps the
                            // "no date" label.
                            if (parts.length < 3) {
                                parts = dateText.split("-");
                            }
                            if (parts.length >= 3) {
                                int year = Integer.valueOf(parts[0]);
                                int month = Integer.valueOf(parts[1]);
                                int day = Integer.valueOf(parts[2]);

                                String weekDay = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");

                                // A header in the same year as the previous dated one shows month,
                                // day and weekday; otherwise the year is included too.
                                if (lastYear == year) {
                                    text = String.format("%d월 %d일 %s", month, day, weekDay);
                                } else {
                                    text = String.format("%d년 %d월 %d일 %s", year, month, day, weekDay);
                                }

                                lastYear = year;
                            }
                        }
                        // Today's and yesterday's dates override the formatted label.
                        if (dateText.equals(ImageUtils.todayString())) {
                            text = "오늘";
                        } else if (dateText.equals(ImageUtils.yesterdayString())) {
                            text = "어제";
                        }

                        // The previous section is complete, so its header can be evaluated now;
                        // the last section's header is evaluated after the loop.
                        if (sectionPosition != -1) {
                            updateSectionChecked(sectionPosition);
                        }

                        //헤더
                        section = new SelectableItem<>(0, 1, text);
                        // Header rows carry data 0 and itemType 1; their position is what each
                        // following photo row stores as count.
                        items.add(section);
                        sectionPosition = items.size() - 1;

                        prevDateText = dateText;
                    }

                    // A photo row stores the store index, itemType 2, the header text and its
                    // header's position.
                    items.add(new SelectableItem(selectedIndices.get(i), 2, text, sectionPosition));
                    // listPosition lets the strip's remove button find this row again until the
                    // next sort.
                    PhotoStore.photos.elementAt(selectedIndices.get(i)).listPosition = items.size() - 1;
                    if (text != null) {
                        // The header's selectedIndices is handed to ItemGrouper.addLastIndex with
                        // items; updateSectionChecked and toggleSection later read those values as
                        // the row positions of the section.
                        ItemGrouper.addLastIndex(items, 1, section.selectedIndices);
                    }
                }
            }
            if (sectionPosition != -1) {
                updateSectionChecked(sectionPosition);
            }

            // Later sorts keep the selectCount values.
            needsDateReset = false;
        } else {

            for (int i = 0; i < selectedIndices.size(); i++) {
                // Only the first listing of each SNS source zeroes the counts of its photos.
                if (kakaoFirstFlag && sourceType == kakaoSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (googleFirstFlag && sourceType == googleSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (facebookFirstFlag && sourceType == facebookSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (instagramFirstFlag && sourceType == instagramSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                }
                // SNS rows have no header and no section position.
                items.add(new SelectableItem(selectedIndices.get(i), 2, ""));
            }
            if (sourceType == kakaoSource) {
                kakaoFirstFlag = false;
            } else if (sourceType == googleSource) {
                googleFirstFlag = false;
            } else if (sourceType == facebookSource) {
                facebookFirstFlag = false;
            } else if (sourceType == instagramSource) {
                instagramFirstFlag = false;
            }
        }

        // Shows either the preview or the strip, according to previewExpanded, before the grid
        // rebuild.
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);

            bottomLayout.setVisibility(View.GONE);
            previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
            previewToggleLayout.setVisibility(View.VISIBLE);
            refreshPreview();
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
            previewToggleLayout.setVisibility(View.VISIBLE);
            refreshSelectedStrip();
        }
        refreshGrid();
    }

    /**
     * Returns savedFile as SelFile. SNS photos missing from the cache are first downloaded by
     * ExportTask, which returns the same result once all are in; otherwise it is returned at once.
     */
    public final void finishWithResult(ImageItem savedFile) {
        // Missing SNS files are gathered as in btnNext, with one URL per target path.
        ArrayList<String> sourceUrls = new ArrayList<>();
        ArrayList<String> targetPaths = new ArrayList<>();

        // 아직 내려받지 않은 SNS 사진을 모은다
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto si = SelectedPhotos.selected.get(i);
            if (si.sourceType != 0) {
                ImageSources.Photo pinfo = SelectedPhotos.sources.elementAt(si.sourceType).photos.elementAt(si.photoId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[si.sourceType] + pinfo.fileName))) {
                    CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(sourceUrls, pinfo.url).append(StoragePaths.sharePlatformDirs[si.sourceType]), pinfo.fileName, targetPaths);
                }
            }
        }
        if (sourceUrls.size() > 0) {
            ExportTask task = new ExportTask();
            task.sourceUrls = sourceUrls;
            task.targetPaths = targetPaths;
            // ExportTask puts this item into the result extra once the downloads succeed.
            task.selectedFile = savedFile;
            task.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("SelFile", savedFile);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Preview gallery adapter: maps each page position to its page layout and to the selected
     * photo placed on it, and renders both into a bitmap.
     */
    public class PreviewAdapter extends BaseAdapter {
        public ArrayList<PageItem> items = new ArrayList<>();
        public ArrayList<PageItem> flipItems = new ArrayList<>();
        public int padding = 0;
        public Context context;
        public ImageResult config;
        public BookItem theme;

        public PreviewAdapter(Context context, ImageResult config, ArrayList<PageItem> items, ArrayList<PageItem> flipItems, BookItem theme) {
            this.context = context;
            this.config = config;
            this.items = items;
            this.flipItems = flipItems;
            this.theme = theme;
            // 35 dp of padding on both sides.
            padding = FileDownloader.dpToPx(context, 35.0F);
        }

        @Override
        public int getCount() {
            // The page count is the activity's pageCount, not the size of either list.
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            // Page 0 is the primary page when primaryBook has a name, otherwise the first paged
            // layout.
            if (position == 0) {
                if (!config.primaryBook.name.equals("")) {
                    return items.get(0);
                }
                return flipItems.get(0);
            }
            // Page 1 is the secondary page when secondaryBook has a name; otherwise the first or
            // the second paged layout.
            if (position == 1) {
                if (!config.secondaryBook.name.equals("")) {
                    return leftPreviewItems.get(1);
                }
                if (!config.primaryBook.name.equals("")) {
                    return flipItems.get(0);
                }
                return flipItems.get(2);
            }
            // Paged layouts sit at even indices, offset by the special pages. Example: with a
            // secondary book, position 5 reads flipItems[(5 - 2) * 2] = flipItems[6].
            if (!config.secondaryBook.name.equals("")) {
                return flipItems.get((position - 2) * 2);
            }
            if (!config.primaryBook.name.equals("")) {
                return flipItems.get((position - 1) * 2);
            }
            return flipItems.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built for every call; convertView is not reused.
            ImageView imageView = new ImageView(context);
            PageItem pi = (PageItem) getItem(position);

            ArrayList<ImageSources.Photo> pList = new ArrayList<>();
            pList.clear();

            // headerItem stays null when no photo matches the page; an index past the end of
            // headerList is caught below, and the page is drawn empty.
            ImageItem headerItem = null;
            try {

                // Page 0 shows selection 0 when the primary page is enabled or absent; a named but
                // disabled primary page gets no photo.
                if (position == 0) {

                    if (config.primaryBook.enabled == true)
                        headerItem = headerList.get(0);
                    else if (config.primaryBook.name.equals("")) {
                        headerItem = headerList.get(0);
                    }
                } else if (position == 1) {
                    // Without a secondary book, page 1 shows selection 1, or selection 0 when the
                    // primary page is named but disabled.
                    if (config.secondaryBook.name.equals("")) {
                        if (config.primaryBook.enabled == true)
                            headerItem = headerList.get(1);
                        else if (!config.primaryBook.name.equals(""))
                            headerItem = headerList.get(0);
                        else
                            headerItem = headerList.get(1);
                    }

                } else {
                    // Later pages step back by one index per special page that holds no photo.
                    if (!config.secondaryBook.name.equals("")) {
                        if (config.primaryBook.enabled == true)
                            headerItem = headerList.get(position - 1);
                        else
                            headerItem = headerList.get(position - 2);
                    } else {
                        if (config.primaryBook.enabled == true)
                            headerItem = headerList.get(position);
                        else if (!config.primaryBook.name.equals(""))
                            headerItem = headerList.get(position - 1);
                        else
                            headerItem = headerList.get(position);
                    }
                }

            } catch (Exception e) {

            }

            // The page bitmap is built from the layout, the photo and theme.type on the calling
            // thread.
            Bitmap b = ImageUtils.loadPageBitmap(context, pi, headerItem, theme.type);

            // A null or recycled bitmap leaves the view blank.
            if (b != null && !b.isRecycled())
                imageView.setImageBitmap(b);

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 5, padding, 5);
            return imageView;
        }

    }

    /**
     * Downloads one SNS file to its cache path, then refreshes the preview so the new file
     * appears.
     */
    public class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        public String sourceUrl;
        public String targetPath;

        public FileDownloadTask(String sourceUrl, String targetPath) {
            this.sourceUrl = sourceUrl;
            this.targetPath = targetPath;
        }

        /** The screen this download belongs to (DownloadFinishedRunnable refreshes it). */
        public PhotoPackSelectImageActivity activity() {
            return PhotoPackSelectImageActivity.this;
        }

        @Override
        protected void onPreExecute() {
            // applyLayout works as the progress overlay while the download runs.
            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            File localFile = new File(targetPath);

            // An existing target is not fetched again.
            if (!localFile.exists()) {
                FileDownloader.download(sourceUrl, targetPath);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            refreshPreview();

            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.GONE);

            // Called from onPostExecute on the UI thread, so runOnUiThread runs the
            // DownloadFinishedRunnable right away.
            runOnUiThread(new DownloadFinishedRunnable(this));
        }
    }

    /**
     * Fetches the user's Instagram media through InstagramApiClient and collects image URLs,
     * sizes, dates and ids into the parallel lists. It stops at maxPostsToLoad, at the account's
     * media count or when there is no next page, then rebuilds source 4's photo list and the grid.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

        public boolean success = true;
        public ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // Set first, so the scroll listener does not start a second task.
            instagramLoading = Boolean.TRUE;

            try {
                progressDialog = new ProgressDialog(PhotoPackSelectImageActivity.this);
                progressDialog.show();

            } catch (Exception ex) {

            }

        }

        @Override
        protected Long doInBackground(URL... params) {
            try {

                // The first request reads media_count from /me, which bounds how far paging goes.
                ArrayList<RequestParam> apiParams = new ArrayList<>();

                InstagramApiClient client = new InstagramApiClient(instagramSession);

                apiParams.add(new ApiParam("fields", "account_type,id,media_count,username"));

                String response = client.request("GET", "/me", apiParams);

                int count;
                // An empty reply or a missing media_count gives 0, which ends the loop after the
                // first page.
                if (!response.equals("")) {

                    JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
                    if (json.has("id")) {
                        json.getString("id");
                    }
                    if (json.has("media_count")) {
                        count = json.getInt("media_count");
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }

                apiParams.clear();
                apiParams.add(new ApiParam("limit", String.valueOf(100)));

                // Each page lists up to 100 posts, with their children so carousel images can be
                // read.
                apiParams.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                response = new InstagramApiClient(instagramSession).request("GET", "/me/media", apiParams)
                        .replace("\n", "").replace("\r", "");

                Boolean hasNext = Boolean.FALSE;

                // Each pass holds the parsed page, so the next URL can be fetched before the
                // current data is processed.
                do {
                    if (!response.equals("")) {

                        response = response.replace("\n", "").replace("\r", "");
                        JSONArray datas = null;
                        JSONObject json = null;
                        try {
                            // An unparsable page leaves json null, so nothing is collected and
                            // paging stops.
                            json = (JSONObject) new JSONTokener(response).nextValue();
                        } catch (Exception ex) {
                        }

                        JSONObject paging;

                        if (json != null) {
                            paging = json.optJSONObject("paging");
                        } else {
                            paging = null;
                        }

                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String next = paging.getString("next");

                            // The next page is fetched now; the loop condition decides whether it
                            // is processed.
                            response = FileDownloader.fetchString(PhotoPackSelectImageActivity.this, next);
                        } else {
                            hasNext = Boolean.FALSE;
                        }

                        int recordCount;

                        if (json != null) {
                            datas = json.getJSONArray("data");
                            recordCount = datas.length();
                        } else {
                            recordCount = 0;
                        }

                        // Entries are added only while fewer than maxPostsToLoad URLs are held,
                        // checked per post and per child.
                        if (instagramUrls.size() < maxPostsToLoad && datas != null) {

                            for (int j = 0; j < recordCount && instagramUrls.size() < maxPostsToLoad; j++) {

                                String mediaId = datas.getJSONObject(j).getString("id");

                                // Re-runs start again from the newest post, so an already-known
                                // id is skipped and the rest of the page is read, while the first
                                // already-known URL ends processing of this page. Later pages are
                                // still fetched while paging.next exists.
                                if (instagramIds.contains(mediaId)) {
                                    continue;
                                }
                                JSONObject post = datas.getJSONObject(j);
                                // Single images are taken directly; carousels contribute their
                                // image children; other media types are skipped.
                                if (post.getString("media_type").equals("IMAGE")) {

                                    String sourceUrl = post.getString("media_url");

                                    if (instagramUrls.contains(sourceUrl)) {
                                        break;
                                    }

                                    instagramUrls.add(sourceUrl);

                                    // Width and height come from the image header only, so only
                                    // each collected photo's header is read here to measure it.
                                    int[] size = ImageUtils.readImageSize(sourceUrl);
                                    int width = size[0];
                                    instagramWidths.add(width);
                                    int height = size[1];
                                    instagramHeights.add(height);

                                    instagramThumbUrls.add(sourceUrl);

                                    String date = post.getString("timestamp");

                                    // The ISO timestamp with its zone offset is reformatted to
                                    // year.month.day.
                                    Date dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date);
                                    String photoDate = new SimpleDateFormat("yyyy.MM.dd").format(dt);
                                    instagramDates.add(photoDate);

                                    String instagramId = post.getString("id");
                                    instagramIds.add(instagramId);

                                } else if (post.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String date = post.getString("timestamp");

                                    Date dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date);
                                    String photoDate = new SimpleDateFormat("yyyy.MM.dd").format(dt);

                                    String childId = post.getString("id");

                                    if (post.has("children")) {

                                        // Carousel children share the parent's date and get ids of
                                        // the form parentId_k.
                                        JSONArray childAlbum = post.getJSONObject("children").getJSONArray("data");

                                        for (int k = 0; k < childAlbum.length() && instagramUrls.size() < maxPostsToLoad; k++) {

                                            JSONObject child = childAlbum.getJSONObject(k);

                                            child.getString("id");

                                            if (child.getString("media_type").equals("IMAGE")) {

                                                String sourceUrl = child.getString("media_url");

                                                if (instagramUrls.contains(sourceUrl)) {
                                                    break;
                                                }

                                                instagramUrls.add(sourceUrl);

                                                int[] size = ImageUtils.readImageSize(sourceUrl);
                                                int width = size[0];
                                                instagramWidths.add(width);
                                                int height = size[1];
                                                instagramHeights.add(height);

                                                instagramThumbUrls.add(sourceUrl);

                                                instagramDates.add(photoDate);
                                                instagramIds.add(childId + "_" + k);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        hasNext = Boolean.FALSE;
                    }

                } while (instagramUrls.size() < maxPostsToLoad && (instagramUrls.size() < count && hasNext));

            } catch (Exception ex) {
                // Any failure, network or JSON, marks the load as failed; onPostExecute then
                // closes the screen.
                success = false;
                ex.printStackTrace();
            }

            // The result value is not read by onPostExecute.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Long result) {
            try {

                Dialog dialog = progressDialog;
                if (dialog != null)
                    dialog.dismiss();

                // A failed load shows a login-problem toast and closes the picker.
                if (!success) {
                    Toast.makeText(PhotoPackSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    PhotoPackSelectImageActivity.this.finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {

                    // Source 4's list is rebuilt from scratch out of the parallel lists, so each
                    // photo's id equals its index.
                    SelectedPhotos.sources.elementAt(4).photos.clear();

                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();

                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ImageSources.Photo photo = new ImageSources.Photo();
                        photo.id = i;
                        photo.mediaId = instagramIds.get(i);
                        photo.url = instagramUrls.get(i);
                        photo.thumbnailUrl = instagramThumbUrls.get(i);
                        photo.url = instagramThumbUrls.get(i);
                        // The cache file name drops the query, removes the first seven characters
                        // (the length of an "https:/" prefix) and turns every slash into an
                        // underscore.
                        photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] ss = photo.url.split("\\?");
                        // The extension is the text after the last dot of the URL without its
                        // query.
                        photo.extension = ss[0].substring(ss[0].lastIndexOf(".") + 1);
                        photo.width = instagramWidths.get(i);
                        photo.height = instagramHeights.get(i);
                        photo.date = instagramDates.get(i);
                        SelectedPhotos.sources.elementAt(instagramSource).photos.add(photo);
                    }

                    // Lists every photo of the current source in order, then rebuilds the grid.
                    selectedIndices.clear();
                    for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sourceType).photos.size(); idx++) {
                        selectedIndices.add(idx);
                    }

                    sortItems(0);

                    instagramLoading = Boolean.FALSE;
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Downloads the queued SNS files, then returns RESULT_OK with selectedFile and finishes,
     * provided every file arrived; otherwise the picker stays open with an error.
     */
    public class ExportTask extends AsyncTask<Void, Void, Void> {

        /**
         * Null when started from Next, which sets only the two lists.
         */
        public ImageItem selectedFile;
        public int copiedCount;
        public ArrayList<String> targetPaths = new ArrayList<>();
        public ArrayList<String> sourceUrls = new ArrayList<>();
        public ArrayList<SelectedPhotos.SelectedPhoto> selectedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Snapshot of the selection, restored into SelectedPhotos.selected before the result
            // is returned.
            for (SelectedPhotos.SelectedPhoto si : SelectedPhotos.selected) {
                selectedItems.add(si);
            }
            copiedCount = 0;
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // sourceUrls[i] is saved to targetPaths[i]; an IOException skips that file and leaves
            // copiedCount short.
            for (int i = 0; i < targetPaths.size(); i++) {
                String sUrl = sourceUrls.get(i);
                String targetPath = targetPaths.get(i);
                try {
                    URL url = new URL(sUrl);

                    File file = new File(targetPath);
                    System.currentTimeMillis();

                    InputStream in = url.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in);

                    // 한 바이트씩 읽어 필요할 때마다 버퍼를 두 배로 늘린다
                    androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
                    // The buffer starts at 50 bytes and doubles when full. Example, a 120-byte
                    // file: it grows to 100 at byte 51 and to 200 at byte 101, and 120 bytes are
                    // written.
                    byte[] btImage = new byte[50];
                    int length = 0;
                    try {
                    while (true) {
                        int readByte = bis.read();
                        if (readByte == -1) {
                            break;
                        }
                        byte b = (byte) readByte;
                        int newLength = length + 1;
                        if (newLength > btImage.length) {
                            byte[] grown = new byte[Math.max(btImage.length << 1, newLength)];
                            System.arraycopy(btImage, 0, grown, 0, length);
                            btImage = grown;
                        }
                        btImage[length] = b;
                        length = newLength;
                    }
                    } finally {
                        bis.close();
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    // An exact-length copy, so only the bytes read are written.
                    byte[] data = new byte[length];
                    if (length > 0) {
                        System.arraycopy(btImage, 0, data, 0, length);
                    }
                    try {
                    fos.write(data);
                    } finally {
                    fos.close();
                    }

                    // Counted only after the file was written and closed.
                    copiedCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            // The loading message is cancelled along with the overlay.
            loadingHandler.removeMessages(0);
            // A short count is logged and reported, and the picker stays open for another try.
            if (copiedCount != targetPaths.size()) {
                // Any missing file leaves the result unset and the screen open.
                Log.e("TEST", "Kakao file importing error.");
                showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                return;
            }

            SelectedPhotos.selected.clear();

            for (SelectedPhotos.SelectedPhoto si2 : selectedItems) {
                SelectedPhotos.selected.add(si2);
            }

            Intent intent = new Intent();
            intent.putExtra("SelFile", selectedFile);

            setResult(RESULT_OK, intent);
            finish();
            // The saved selection is cleared after finish, as Next does.
            clearSavedSelection();
        }
    }

    /**
     * Adds the photos of pendingSection one by one in the background. A low-resolution photo
     * pauses the run, shows a warning, and the dismiss listener starts a new SelectTask for the
     * rest, so each warning costs one task in the chain.
     */
    public class SelectTask extends AsyncTask<Void, Void, Void> {
        public ImageWarningDialog warningDialog;

        @Override
        protected void onPreExecute() {
            // The overlay stays up until onPostExecute, also while a warning waits.
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            ImageWarningDialog dialog = new ImageWarningDialog(PhotoPackSelectImageActivity.this);
            warningDialog = dialog;
            dialog.fromSns = false;
            dialog.pendingPhoto = null;
            // Dismissing the warning resolves the paused photo, then continues with a fresh task.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog pd = (ImageWarningDialog) dialog;
                    // Confirming adds the paused device photo, flagged lowResolution.
                    if (pd.confirmed) {
                        PhotoEntry e = pd.pendingPhoto;
                        e.selected = true;
                        e.selectCount++;

                        SelectedPhotos.SelectedPhoto si = new SelectedPhotos.SelectedPhoto();

                        si.sourceType = sourceType;
                        si.photoId = e.id;
                        si.lowResolution = true;
                        si.slot = SelectedPhotos.selected.size();
                        SelectedPhotos.selected.add(si);

                        if (pd.applyToAll) {
                            sequentialChecking = true;
                        } else {
                            sequentialChecking = false;
                        }
                    }

                    // The paused photo is counted as handled whether or not it was confirmed.
                    pendingCount--;
                    new SelectTask().execute();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            ImageWarningDialog pd = this.warningDialog;

            // A full selection ends the run before anything is checked.
            if (SelectedPhotos.selected.size() == maxCount) {
                return null;
            }

            while (pendingCount > 0) {
                ArrayList<Integer> children = pendingSection.selectedIndices;
                // Children are taken front to back. Example: 5 children with pendingCount 2 gives
                // children[3].
                int photoIndex = children.get(children.size() - pendingCount);

                // The child value is a row position; the row's data is the photo index.
                int selIndex = (Integer) ((SelectableItem) adapter.getData().get(photoIndex)).data;

                SelectedPhotos.SelectedPhoto si = new SelectedPhotos.SelectedPhoto();
                si.sourceType = sourceType;

                PhotoEntry e;
                ImageSources.Photo pinfo;
                if (si.sourceType == 0) {
                    e = PhotoStore.photos.elementAt(selIndex);
                    si.photoId = e.id;
                    pinfo = null;
                } else {
                    pinfo = SelectedPhotos.sources.elementAt(si.sourceType).photos.elementAt(selIndex);
                    si.photoId = pinfo.id;
                    e = null;
                }

                // Photos already selected are skipped by the final decrement.
                if (SelectedPhotos.indexOf(SelectedPhotos.selected, si) < 0) {

                    int width = 0;
                    int height = 0;
                    if (si.sourceType == 0) {
                        if (e.width == 0 || e.height == 0) {
                            e.loadSize();
                            e.orientation = ImageUtils.readOrientation(e.path);
                        }
                        width = e.width;
                        height = e.height;
                        // For 90/270-degree EXIF rotation the sides are swapped to their displayed
                        // orientation.
                        int degree = FileDownloader.getRotation(e.path);
                        if (90 == degree || 270 == degree) {
                            if (e.width > e.height) {
                                height = e.width;
                                width = e.height;
                            }
                        }
                    }

                    String ext;
                    long fileSize;
                    String path;
                    if (si.sourceType == 0) {
                        if (e.width == 0 || e.height == 0) {
                            e.loadSize();
                            e.orientation = ImageUtils.readOrientation(e.path);
                        }
                        ext = e.extension;
                        path = e.path;
                        fileSize = e.fileSize;
                    } else {
                        width = pinfo.width;
                        height = pinfo.height;
                        ext = pinfo.extension;
                        path = pinfo.url;
                        fileSize = 31457280L;
                    }

                    // An unreadable size forces the extension check to fail.
                    if (width < 0 || height < 0) {
                        ext = "UNKNOWN";
                    }

                    // Apply-to-all mode adds low-resolution photos, flagged lowResolution, and
                    // skips hard failures, with no dialog.
                    if (sequentialChecking) {
                        // 연속 선택 중에는 해상도가 낮아도 묻지 않고 넣는다
                        if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg")
                                && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic")
                                && !ext.toLowerCase().equals("heif") || width > 13000 || height > 13000 || fileSize > 31457280L) {
                            pendingCount--;
                        } else {
                            if (width < minWidth || height < minHeight) {
                                si.lowResolution = true;
                            }
                            // The selection change and the count update are handed to
                            // onMainThread.
                            onMainThread(() -> {
                            if (si.sourceType == 0) {
                                e.selected = true;
                                e.selectCount++;
                            } else {
                                pinfo.selectCount++;
                            }
                            si.slot = SelectedPhotos.selected.size();
                            SelectedPhotos.selected.add(si);
                            });
                            pendingCount--;
                            if (SelectedPhotos.selected.size() == maxCount) {
                                return null;
                            }
                        }
                        continue;
                    }

                    // Hard failures (extension, a side over 13000, file size) fall to the final
                    // decrement and are skipped without a dialog.
                    if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                            || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
                            || ext.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 31457280L) {
                        // The first low-resolution photo is parked in the dialog and the task
                        // returns with pendingCount unchanged, so the dismiss listener can account
                        // for it.
                        if (width < minWidth || height < minHeight) {
                            pd.pendingPhoto = e;
                            pd.imageWidth = width;
                            pd.imageHeight = height;
                            pd.paths.add(path);
                            pd.reasons.add("LOW");
                            return null;
                        }

                        if (width < minWidth || height < minHeight) {
                            si.lowResolution = true;
                        }

                        onMainThread(() -> {
                        if (si.sourceType == 0) {
                            e.selected = true;
                            e.selectCount++;
                        } else {
                            pinfo.selectCount++;
                        }

                        si.slot = SelectedPhotos.selected.size();
                        SelectedPhotos.selected.add(si);
                        });
                        pendingCount--;
                        if (SelectedPhotos.selected.size() == maxCount) {
                            return null;
                        }
                        continue;
                    }
                }
                // Skipped photos still count down, so the loop ends.
                pendingCount--;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);
            ImageWarningDialog pd = warningDialog;
            // pendingPhoto is set only when a low-resolution photo paused the run.
            if (pd.pendingPhoto != null) {
                pd.show();
            }

            // A run paused for a warning with room left waits for the dismiss listener; the final
            // refresh is left to the last task.
            if (pendingCount != 0 && SelectedPhotos.selected.size() != maxCount) {
                return;
            }

            sequentialChecking = false;
            // The header is reached through the first child row's count.
            updateSectionChecked(items.get(pendingSection.selectedIndices.get(0)).count);
            refreshGrid();
            refreshSelectedStrip();
        }
    }
}
