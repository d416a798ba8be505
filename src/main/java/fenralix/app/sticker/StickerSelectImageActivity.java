/*
 * Lets the user fill every photo slot of a sticker or magnet product from the phone gallery or
 * from a linked SNS source, then hands the filled product to the make-product screen. Shared state
 * ties it together: SelectedPhotos.selected holds each chosen photo with its page and slot,
 * selectStatus marks which slots are filled, and sizeLimits holds each slot's minimum pixel size.
 * Single taps, group-header taps, select-all and the zoom viewer all find the first free slot and
 * check extension, pixel size, file size and resolution. Any of them may pause on an
 * ImageWarningDialog before adding, and after each change the grid, the page preview or the
 * selected-photo strip is refreshed. Startup first waits for the local photo scan and for the
 * image area's width, and only then builds the album list, which opens the grid.
 */
package fenralix.app.sticker;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ViewTextUtil;
import app.config.PathJoiner;
import text.BuilderEnd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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
import com.chad.library.adapter.base.listener.OnItemClickListener;

import decoration.DividerDecoration;
import photoedit.AutoFillDismissListener;
import dd.ItemActionListener;
import app.aluminum.util.ProgressTextFormatter;
import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;
import photo.db.PhotoSelectDbAdapter;
import app.ixritra.ui.IndexHelper;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.ImageWarningDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import app.mivavex.page.ImageItem;
import app.net.RequestParam;
import app.cydavan.ui.AntiAliasPaint;
import app.net.ApiParam;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import app.net.InstagramApiClient;
import app.search.SelPhotoAdapter;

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
import fenralix.app.magnet.MagnetDesignSelectActivity;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoAlbum;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;
import fenralix.app.sticker.smattok.SmarttokDesignSelectActivity;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;
import text.TextBuilder;
import util.ListFactory;

/**
 * Implements View.OnClickListener so that one onClick method handles, by view id, every button
 * that onCreate registers with this activity.
 */
public class StickerSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * Product being edited, shared statically. onCreate reads it from the "Sticker" extra only
     * while it is still null, so a value left by an earlier screen is kept. goToMakeProduct
     * rebuilds its imageItems and passes it on.
     */
    public static StickerItem2 stickerItem;
    /**
     * Pages of the product, shared statically and indexed by page number. Each page's frames give
     * the slot count and the frame geometry that onCreate, the preview adapter and goToMakeProduct
     * read, so it must hold at least pageCount pages.
     */
    public static Vector<StickerItem> galleryPages;

    /** Shows a short message. */
    public void showMessage(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }
    /**
     * Header item whose children AutoSelectTask is adding. toggleGroup sets it before starting the
     * task, and AutoSelectTask.onPostExecute reads its first child to recheck the header.
     */
    public SelectableItem<Integer> pendingGroup;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public RelativeLayout imageLayout;
    /**
     * Adapter over items. refreshGrid creates it once; every later refreshGrid call only notifies
     * it.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> gridAdapter;
    /**
     * Number of photos that select-all walks. btnAllSelect sets it from the current SNS source or
     * local album, and fillSelection stops once its cursor reaches it.
     */
    public int totalCount;
    /**
     * Album id chosen in the album list, or -1 for the all-photos row. It is compared with each
     * PhotoEntry.albumId to build selectedIndices, and buildGalleryList uses it to reopen the same
     * album.
     */
    public int galleryIndex;
    /**
     * Set when a row with an album id of 0 or more is clicked; if PhotoStore.getAlbum gives null,
     * the click returns before the list changes.
     */
    public PhotoAlbum selectedAlbum;
    public RelativeLayout previewLayout;
    public RelativeLayout upDownButton;
    /**
     * Preview gallery with one item per page, fed by StickerPreviewAdapter and moved by showPage.
     */
    public OneFlingGallery flingGallery;
    public StickerPreviewAdapter previewAdapter;
    public TextView rightPageTitle;
    /**
     * Photo count the product needs, taken from stickerItem.photoCount. Selections stop at this
     * count, and btnNext requires exactly this many before moving on.
     */
    public int requiredCount;
    /**
     * Source type values. Each is also the index of that platform in SelectedPhotos.sources, and 0
     * means the local PhotoStore.
     */
    public int kakaoType = 1;
    public int googleType = 2;
    public int facebookType = 3;
    public int instagramType = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to choose
     * the zoom-viewer branch or a login branch.
     */
    public int zoomRequestCode = 10;
    public int kakaoRequestCode = 21;
    public int googleRequestCode = 22;
    public int facebookRequestCode = 23;
    public int instagramRequestCode = 24;
    /**
     * Source shown now. It decides whether the indices held in items point into PhotoStore.photos
     * (0) or into SelectedPhotos.sources.elementAt(sourceType).photos.
     */
    public int sourceType = 0;
    /**
     * Flat grid model. Type 1 items are date headers whose selectedIndices list the positions of
     * their children in this list; type 2 items are photos whose data is an index into the current
     * source's photo list.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Last order chosen in the sort dialog. It is reapplied whenever an album row is opened.
     */
    public int sortIndex = 0;
    /**
     * Sort choices. The tapped position goes straight to sortItems, so this dialog only ever asks
     * for orders 0 and 1.
     */
    public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Indices into the current source's photo list that the grid shows, in sorted order. For local
     * photos, the select-all cursor is a position in this list.
     */
    public ArrayList<Integer> selectedIndices = new ArrayList<>();
    // 페이지별, 칸별 최소 해상도
    public ArrayList<ArrayList<IntPair>> sizeLimits = new ArrayList<>();
    /**
     * True while the page preview is shown, false while the selected-photo strip replaces it. It
     * decides whether refreshPreview or refreshSelectedStrip runs after each change.
     */
    public boolean previewExpanded = true;
    /**
     * Page shown in the preview. showPage keeps it at most pageCount - 1.
     */
    public int currentPage = 0;
    /**
     * Number of pages, read from stickerItem.pages in onCreate; also the preview adapter's item
     * count.
     */
    public int pageCount = 0;
    /**
     * Set when the user ticks apply-to-all on a low-resolution warning during select-all.
     * fillSelection then adds the rest of the photos in one loop, with no more dialogs.
     */
    public boolean autoFilling = false;
    /**
     * Whether the last low-resolution warning in select-all was confirmed. In the autoFilling loop
     * it lets photos under the slot limit through.
     */
    public boolean lowResAccepted = false;
    /**
     * Position that select-all handles next: a position in selectedIndices for local photos, or in
     * the SNS source's photo list otherwise.
     */
    public int fillCursor = 0;
    /**
     * Cleared while a FileDownloadTask runs, so taps on photo cells are ignored until the
     * download's onPostExecute sets it again.
     */
    public boolean clickEnabled = true;
    /**
     * True until buildGalleryList has opened the all-photos row once.
     */
    public boolean firstLoad = true;
    /**
     * True while the source picker (album list and SNS buttons) covers the grid. The title and
     * phone buttons switch between the picker and the current list.
     */
    public boolean snsMode = false;
    public boolean suppressClick = false;  // 롱클릭 후 onItemClick 차단
    /**
     * Children of pendingGroup still to handle. AutoSelectTask picks child number size -
     * pendingSelections, so children are handled from first to last.
     */
    public int pendingSelections = 0;
    /**
     * Group counterpart of autoFilling. After apply-to-all, AutoSelectTask adds undersized photos
     * without stopping to ask.
     */
    public boolean autoSelecting = false;
    /**
     * True until the first local sort, which zeroes selectCount on every listed photo. Later sorts
     * keep the counts.
     */
    public boolean resetCounts = true;
    /**
     * Per-platform versions of resetCounts. The first sort of each SNS source zeroes that source's
     * counts, and then the flag is cleared.
     */
    public boolean kakaoSortReset = true;
    public boolean googleSortReset = true;
    public boolean facebookSortReset = true;
    public boolean instagramSortReset = true;
    /**
     * Skips the onResume that follows onCreate, whose own wait chain already reloads photos and
     * builds the album list.
     */
    public boolean resumeSkip = true;
    /**
     * Cap on Instagram images gathered. The scroll listener raises it to the current count plus
     * 100 before loading more.
     */
    public int maxMedia = 96;
    /**
     * Set in InstagramLoadTask.onPreExecute and cleared after a successful load, so reaching the
     * list bottom again meanwhile does not start a second load.
     */
    public Boolean instagramLoading = Boolean.FALSE;
    /**
     * Instagram token. The scroll listener reads it from preferences and InstagramLoadTask passes
     * it to InstagramApiClient.
     */
    public String instagramToken = "";
    /**
     * Parallel lists built by InstagramLoadTask. Position i in each list describes the same image,
     * and onPostExecute turns position i into the Photo with id i.
     */
    public ArrayList<String> seenMediaIds = new ArrayList<>();
    public ArrayList<String> mediaUrls = new ArrayList<>();
    public ArrayList<String> mediaSources = new ArrayList<>();
    public ArrayList<String> mediaDates = new ArrayList<>();
    public ArrayList<Integer> mediaHeights = new ArrayList<>();
    public ArrayList<Integer> mediaWidths = new ArrayList<>();
    /**
     * Product size code from the BOOKSIZE extra. It feeds product 13's size limits and is passed
     * back to the magnet design screen on cancel.
     */
    public String bookSize = "";
    /**
     * DPI extra. For product 13, onCreate sets it to 150 when the extra was missing.
     */
    public int dpi = 0;
    /**
     * Layout params for shown cells. Hidden local photos switch to zeroSizeParams so they take no
     * room in the grid.
     */
    public final RecyclerView.LayoutParams fullSizeParams = new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams zeroSizeParams = new RecyclerView.LayoutParams(0, 0);

    // 이미지 영역의 크기가 정해질 때까지 기다린다
    public final Handler widthWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Polls every 50 ms until imageLayout has a width, meaning it has been laid out. Only
            // then are photos reloaded and the album list built; buildGalleryList opens an album
            // row, which sorts and fills the grid.
            if (StickerSelectImageActivity.this.imageLayout.getWidth() <= 0) {
                StickerSelectImageActivity.this.widthWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                // Order matters: reloadPhotos refreshes PhotoStore before buildGalleryList reads
                // albums and photos from it, and the loading layer is removed only after both have
                // run.
                StickerSelectImageActivity.this.reloadPhotos();
                StickerSelectImageActivity.this.buildGalleryList();
                StickerSelectImageActivity.this.loadingHandler.removeMessages(0);
                StickerSelectImageActivity.this.loadingLayout.setVisibility(View.GONE);
                StickerSelectImageActivity.this.onGalleryReady();
            }
            return true;
        }
    });

    // 로컬 사진 조회가 끝날 때까지 기다린다
    public final Handler galleryWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Polls every 50 ms until the base activity reports every photo loaded
            // (loadedPhotoCount equal to totalPhotoCount), then hands over to widthWaitHandler.
            // onCreate starts this chain.
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                StickerSelectImageActivity.this.galleryWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                StickerSelectImageActivity.this.widthWaitHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Cycles frames copying_01 to copying_12 on imgApplying every 100 ms while a FileDownloadTask
     * shows the apply overlay. It stops by itself once that view is no longer found, and
     * FileDownloadTask.onPostExecute removes its pending message.
     */
    public Handler applyAnimHandler = new Handler() {
        public int loopCount = 0;

        @Override
        public void handleMessage(Message message) {
            if (StickerSelectImageActivity.this.findViewById(R.id.imgApplying) == null) {
                return;
            }
            // loopCount is advanced before use and wraps at 12. Starting from 0, the first message
            // shows copying_02; after copying_12 (loopCount 11) the next message wraps to 0 and
            // shows copying_01.
            if (++loopCount == 12) {
                loopCount = 0;
            }
            ImageView view;
            int drawable;
            switch (loopCount) {
                case 0:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_01;
                    view.setImageResource(drawable);
                    break;
                case 1:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_02;
                    view.setImageResource(drawable);
                    break;
                case 2:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_03;
                    view.setImageResource(drawable);
                    break;
                case 3:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_04;
                    view.setImageResource(drawable);
                    break;
                case 4:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_05;
                    view.setImageResource(drawable);
                    break;
                case 5:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_06;
                    view.setImageResource(drawable);
                    break;
                case 6:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_07;
                    view.setImageResource(drawable);
                    break;
                case 7:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_08;
                    view.setImageResource(drawable);
                    break;
                case 8:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_09;
                    view.setImageResource(drawable);
                    break;
                case 9:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_10;
                    view.setImageResource(drawable);
                    break;
                case 10:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_11;
                    view.setImageResource(drawable);
                    break;
                case 11:
                    view = (ImageView) StickerSelectImageActivity.this.findViewById(R.id.imgApplying);
                    drawable = R.drawable.copying_12;
                    view.setImageResource(drawable);
                    break;
                default:
                    break;
            }
            StickerSelectImageActivity.this.applyAnimHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

    // 날짜 그룹 헤더 클릭: 그룹 전체 선택/해제
    public static void toggleGroup(StickerSelectImageActivity activity, int position) {
        // Static so that both the grid's item click and the decoration's onHeaderClick can call it
        // with a position in items. The header's children are taken as the positions right after
        // it, so child j sits at position + j. A header without children is left as it is.
        SelectableItem li = (SelectableItem) activity.gridAdapter.getData().get(position);
        if (li.selectedIndices.size() != 0) {
            // A checked header means every child is already selected, so the tap removes them all.
            // Otherwise the tap tries to add the whole group through AutoSelectTask.
            boolean checked = li.checked;
            PhotoEntry selectedEntry = null;
            if (checked) {
                li.checked = false;
                Photo selectedPhoto = null;
                // Walks children 1 to n. A photo may be selected several times, so each child has
                // every copy removed, up to its selectCount.
                for (int j = 1; j <= li.selectedIndices.size(); j++) {
                    int index = (Integer) ((SelectableItem) activity.gridAdapter.getData().get(position + j)).data;
                    int source = activity.sourceType;
                    int numOfSelectedPhotos;
                    long id;
                    if (source == 0) {
                        selectedEntry = PhotoStore.photos.elementAt(index);
                        numOfSelectedPhotos = selectedEntry.selectCount;
                        id = selectedEntry.id;
                    } else {
                        selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
                        numOfSelectedPhotos = selectedPhoto.selectCount;
                        id = selectedPhoto.id;
                    }
                    Long lid = id;
                    ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
                    // Linear search for the first selection with this photo id and source. It ends
                    // at -1 when the photo is not selected, and that child is then skipped.
                    int selectedIndex = 0;
                    while (true) {
                        if (selectedIndex >= selected.size()) {
                            selectedIndex = -1;
                            break;
                        }
                        if (selected.get(selectedIndex).photoId.equals(lid) && selected.get(selectedIndex).sourceType == source) {
                            break;
                        }
                        selectedIndex++;
                    }
                    if (selectedIndex >= 0) {
                        SelectedPhoto tmp = SelectedPhotos.selected.get(selectedIndex);
                        // The lookup is repeated each time because SelectedPhotos.remove shrinks
                        // the list. It stops early if fewer copies remain than selectCount says.
                        for (int i = 0; i < numOfSelectedPhotos; i++) {
                            ArrayList<SelectedPhoto> current = SelectedPhotos.selected;
                            int k = 0;
                            while (true) {
                                if (k >= current.size()) {
                                    k = -1;
                                    break;
                                }
                                if (current.get(k).photoId.equals(lid) && current.get(k).sourceType == source) {
                                    break;
                                }
                                k++;
                            }
                            if (k < 0) {
                                break;
                            }
                            // 선택목록에서 지움
                            tmp = SelectedPhotos.selected.get(k);
                            SelectedPhotos.remove(SelectedPhotos.selected, tmp);
                            // Frees the slot that the removed copy held, so the first-free-slot
                            // searches can reuse it.
                            activity.selectStatus.get(tmp.page).set(tmp.slot, Boolean.FALSE);
                        }
                        // Once the copies are gone the count is reset to 0. tmp holds the last
                        // removed copy, and its page is shown next when the preview is open.
                        if (tmp.sourceType == 0) {
                            selectedEntry.selected = false;
                            selectedEntry.selectCount = 0;
                        } else {
                            selectedPhoto.selectCount = 0;
                        }
                        if (activity.previewExpanded) {
                            activity.showPage(tmp.page);
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectedStrip();
                        }
                    }
                }
                activity.refreshGrid();
            } else if (SelectedPhotos.selected.size() == activity.requiredCount) {
                activity.showMessage(activity.requiredCount + "장의 사진을 선택해 주십시오.");
            } else if (SelectedPhotos.selected.size() < activity.requiredCount && li.selectedIndices.size() != 0) {
                activity.pendingGroup = li;
                activity.pendingSelections = li.selectedIndices.size();
                activity.autoSelecting = false;
                activity.new AutoSelectTask().execute(new Void[0]);
            }
        }
    }

    // 전체 선택: cursor 위치부터 빈 칸을 차례로 채운다
    public void fillSelection(int cursor) {
        // Shows the loading layer only on the first call. Later calls come from recursion or from
        // the warning dialog's listener, and the layer stays up until the end.
        if (cursor == 0 && findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
        // A fresh warning dialog on each call. It is shown only if this step adds a path to it.
        ImageWarningDialog dialog = new ImageWarningDialog(this);
        dialog.showApplyAll = true;
        fillCursor = cursor;
        // The main path runs while photos remain and slots are free. Otherwise the code after this
        // block only refreshes the views and hides the loading layer.
        if (cursor < totalCount && SelectedPhotos.selected.size() < requiredCount) {
            // Apply-to-all mode: one loop over the remaining photos with no dialogs, ending with a
            // single refresh and return.
            if (autoFilling) {
                boolean lowAccepted = this.lowResAccepted;
                int source = this.sourceType;
                int numOfImages;
                // Counts the photos of the current SNS source, of the whole store when
                // galleryIndex is below 0, or of the chosen album.
                if (source != 0) {
                    numOfImages = SelectedPhotos.sources.elementAt(source).photoCount;
                } else {
                    int albumIndex = this.galleryIndex;
                    if (albumIndex < 0) {
                        numOfImages = PhotoStore.photos.size();
                    } else {
                        numOfImages = PhotoStore.countPhotosInAlbum(albumIndex);
                    }
                }
                // Each pass handles one photo and the loop stops once requiredCount is reached.
                // Skipped photos still advance index.
                for (int index = fillCursor; index < numOfImages && SelectedPhotos.selected.size() < requiredCount; index++) {
                    SelectedPhoto tmp = new SelectedPhoto();
                    int src = this.sourceType;
                    String ext;
                    long fileSize;
                    int imgWidth;
                    PhotoEntry selectedEntry;
                    Photo selectedPhoto;
                    int imgHeight;
                    if (src == 0) {
                        // Local photos are reached through selectedIndices, so index follows the
                        // grid's sorted order. SNS photos are taken by list position.
                        selectedEntry = PhotoStore.photos.elementAt(selectedIndices.get(index).intValue());
                        imgWidth = selectedEntry.width;
                        imgHeight = selectedEntry.height;
                        tmp.sourceType = 0;
                        tmp.photoId = selectedEntry.id;
                        ext = selectedEntry.extension;
                        fileSize = selectedEntry.fileSize;
                        selectedPhoto = null;
                    } else {
                        selectedPhoto = SelectedPhotos.sources.elementAt(src).photos.get(index);
                        imgWidth = selectedPhoto.width;
                        imgHeight = selectedPhoto.height;
                        tmp.sourceType = this.sourceType;
                        tmp.photoId = selectedPhoto.id;
                        ext = selectedPhoto.extension;
                        // SNS photos have no known file size here, so the 30 MiB maximum (31457280
                        // = 30 × 1024 × 1024) is used. Since the check is at most, they always
                        // pass it.
                        fileSize = 31457280L;
                        selectedEntry = null;
                    }
                    boolean bFirst = false;
                    int selIndex = 0;
                    int pageIndex = 0;
                    // Finds the first free slot, scanning pages and then slots. If every slot is
                    // filled, page 0 slot 0 stays as the default.
                    for (int i = 0; i < selectStatus.size(); i++) {
                        for (int j = 0; j < selectStatus.get(i).size(); j++) {
                            if (!selectStatus.get(i).get(j).booleanValue()) {
                                selIndex = j;
                                pageIndex = i;
                                bFirst = true;
                                break;
                            }
                        }
                        if (bFirst) {
                            break;
                        }
                    }
                    int widthLimit = sizeLimits.get(pageIndex).get(selIndex).first;
                    int heightLimit = sizeLimits.get(pageIndex).get(selIndex).second;
                    // A photo is accepted when it is not yet selected, has an allowed extension,
                    // is at most 13000 px each way and at most 30 MiB, and either meets the slot's
                    // minimum or undersized photos were accepted. For example, a 900x700 photo
                    // against a 1000x800 limit passes only when lowAccepted is true.
                    if (!SelectedPhotos.contains(SelectedPhotos.selected, tmp) && (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                            || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
                            || ext.toLowerCase().equals("heif")) && imgWidth <= 13000 && imgHeight <= 13000
                            && (fileSize <= 31457280L && (lowAccepted || imgWidth >= widthLimit && imgHeight >= heightLimit))) {
                        if (this.sourceType == 0) {
                            selectedEntry.selected = true;
                            selectedEntry.selectCount++;
                        } else {
                            selectedPhoto.selectCount++;
                        }
                        tmp.page = pageIndex;
                        tmp.slot = selIndex;
                        // Flags photos under the slot's limit, so the preview draws a warning icon
                        // over them.
                        tmp.lowResolution = imgWidth < widthLimit || imgHeight < heightLimit;
                        SelectedPhotos.selected.add(tmp);
                        selectStatus.get(pageIndex).set(selIndex, Boolean.TRUE);
                        currentPage = pageIndex;
                        showPage(pageIndex);
                    }
                    // Rechecks the header of this photo's group. findGroupPosition finds the
                    // photo's cell, and that cell's count is passed as the header position.
                    updateGroupCheck(items.get(findGroupPosition(index)).count);
                }
                refreshGrid();
                if (previewExpanded) {
                    refreshPreview();
                } else {
                    refreshSelectedStrip();
                }
                if (findViewById(R.id.layoutLoading) != null) {
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                }
                loadingHandler.removeMessages(0);
                autoFilling = false;
                return;
            }
            // Step mode: handles only the photo at fillCursor, then calls itself with the next
            // cursor. Each accepted or skipped photo adds one call to the stack, until the list
            // ends, the slots are full or a dialog pauses the chain.
            final SelectedPhoto tmp = new SelectedPhoto();
            int source = this.sourceType;
            int imgWidth;
            int imgHeight;
            long fileSize;
            Photo selectedPhoto;
            PhotoEntry selectedEntry;
            String ext;
            String fileName;
            if (source == 0) {
                selectedEntry = PhotoStore.photos.elementAt(selectedIndices.get(fillCursor).intValue());
                tmp.photoId = selectedEntry.id;
                tmp.sourceType = 0;
                // Local sizes may not have been read yet. loadSize fills them, and the orientation
                // is read from the file at the same time.
                if (selectedEntry.width == 0 || selectedEntry.height == 0) {
                    selectedEntry.loadSize();
                    selectedEntry.orientation = ImageUtils.readOrientation(selectedEntry.path);
                }
                imgWidth = selectedEntry.width;
                imgHeight = selectedEntry.height;
                ext = selectedEntry.extension;
                fileName = selectedEntry.path;
                fileSize = selectedEntry.fileSize;
                selectedPhoto = null;
            } else {
                selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.get(fillCursor);
                tmp.photoId = selectedPhoto.id;
                tmp.sourceType = this.sourceType;
                imgWidth = selectedPhoto.width;
                imgHeight = selectedPhoto.height;
                ext = selectedPhoto.extension;
                // For SNS photos the dialog shows the platform directory plus the file name.
                fileName = StoragePaths.sharePlatformDirs[tmp.sourceType] + selectedPhoto.fileName;
                fileSize = 31457280L;
                selectedEntry = null;
            }
            dialog.fromSns = tmp.sourceType != 0;
            boolean bFirst = false;
            int pageIndex = 0;
            int selIndex = 0;
            for (int i = 0; i < selectStatus.size(); i++) {
                for (int j = 0; j < selectStatus.get(i).size(); j++) {
                    if (!selectStatus.get(i).get(j).booleanValue()) {
                        selIndex = j;
                        pageIndex = i;
                        bFirst = true;
                        break;
                    }
                }
                if (bFirst) {
                    break;
                }
            }
            final int page = pageIndex;
            final int slot = selIndex;
            int widthLimit = sizeLimits.get(page).get(slot).first;
            int heightLimit = sizeLimits.get(page).get(slot).second;
            // Three outcomes: an already-selected photo is skipped; a photo with a wrong format,
            // over 13000 px or over 30 MiB is skipped; a valid one is added, or held for the
            // warning dialog if it is undersized.
            if (!SelectedPhotos.contains(SelectedPhotos.selected, tmp)) {
                if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png")
                        || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) && imgWidth <= 13000
                        && imgHeight <= 13000 && fileSize <= 31457280L) {
                    // The photo meets the slot's minimum, so it is added and the preview moves to
                    // its page. The chain continues with the next cursor unless the photos or the
                    // free slots have run out.
                    if (imgWidth >= widthLimit && imgHeight >= heightLimit) {
                        if (tmp.sourceType == 0) {
                            selectedEntry.selected = true;
                            selectedEntry.selectCount++;
                        } else {
                            selectedPhoto.selectCount++;
                        }
                        tmp.page = page;
                        tmp.slot = slot;
                        tmp.lowResolution = false;
                        SelectedPhotos.selected.add(tmp);
                        selectStatus.get(page).set(slot, Boolean.TRUE);
                        currentPage = page;
                        showPage(page);
                        updateGroupCheck(items.get(findGroupPosition(fillCursor)).count);
                        if (++fillCursor >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
                            refreshGrid();
                            if (previewExpanded) {
                                refreshPreview();
                            } else {
                                refreshSelectedStrip();
                            }
                            if (findViewById(R.id.layoutLoading) != null) {
                                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                            }
                            loadingHandler.removeMessages(0);
                            return;
                        }
                        fillSelection(fillCursor);
                    } else {
                        // Undersized: a local entry is marked selected before the dialog opens.
                        // The dismiss listener clears the mark again on decline when its
                        // selectCount is still 0.
                        if (tmp.sourceType == 0) {
                            PhotoStore.photos.elementAt(selectedIndices.get(fillCursor).intValue()).selected = true;
                        } else {
                            SelectedPhotos.sources.elementAt(this.sourceType).photos.get(fillCursor);
                        }
                        // Outside apply-to-all, the dialog gets the slot limit and the photo size
                        // and is shown below. The recursion pauses until the dialog is dismissed.
                        if (!autoFilling) {
                            dialog.minWidth = widthLimit;
                            dialog.minHeight = heightLimit;
                            dialog.imageWidth = imgWidth;
                            dialog.imageHeight = imgHeight;
                            dialog.paths.add(fileName);
                            dialog.reasons.add("LOW");
                        } else {
                            updateGroupCheck(items.get(findGroupPosition(fillCursor)).count);
                            if (++fillCursor >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
                                if (findViewById(R.id.layoutLoading) != null) {
                                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                                }
                                loadingHandler.removeMessages(0);
                            } else {
                                fillSelection(fillCursor);
                            }
                        }
                    }
                } else {
                    // Wrong format or size: skipped without a dialog. At the end of the chain this
                    // branch refreshes all three views, whatever previewExpanded says.
                    updateGroupCheck(items.get(findGroupPosition(fillCursor)).count);
                    if (++fillCursor >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
                        refreshSelectedStrip();
                        refreshGrid();
                        refreshPreview();
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    fillSelection(fillCursor);
                }
            } else {
                // 이미 선택된 사진은 건너뛴다
                updateGroupCheck(items.get(findGroupPosition(fillCursor)).count);
                if (++fillCursor >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
                    refreshGrid();
                    if (previewExpanded) {
                        refreshPreview();
                    } else {
                        refreshSelectedStrip();
                    }
                    if (findViewById(R.id.layoutLoading) != null) {
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    }
                    loadingHandler.removeMessages(0);
                    return;
                }
                fillSelection(fillCursor);
            }
            // Only the undersized case fills dialog.paths. Its dismiss listener resumes select-all
            // at the photo after this one.
            if (dialog.paths.size() > 0) {
                dialog.show();
                final PhotoEntry entryCopy = selectedEntry;
                final Photo remoteCopy = selectedPhoto;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ImageWarningDialog warningDialog = (ImageWarningDialog) dialogInterface;
                        // Confirmed: the photo is added to the slot found earlier, flagged low
                        // resolution. lowResAccepted then lets later undersized photos through
                        // once autoFilling is on.
                        if (warningDialog.confirmed) {
                            if (tmp.sourceType == 0) {
                                entryCopy.selected = true;
                                entryCopy.selectCount++;
                            } else {
                                remoteCopy.selectCount++;
                            }
                            tmp.page = page;
                            tmp.slot = slot;
                            tmp.lowResolution = true;
                            SelectedPhotos.selected.add(tmp);
                            StickerSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.TRUE);
                            StickerSelectImageActivity.this.currentPage = page;
                            StickerSelectImageActivity.this.lowResAccepted = true;
                        } else {
                            StickerSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.FALSE);
                            if (tmp.sourceType == 0 && entryCopy.selectCount == 0) {
                                entryCopy.selected = false;
                            }
                            StickerSelectImageActivity.this.lowResAccepted = false;
                        }
                        StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                        activity.updateGroupCheck(activity.items.get(activity.findGroupPosition(activity.fillCursor)).count);
                        int next = ++activity.fillCursor;
                        // Apply-to-all switches to the loop mode at the top of fillSelection for
                        // the rest of the photos; otherwise each later undersized photo asks
                        // again.
                        if (warningDialog.applyToAll) {
                            activity.autoFilling = true;
                        } else {
                            activity.autoFilling = false;
                        }
                        if (next < activity.totalCount && SelectedPhotos.selected.size() < activity.requiredCount) {
                            activity.fillSelection(activity.fillCursor);
                            return;
                        }
                        activity.refreshGrid();
                        if (activity.previewExpanded) {
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectedStrip();
                        }
                        if (activity.findViewById(R.id.layoutLoading) != null) {
                            activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        activity.loadingHandler.removeMessages(0);
                    }
                });
            }
            return;
        }
        // Reached when the cursor is at or past totalCount or the slots are full: only refreshes
        // and drops the loading layer.
        refreshGrid();
        if (previewExpanded) {
            refreshPreview();
        } else {
            refreshSelectedStrip();
        }
        if (findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        }
        loadingHandler.removeMessages(0);
    }

    /**
     * The first call builds the adapter, layout, click handling and header decoration; later calls
     * only notify the adapter. The scroll listener added at the end is therefore registered once.
     */
    public final void refreshGrid() {
        RecyclerView.Adapter adapter = this.gridAdapter;
        if (adapter == null) {
            this.gridAdapter = new BaseHeaderAdapter(items) {
                @Override
                public void convert(BaseViewHolder holder, Object object) {
                    SelectableItem item = (SelectableItem) object;
                    int itemViewType = holder.getItemViewType();
                    // Type 1 cells are date headers and type 2 cells are photos. A photo item's
                    // data indexes the current source's list.
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int index = (Integer) item.data;
                            int source = StickerSelectImageActivity.this.sourceType;
                            Boolean wantVisible;
                            Long id;
                            String imageName;
                            PhotoEntry selectedEntry;
                            Photo selectedPhoto;
                            if (source == 0) {
                                selectedEntry = PhotoStore.photos.elementAt(index);
                                imageName = TextBuilder.startingWith("file://").append(selectedEntry.path).toString();
                                id = selectedEntry.id;
                                wantVisible = selectedEntry.visible;
                                selectedPhoto = null;
                            } else {
                                selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
                                imageName = selectedPhoto.url;
                                id = selectedPhoto.id;
                                wantVisible = null;
                                selectedEntry = null;
                            }
                            // Checks whether this photo is selected. A match shows the close and
                            // fill overlays, and the count badge appears only from a second copy
                            // on; for example, selectCount 3 shows +3.
                            ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
                            int selectedIndex = 0;
                            while (true) {
                                if (selectedIndex >= selected.size()) {
                                    selectedIndex = -1;
                                    break;
                                }
                                if (selected.get(selectedIndex).photoId.equals(id) && selected.get(selectedIndex).sourceType == source) {
                                    break;
                                }
                                selectedIndex++;
                            }
                            if (selectedIndex >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                                String countText;
                                if (StickerSelectImageActivity.this.sourceType == 0) {
                                    if (selectedEntry.selectCount <= 1) {
                                        holder.setVisible(R.id.tv_count, false);
                                    } else {
                                        holder.setVisible(R.id.tv_count, true);
                                        countText = "+" + selectedEntry.selectCount;
                                        holder.setText(R.id.tv_count, countText);
                                    }
                                } else if (selectedPhoto.selectCount <= 1) {
                                    holder.setVisible(R.id.tv_count, false);
                                } else {
                                    holder.setVisible(R.id.tv_count, true);
                                    countText = "+" + selectedPhoto.selectCount;
                                    holder.setText(R.id.tv_count, countText);
                                }
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.tv_count, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }
                            holder.addOnClickListener(R.id.iv_close);
                            // Local photos whose visible flag is FALSE collapse to zero size and
                            // skip image loading. A null flag, which SNS photos always have,
                            // counts as shown.
                            if (wantVisible != null && !wantVisible) {
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(StickerSelectImageActivity.this.zeroSizeParams);
                                }
                                return;
                            }
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(StickerSelectImageActivity.this.fullSizeParams);
                            StickerSelectImageActivity.this.imageLoader.displayImage(imageName,
                                    (ImageView) holder.getView(R.id.iv_animal),
                                    StickerSelectImageActivity.this.displayOptions, null);
                            return;
                        }
                    } else {
                        // With requiredCount 1 the header hides its check icon; onHeaderClick
                        // ignores header taps in that case too.
                        if (StickerSelectImageActivity.this.requiredCount == 1) {
                            holder.getView(R.id.imgAll).setVisibility(View.GONE);
                        } else {
                            holder.setImageResource(R.id.imgAll,
                                    item.checked ? R.drawable.circle_check_on_new_1
                                    : R.drawable.circle_check_off_new_1);
                        }
                        holder.setText(R.id.txt_header, item.label);
                    }
                }

                @Override
                public void addItemTypes() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_duplication_data);
                }
            };
            // Three-column vertical grid.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            RecyclerView view = recyclerView;
            OnItemClickListener clickListener = new OnItemClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
                    super.onItemChildClick(adapter, view, pos);
                    // The close icon on a selected cell removes one copy. The search runs from the
                    // end, so the most recently added copy of this photo goes first.
                    if (view.getId() == R.id.iv_close) {
                        int index = (Integer) ((SelectableItem) StickerSelectImageActivity.this.gridAdapter.getData().get(pos)).data;
                        int source = StickerSelectImageActivity.this.sourceType;
                        Photo selectedPhoto = null;
                        PhotoEntry selectedEntry;
                        Long id;
                        if (source == 0) {
                            selectedEntry = PhotoStore.photos.elementAt(index);
                            id = selectedEntry.id;
                        } else {
                            selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
                            id = selectedPhoto.id;
                            selectedEntry = null;
                        }
                        ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
                        int size = selected.size();
                        int selectedIndex = -1;
                        for (int i = size - 1; i >= 0; i--) {
                            if (selected.get(i).photoId.equals(id) && selected.get(i).sourceType == source) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        // The close icon is made visible only on selected cells, so a match is
                        // expected here.
                        SelectedPhoto tmp = SelectedPhotos.selected.get(selectedIndex);
                        if (tmp.sourceType == 0) {
                            // A local entry loses its selected flag only when its last copy goes.
                            if (--selectedEntry.selectCount == 0) {
                                selectedEntry.selected = false;
                            }
                        } else {
                            selectedPhoto.selectCount--;
                        }
                        SelectedPhotos.remove(SelectedPhotos.selected, tmp);
                        StickerSelectImageActivity.this.selectStatus.get(tmp.page).set(tmp.slot, Boolean.FALSE);
                        StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                        // The header is rechecked before the grid refresh, so its icon is redrawn
                        // in the same pass.
                        activity.updateGroupCheck(activity.items.get(pos).count);
                        StickerSelectImageActivity.this.refreshGrid();
                        if (activity.previewExpanded) {
                            activity.showPage(tmp.page);
                            activity.refreshPreview();
                            return;
                        }
                        activity.refreshSelectedStrip();
                    }
                }

                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    // Photo cells go through the single-photo checks; header cells toggle their
                    // whole group.
                    int viewType = StickerSelectImageActivity.this.gridAdapter.getItemViewType(position);
                    if (viewType != 1) {
                        if (viewType == 2) {
                            // 사진 1개 클릭
                            int selectedIndex = (Integer) ((SelectableItem) StickerSelectImageActivity.this.gridAdapter.getData().get(position)).data;
                            final StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                            // Ignored while a download overlay is up.
                            if (!activity.clickEnabled) {
                                return;
                            }
                            final SelectedPhoto tmp = new SelectedPhoto();
                            int source = activity.sourceType;
                            tmp.sourceType = source;
                            PhotoEntry selectedEntry;
                            Photo selectedPhoto;
                            if (source == 0) {
                                selectedEntry = PhotoStore.photos.elementAt(selectedIndex);
                                tmp.photoId = selectedEntry.id;
                                selectedPhoto = null;
                            } else {
                                selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(selectedIndex);
                                tmp.photoId = selectedPhoto.id;
                                selectedEntry = null;
                            }
                            // For product 12 with one required photo already chosen, another tap
                            // goes straight to the product screen instead of selecting.
                            if (StickerSelectImageActivity.stickerItem.productType == 12 && activity.requiredCount == 1
                                    && SelectedPhotos.selected.size() == 1) {
                                activity.goToMakeProduct();
                                return;
                            }
                            // With every slot filled, only the count message is shown.
                            if (SelectedPhotos.selected.size() == activity.requiredCount) {
                                activity.showMessage(activity.requiredCount + "장의 사진을 선택해 주십시오.");
                                return;
                            }
                            String ext;
                            int imgWidth;
                            int imgHeight;
                            String fileName;
                            long fileSize;
                            if (tmp.sourceType == 0) {
                                if (selectedEntry.width == 0 || selectedEntry.height == 0) {
                                    selectedEntry.loadSize();
                                    selectedEntry.orientation = ImageUtils.readOrientation(selectedEntry.path);
                                }
                                imgWidth = selectedEntry.width;
                                imgHeight = selectedEntry.height;
                                ext = selectedEntry.extension;
                                fileName = selectedEntry.path;
                                fileSize = selectedEntry.fileSize;
                            } else {
                                imgWidth = selectedPhoto.width;
                                imgHeight = selectedPhoto.height;
                                ext = selectedPhoto.extension;
                                // An SNS photo starts downloading at once to the platform
                                // directory with _.jpg appended, while the dialog shows its URL.
                                String tmpPath = StoragePaths.sharePlatformDirs[tmp.sourceType] + selectedPhoto.fileName;
                                fileName = selectedPhoto.url;
                                activity.new FileDownloadTask(selectedPhoto.url, MathHelper.concat(tmpPath, "_.jpg")).execute(new Void[0]);
                                fileSize = 31457280L;
                            }
                            // Negative sizes mean the dimensions could not be read. UNKNOWN then
                            // fails the extension check and the PNG reason is shown.
                            String ext2 = imgWidth < 0 || imgHeight < 0 ? "UNKNOWN" : ext;
                            int pageIndex = 0;
                            int selIndex = 0;
                            boolean bFirst = false;
                            for (int i = 0; i < activity.selectStatus.size(); i++) {
                                for (int j = 0; j < activity.selectStatus.get(i).size(); j++) {
                                    if (!activity.selectStatus.get(i).get(j).booleanValue()) {
                                        pageIndex = i;
                                        selIndex = j;
                                        bFirst = true;
                                        break;
                                    }
                                }
                                if (bFirst) {
                                    break;
                                }
                            }
                            // The first free slot, scanning pages and then slots. Its minimum size
                            // drives both the check below and the dialog text.
                            final int finalPageIndex = pageIndex;
                            final int finalSelIndex = selIndex;
                            int widthLimit = activity.sizeLimits.get(finalPageIndex).get(finalSelIndex).first;
                            int heightLimit = activity.sizeLimits.get(finalPageIndex).get(finalSelIndex).second;
                            ImageWarningDialog dialog = new ImageWarningDialog(activity);
                            dialog.showApplyAll = true;
                            if (tmp.sourceType == 0) {
                                dialog.fromSns = false;
                            } else {
                                dialog.fromSns = true;
                            }
                            dialog.minWidth = widthLimit;
                            dialog.minHeight = heightLimit;
                            dialog.imageWidth = imgWidth;
                            dialog.imageHeight = imgHeight;
                            final PhotoEntry entryCopy = selectedEntry;
                            final Photo remoteCopy = selectedPhoto;
                            // Whatever reason the dialog shows, confirming it adds the photo to
                            // the chosen slot flagged low resolution. Declining leaves everything
                            // unchanged.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if (((ImageWarningDialog) dialogInterface).confirmed) {
                                        if (tmp.sourceType == 0) {
                                            entryCopy.selected = true;
                                            entryCopy.selectCount++;
                                        } else {
                                            remoteCopy.selectCount++;
                                        }
                                        tmp.page = finalPageIndex;
                                        tmp.slot = finalSelIndex;
                                        tmp.lowResolution = true;
                                        SelectedPhotos.selected.add(tmp);
                                        activity.selectStatus.get(finalPageIndex).set(finalSelIndex, Boolean.TRUE);
                                        if (StickerSelectImageActivity.stickerItem.productType == 12
                                                && activity.requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                                            activity.goToMakeProduct();
                                            return;
                                        }
                                        // bCurrentPageFilled is true while the page still has a
                                        // free slot. The preview then stays on that page,
                                        // otherwise it moves to the next. For example, filling the
                                        // last slot of a two-slot page 0 sets currentPage to 1,
                                        // and showPage clamps it on the last page.
                                        boolean bCurrentPageFilled = false;
                                        for (int i = 0; i < activity.selectStatus.get(finalPageIndex).size(); i++) {
                                            if (!activity.selectStatus.get(finalPageIndex).get(i).booleanValue()) {
                                                bCurrentPageFilled = true;
                                                break;
                                            }
                                        }
                                        if (bCurrentPageFilled) {
                                            activity.currentPage = finalPageIndex;
                                        } else {
                                            activity.currentPage = finalPageIndex + 1;
                                        }
                                        activity.updateGroupCheck(activity.items.get(position).count);
                                        activity.refreshGrid();
                                        if (activity.previewExpanded) {
                                            activity.showPage(activity.currentPage);
                                            activity.refreshPreview();
                                            return;
                                        }
                                        activity.refreshSelectedStrip();
                                    }
                                }
                            });
                            // 1. PNG 파일 체크
                            if (!ext2.toLowerCase().equals("jpg") && !ext2.toLowerCase().equals("jpeg")
                                    && !ext2.toLowerCase().equals("png") && !ext2.toLowerCase().equals("heic")
                                    && !ext2.toLowerCase().equals("heif")) {
                                // Any extension other than jpg, jpeg, png, heic or heif is
                                // reported under the PNG reason.
                                dialog.paths.add(fileName);
                                dialog.reasons.add("PNG");
                                dialog.singleImage = true;
                                dialog.show();
                                return;
                            }
                            // 2. 가로세로 13000 이상일경우 체크
                            if (imgWidth <= 13000 && imgHeight <= 13000) {
                                // 3. 용량 30M 이상일경우 체크
                                if (fileSize > 31457280L) {
                                    dialog.paths.add(fileName);
                                    dialog.reasons.add("SIZE");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                // Every check passed: the photo is added without a dialog, and the
                                // preview follows the same page-advance rule as the dialog path.
                                if (imgWidth >= widthLimit && imgHeight >= heightLimit) {
                                    if (tmp.sourceType == 0) {
                                        selectedEntry.selected = true;
                                        selectedEntry.selectCount++;
                                    } else {
                                        selectedPhoto.selectCount++;
                                    }
                                    tmp.page = finalPageIndex;
                                    tmp.slot = finalSelIndex;
                                    tmp.lowResolution = false;
                                    SelectedPhotos.selected.add(tmp);
                                    activity.selectStatus.get(finalPageIndex).set(finalSelIndex, Boolean.TRUE);
                                    if (StickerSelectImageActivity.stickerItem.productType == 12 && activity.requiredCount == 1
                                            && SelectedPhotos.selected.size() == 1) {
                                        activity.goToMakeProduct();
                                        return;
                                    }
                                    boolean bCurrentPageFilled = false;
                                    for (int i = 0; i < activity.selectStatus.get(finalPageIndex).size(); i++) {
                                        if (!activity.selectStatus.get(finalPageIndex).get(i).booleanValue()) {
                                            bCurrentPageFilled = true;
                                            break;
                                        }
                                    }
                                    if (bCurrentPageFilled) {
                                        activity.currentPage = finalPageIndex;
                                    } else {
                                        activity.currentPage = finalPageIndex + 1;
                                    }
                                    activity.updateGroupCheck(activity.items.get(position).count);
                                    activity.refreshGrid();
                                    if (activity.previewExpanded) {
                                        activity.showPage(activity.currentPage);
                                        activity.refreshPreview();
                                        return;
                                    }
                                    activity.refreshSelectedStrip();
                                    return;
                                }
                                // 4. 가로세로 제한 사이즈 이하이면
                                dialog.paths.add(fileName);
                                dialog.reasons.add("LOW");
                                dialog.singleImage = true;
                                dialog.show();
                                return;
                            }
                            // Reached when either side is over 13000 px.
                            dialog.paths.add(fileName);
                            dialog.reasons.add("HIGH");
                            dialog.singleImage = true;
                            dialog.show();
                        }
                    } else {
                        StickerSelectImageActivity.toggleGroup(StickerSelectImageActivity.this, position);
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    // A long press opens the zoom viewer for this photo, unless a header click set
                    // suppressClick just before; in that case the flag is only reset.
                    super.onItemLongClick(adapter, view, position);
                    if (StickerSelectImageActivity.this.gridAdapter.getItemViewType(position) == 2) {
                        StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                        if (activity.suppressClick) {
                            activity.suppressClick = false;
                        } else {
                            int index = (Integer) ((SelectableItem) activity.gridAdapter.getData().get(position)).data;
                            if (activity.sourceType == 0) {
                                PhotoEntry entry = PhotoStore.photos.elementAt(index);
                                long id = entry.id;
                                // Loads a missing local size and orientation before the viewer
                                // opens.
                                if (entry.width == 0 || entry.height == 0) {
                                    entry.loadSize();
                                    entry.orientation = ImageUtils.readOrientation(entry.path);
                                }
                            }
                            // The viewer gets the source, the required count, the index list, the
                            // slot map and the size limits. Its result replaces selectStatus in
                            // onActivityResult.
                            Intent intent = new Intent(activity, ImageZoomViewerDuplicationActivity.class);
                            intent.putExtra("FromSNS", activity.sourceType);
                            intent.putExtra("IMG_COUNT", activity.requiredCount);
                            intent.putExtra("ImageList", activity.selectedIndices);
                            intent.putExtra("SelectStatus", activity.selectStatus);
                            intent.putExtra("MinWidHet", activity.sizeLimits);
                            intent.putExtra("Sel", index);
                            activity.startActivityForResult(intent, activity.zoomRequestCode);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            };
            view.addOnItemTouchListener(clickListener);
            ItemActionListener actionListener = new ItemActionListener() {
                @Override
                public void onHeaderLongClick(View v, int groupPosition, int itemPosition) {
                }

                @Override
                public void onHeaderClick(View v, int groupPosition, int itemPosition) {
                    // Header taps come from the decoration and are ignored with a single required
                    // photo. Otherwise suppressClick blocks the long-press handler that may
                    // follow, then the group toggles.
                    StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                    if (activity.requiredCount != 1) {
                        activity.suppressClick = true;
                        StickerSelectImageActivity.toggleGroup(activity, itemPosition);
                    }
                }
            };
            RecyclerView decoratedView = recyclerView;
            // Decoration with dividers off and header clicks routed to actionListener.
            DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
            builder.dividerId = R.drawable.divider;
            builder.enableDivider = false;
            builder.headerClickListener = actionListener;
            decoratedView.addItemDecoration(builder.build());
            recyclerView.setAdapter(this.gridAdapter);
        } else {
            adapter.notifyDataSetChanged();
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // 인스타그램 목록 끝에 닿으면 다음 사진을 더 불러온다
                if (!view.canScrollVertically(1)) {
                    StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                    // Only Instagram lists with more than 23 photos load more. maxMedia becomes
                    // the current count plus 100; for example, 96 shown gives a cap of 196.
                    if (activity.sourceType == activity.instagramType && activity.selectedIndices.size() > 23) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("fenralix_photo",
                                Context.MODE_PRIVATE);
                        activity.instagramToken = sharedPreferences.getString("account_instagram_session", "");
                        activity.maxMedia = activity.selectedIndices.size() + 100;
                        if (!activity.instagramLoading) {
                            activity.new InstagramLoadTask().execute(new URL[0]);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Cases that break instead of returning end with
        // refreshSelectedStrip after the switch.
        Intent intent;
        int requestCode;
        switch (view.getId()) {
            case R.id.btnAllRemoveSelected:
                // Clears every selection: resets counts on local entries and SNS photos, unchecks
                // headers, frees all slots and drops both auto-fill flags.
                for (SelectedPhoto selPhoto : SelectedPhotos.selected) {
                    int source = selPhoto.sourceType;
                    if (source == 0) {
                        PhotoEntry entry = PhotoStore.getPhoto(selPhoto.photoId);
                        entry.selected = false;
                        entry.selectCount = 0;
                        continue;
                    }
                    // SNS photos use their id as their list position, which matches
                    // InstagramLoadTask giving photo i the id i.
                    Photo photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(selPhoto.photoId.intValue());
                    photo.selectCount = 0;
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked) {
                        items.get(i).checked = false;
                    }
                }
                for (int i = 0; i < selectStatus.size(); i++) {
                    for (int j = 0; j < selectStatus.get(i).size(); j++) {
                        selectStatus.get(i).set(j, Boolean.FALSE);
                    }
                }
                autoFilling = false;
                lowResAccepted = false;
                SelectedPhotos.selected.clear();
                refreshGrid();
                break;
            case R.id.btnAllSelect: {
                // Select-all first lists in one dialog every unselected photo that can never be
                // used (wrong extension, over 13000 px, over 30 MiB), then fillSelection(0) starts
                // adding. Undersized photos are handled inside fillSelection.
                if (SelectedPhotos.selected.size() >= requiredCount) {
                    return;
                }
                int source = this.sourceType;
                int numOfImages;
                if (source != 0) {
                    numOfImages = SelectedPhotos.sources.elementAt(source).photoCount;
                } else {
                    int albumIndex = this.galleryIndex;
                    numOfImages = albumIndex < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(albumIndex);
                }
                totalCount = numOfImages;
                ImageWarningDialog dialog = new ImageWarningDialog(this);
                dialog.showApplyAll = true;
                // For local photos, i is a position in selectedIndices. SNS photos are indexed
                // directly, and each one starts a download.
                for (int i = 0; i < totalCount; i++) {
                    int src = this.sourceType;
                    Long digitId;
                    int imgWidth;
                    int imgHeight;
                    String ext;
                    String key;
                    long size;
                    int photoSource;
                    if (src == 0) {
                        PhotoEntry photoEntry = PhotoStore.photos.elementAt(selectedIndices.get(i).intValue());
                        digitId = photoEntry.id;
                        imgWidth = photoEntry.width;
                        imgHeight = photoEntry.height;
                        ext = photoEntry.extension;
                        key = photoEntry.path;
                        size = photoEntry.fileSize;
                        photoSource = 0;
                    } else {
                        Photo photo = SelectedPhotos.sources.elementAt(src).photos.get(i);
                        digitId = photo.id;
                        photoSource = this.sourceType;
                        imgWidth = photo.width;
                        imgHeight = photo.height;
                        ext = photo.extension;
                        key = StoragePaths.sharePlatformDirs[photoSource] + photo.fileName;
                        new FileDownloadTask(photo.url, MathHelper.concat(key, "_.jpg")).execute(new Void[0]);
                        size = 31457280L;
                    }
                    if (photoSource == 0) {
                        dialog.fromSns = false;
                    } else {
                        dialog.fromSns = true;
                    }
                    ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
                    boolean alreadySelected = false;
                    for (int k = 0; k < selected.size(); k++) {
                        if (selected.get(k).photoId.equals(digitId) && selected.get(k).sourceType == photoSource) {
                            alreadySelected = true;
                            break;
                        }
                    }
                    if (!alreadySelected) {
                        // 1. PNG 파일 체크
                        if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg")
                                && !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic")
                                && !ext.toLowerCase().equals("heif")) {
                            dialog.paths.add(key);
                            dialog.reasons.add("PNG");
                        } else if (imgWidth <= 13000 && imgHeight <= 13000) {
                            // 3. 용량 30M 이상일경우 체크
                            if (size > 31457280L) {
                                dialog.paths.add(key);
                                dialog.reasons.add("SIZE");
                            }
                        } else {
                            // Either side is over 13000 px.
                            dialog.paths.add(key);
                            dialog.reasons.add("HIGH");
                        }
                    }
                }
                // No dismiss listener is set on this dialog, so fillSelection(0) runs right away
                // without waiting for it.
                if (dialog.paths.size() > 0) {
                    dialog.show();
                }
                fillSelection(0);
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnGoNextPage: {
                // Steps the preview one page; nothing happens at either end.
                int page = this.currentPage;
                if (page < pageCount - 1) {
                    int next = page + 1;
                    this.currentPage = next;
                    showPage(next);
                    return;
                }
                return;
            }
            case R.id.btnGoPrevPage: {
                int page = this.currentPage;
                if (page > 0) {
                    int previous = page - 1;
                    this.currentPage = previous;
                    showPage(previous);
                    return;
                }
                return;
            }
            case R.id.btnNext:
                // Moving on needs exactly requiredCount photos; otherwise a message states the
                // count.
                if (SelectedPhotos.selected.size() != requiredCount) {
                    new MessageDialog(this,
                            BuilderEnd.finish(TextBuilder.startingWith("사진이 전부 채워지지 않았습니다.\n"),
                            requiredCount, "장을 선택해 주십시오.")).show();
                    return;
                }
                goToMakeProduct();
                return;
            case R.id.btnSNSFacebook:
                // When the source has no photos yet, its login screen opens first and
                // onActivityResult switches to the source. Otherwise the source is shown right
                // away.
                snsMode = false;
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    intent = new Intent(this, FacebookLoginActivity.class);
                    requestCode = facebookRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = facebookType;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                // The loop body is empty. IndexHelper.addIndex runs as the update step and its
                // result becomes the next i; selectedIndices, just cleared, is handed to it each
                // step.
                for (int i = 0; i < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); i = IndexHelper.addIndex(i, selectedIndices, i, 1)) {
                }
                sortItems(0);
                return;
            case R.id.btnSNSGoogle:
                snsMode = false;
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    requestCode = googleRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = googleType;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); i = IndexHelper.addIndex(i, selectedIndices, i, 1)) {
                }
                sortItems(0);
                return;
            case R.id.btnSNSInstagram:
                snsMode = false;
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    requestCode = instagramRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = instagramType;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); i = IndexHelper.addIndex(i, selectedIndices, i, 1)) {
                }
                sortItems(0);
                return;
            case R.id.btnSNSKakao:
                snsMode = false;
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    requestCode = kakaoRequestCode;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = kakaoType;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndices.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); i = IndexHelper.addIndex(i, selectedIndices, i, 1)) {
                }
                sortItems(0);
                return;
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                // In the picker, this returns to the current source. Local rebuilds the album
                // list, which reopens the chosen album; an SNS source reruns its button's case
                // through onClick.
                if (snsMode) {
                    snsMode = false;
                    int source = this.sourceType;
                    if (source == 0) {
                        buildGalleryList();
                        return;
                    }
                    int buttonId;
                    if (source == kakaoType) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (source == googleType) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (source == facebookType) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (source != instagramType) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    onClick(findViewById(buttonId));
                    return;
                }
                // Outside the picker, this opens it, hiding the grid, the preview and its toggle.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect))
                        .setImageResource(R.drawable.icon_blue_drop_up);
                upDownButton.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                snsMode = true;
                return;
            case R.id.btnUpDownPreview:
                // Collapsing shows the selected-photo strip, which the break refreshes. Expanding
                // shows the page preview and refreshes it.
                if (previewExpanded) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    upDownButton.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                upDownButton.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                refreshPreview();
                return;
            case R.id.txtSortType: {
                // Sort dialog. The chosen index is stored and applied right away.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                        activity.sortIndex = which;
                        activity.sortItems(which);
                    }
                });
                builder.create().show();
                return;
            }
            default:
                return;
        }
        refreshSelectedStrip();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        // The static product is read from the intent only when no earlier screen left one.
        if (stickerItem == null) {
            stickerItem = (StickerItem2) getIntent().getSerializableExtra("Sticker");
        }
        bookSize = getIntent().getStringExtra("BOOKSIZE");
        dpi = getIntent().getIntExtra("DPI", 0);
        // pageCount comes from stickerItem.pages while the slot data comes from galleryPages, so
        // both must describe the same pages.
        pageCount = stickerItem.pages.size();
        requiredCount = stickerItem.photoCount;
        // Builds selectStatus and sizeLimits in step: one FALSE and one size limit per frame of
        // each page. Without galleryPages both stay empty.
        if (galleryPages != null) {
            for (int i = 0; i < pageCount; i++) {
                ArrayList<Boolean> selections = new ArrayList<>();
                ArrayList<IntPair> limits = new ArrayList<>();
                StickerItem page = galleryPages.get(i);
                for (int j = 0; j < page.frames.size(); j++) {
                    selections.add(Boolean.FALSE);
                    // 사진 사이즈 제한 설정
                    String productId = ProductCodes.stickerType(stickerItem.productType);
                    int imgWidthLimit;
                    int imgHeightLimit;
                    // Product 13 passes bookSize for both size-name arguments, while other
                    // products pass their sticker type code. The first argument is 150 in both
                    // branches.
                    if (stickerItem.productType == 13) {
                        String annual = bookSize;
                        if (dpi == 0) {
                            dpi = 150;
                        }
                        float szW = page.getWidth();
                        float szH = page.getHeight();
                        float objectW = page.frames.get(j).width;
                        float objectH = page.frames.get(j).height;
                        String sizeName = annual;
                        imgWidthLimit = ImageUtils.minPixelWidth(150, szW, szH, annual, objectW, sizeName);
                        float szW2 = page.getWidth();
                        float szH2 = page.getHeight();
                        float objectW2 = page.frames.get(j).width;
                        imgHeightLimit = ImageUtils.minPixelHeight(150, szW2, szH2, annual, page.frames.get(j).height, sizeName);
                    } else {
                        float szW = page.getWidth();
                        float szH = page.getHeight();
                        float objectW = page.frames.get(j).width;
                        float objectH = page.frames.get(j).height;
                        imgWidthLimit = ImageUtils.minPixelWidth(150, szW, szH, productId, objectW, ProductCodes.stickerType(stickerItem.productType));
                        float szW2 = page.getWidth();
                        float szH2 = page.getHeight();
                        float objectW2 = page.frames.get(j).width;
                        imgHeightLimit = ImageUtils.minPixelHeight(150, szW2, szH2, productId, page.frames.get(j).height, ProductCodes.stickerType(stickerItem.productType));
                    }
                    IntPair tmp = new IntPair();
                    tmp.first = imgWidthLimit;
                    tmp.second = imgHeightLimit;
                    limits.add(tmp);
                }
                selectStatus.add(selections);
                sizeLimits.add(limits);
            }
        }
        (titleText = (TextView) findViewById(R.id.txtDetailTitle)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtLeftPageTitle)).setVisibility(View.GONE);
        rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        listLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        RelativeLayout noFindLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
        ScrollView galleryScroll = (ScrollView) findViewById(R.id.GalleryList);
        GridView gridView = (GridView) findViewById(R.id.ImageGrid);
        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        (imageLayout = (RelativeLayout) findViewById(R.id.layoutImage)).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        // sns각 Platform버튼관리
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        // The title shows the all-photos label only if the store already has photos.
        if (PhotoStore.photos.size() > 0) {
            titleText.setText("모든 사진");
        }
        (previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview)).setVisibility(View.GONE);
        (upDownButton = (RelativeLayout) findViewById(R.id.btnUpDownPreview)).setVisibility(View.GONE);
        upDownButton.setOnClickListener(this);
        (flingGallery = (OneFlingGallery) findViewById(R.id.gallery)).setAlwaysDrawnWithCacheEnabled(true);
        // Selecting a preview page shows it and hides the previous arrow on the first page and the
        // next arrow on the last.
        flingGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StickerSelectImageActivity.this.flingGallery.clearDisappearingChildren();
                StickerSelectImageActivity.this.flingGallery.clearAnimation();
                StickerSelectImageActivity.this.showPage(position);
                StickerSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                StickerSelectImageActivity.this.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (position == 0) {
                    StickerSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                }
                StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                if (position == activity.pageCount - 1) {
                    activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Builds the grid and preview from whatever is loaded, then shows the loading layer and
        // starts the wait chain that reloads photos.
        refreshGrid();
        refreshPreview();
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The select-all button is hidden.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        galleryWaitHandler.sendEmptyMessageDelayed(0, 50L);
        // 편집하지 않고 남아 있는 이전 선택 내역을 DB에서 읽어온다
        PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
        dbAdapter.open();
        ArrayList<SelectedPhoto> savedSelection = dbAdapter.loadSelection(stickerItem.productType);
        dbAdapter.selectDb.close();
        // When previously saved photos exist, the confirm dialog asks whether to reselect them,
        // and AutoFillDismissListener receives the saved list when it is dismissed.
        if (savedSelection.size() > 0) {
            Dialog alert = new ConfirmDialog(this,
                    "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.",
                    "예", "아니오");
            alert.setOnDismissListener(new AutoFillDismissListener(this, savedSelection));
            alert.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is sent when the UI goes to the background. The
        // selection is saved then if auto-save is on (default true), so a later onCreate can offer
        // to restore it.
        if (level == TRIM_MEMORY_UI_HIDDEN
                && Boolean.valueOf(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
            // Saved under the product type, the same key that onCreate loads with and
            // clearSavedSelection deletes.
            PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
            dbAdapter.open();
            dbAdapter.saveSelection(SelectedPhotos.selected, stickerItem.productType);
            dbAdapter.selectDb.close();
        }
    }

    // 그룹 안의 사진이 모두 선택되었는지 헤더 체크 상태를 갱신한다
    public final void updateGroupCheck(int groupPosition) {
        // The header is checked when every child in its selectedIndices is selected in the current
        // source. The loop stops at the first unselected child, so idx reaches the size only if
        // none is missing. An empty header ends with idx 0 equal to size 0 and is checked.
        SelectableItem<Integer> selectableItem = items.get(groupPosition);
        boolean allItemsChecked = false;
        int idx;
        for (idx = 0; idx < selectableItem.selectedIndices.size(); idx++) {
            // Children are positions in items; the item's data is the photo index in the source
            // list.
            int count = items.get(selectableItem.selectedIndices.get(idx)).data.intValue();
            int source = this.sourceType;
            Long lid = source == 0 ? PhotoStore.photos.elementAt(count).id
                    : SelectedPhotos.sources.elementAt(source).photos.elementAt(count).id;
            ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
            int sIndex = 0;
            while (true) {
                if (sIndex >= selectedPhotos.size()) {
                    sIndex = -1;
                    break;
                }
                if (selectedPhotos.get(sIndex).photoId.equals(lid) && selectedPhotos.get(sIndex).sourceType == source) {
                    break;
                }
                sIndex++;
            }
            if (sIndex < 0) {
                break;
            }
        }
        selectableItem.checked = idx == selectableItem.selectedIndices.size() ? true : allItemsChecked;
    }

    public void clearSavedSelection() {
        // Deletes this product type's saved selection from both tables, so onCreate no longer
        // offers to restore it.
        SQLiteOpenHelper helper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        int type = stickerItem.productType;
        db.delete("PHOTOSELECT_INFO", "type=" + type, null);
        db.delete("PHOTOSELECT_ID_INFO", "product_type=" + type, null);
        helper.close();
    }

    /**
     * Maps a select-all cursor to the grid position of the cell showing
     * selectedIndices.get(cursor). Returns 0 when no cell matches, for example for a hidden photo,
     * which sortItems never adds.
     */
    public final int findGroupPosition(int cursor) {
        int groupNum = 0;
        for (int i = 0; i < items.size(); i++) {
            // Comparing an Integer with an int unboxes it, so values are compared, not references.
            if (items.get(i).itemType == 2 && selectedIndices.get(cursor) == (int) items.get(i).data) {
                groupNum = i;
                break;
            }
        }
        return groupNum;
    }

    /**
     * Moves the preview gallery to page, clamping above at the last page; there is no lower clamp.
     */
    public final void showPage(int page) {
        Gallery gallery = this.flingGallery;
        if (gallery != null) {
            int count = this.pageCount;
            if (page > count - 1) {
                page = count - 1;
            }
            this.currentPage = page;
            gallery.setSelection(page);
            // The int addition runs before the string join, so page index 2 shows 3 in the title.
            rightPageTitle.setText(this.currentPage + 1 + "장");
        }
    }

    public final void refreshPreview() {
        // Creates the preview adapter over stickerItem on first use. Afterwards it only notifies
        // it, which redraws the pages.
        BaseAdapter adapter = this.previewAdapter;
        if (adapter == null) {
            StickerPreviewAdapter newAdapter = this.previewAdapter = new StickerPreviewAdapter(this, stickerItem);
            flingGallery.setAdapter(newAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void refreshSelectedStrip() {
        // Updates the selected/required count text and the horizontal strip of selected photos.
        // The strip adapter and its remove handler are created only once.
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);
        if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
            TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
            StringBuilder message = TextBuilder.startingWith("<font color='#ffc73c'>");
            // The count text is built as font-tagged markup around the selected count and the
            // required count.
            ImageHelper.appendListSize(SelectedPhotos.selected, message, "</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(message, requiredCount, "</font>장", txtSelInfo);
            if (selectedPhotoAdapter == null) {
                View.OnClickListener buttonHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each strip item's tag is its SelectedPhoto. Removing it frees its slot
                        // only if that page and slot still exist in selectStatus.
                        SelectedPhoto tmp = (SelectedPhoto) v.getTag();
                        SelectedPhotos.remove(SelectedPhotos.selected, tmp);
                        if (StickerSelectImageActivity.this.selectStatus.size() > tmp.page
                                && StickerSelectImageActivity.this.selectStatus.get(tmp.page).size() > tmp.slot) {
                            StickerSelectImageActivity.this.selectStatus.get(tmp.page).set(tmp.slot, Boolean.FALSE);
                        }
                        int source = tmp.sourceType;
                        if (source == 0) {
                            PhotoEntry entry = PhotoStore.getPhoto(tmp.photoId);
                            if (--entry.selectCount == 0) {
                                entry.selected = false;
                            }
                            StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                            // listPosition is set by sortItems and leads to the photo's cell,
                            // whose header is rechecked when that cell is the photo's in the list
                            // shown now.
                            int pos = entry.listPosition;
                            // Rechecks the header only when the local list is shown and
                            // listPosition still points to this entry's own cell.
                            if (activity.sourceType == 0 && pos < activity.items.size() && activity.items.get(pos).itemType == 2
                                    && PhotoStore.photos.elementAt(activity.items.get(pos).data) == entry) {
                                activity.updateGroupCheck(activity.items.get(pos).count);
                            }
                        } else {
                            // SNS photos use photoId as their position in the source list.
                            SelectedPhotos.sources.elementAt(source).photos.get(tmp.photoId.intValue()).selectCount--;
                        }
                        StickerSelectImageActivity.this.refreshGrid();
                        StickerSelectImageActivity.this.refreshSelectedStrip();
                    }
                };
                listView.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, buttonHandler, displayOptions, imageLoader));
            }
            selectedPhotoAdapter.notifyDataSetChanged();
            // Resizes the strip 300 ms later for 80 dp items through ThumbnailLoader.fitListWidth.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int size = FileDownloader.dpToPx(StickerSelectImageActivity.this, 80.0F);
                    ThumbnailLoader.fitListWidth(SelectedPhotos.selected, size, listView);
                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            int zoomCode = zoomRequestCode;
            int i = 0;
            if (requestCode == zoomCode) {
                // The zoom viewer returns its slot map, which replaces selectStatus, and
                // gridArray, a list of grid positions whose headers are rechecked.
                selectStatus = (ArrayList) data.getSerializableExtra("SelectStatus");
                refreshGrid();
                if (previewExpanded) {
                    refreshPreview();
                } else {
                    refreshSelectedStrip();
                }
                ArrayList gridArray = (ArrayList) data.getSerializableExtra("gridArray");
                for (; i < gridArray.size(); i++) {
                    updateGroupCheck(((SelectableItem) gridAdapter.getData().get((Integer) gridArray.get(i))).count);
                }
                // Same shortcut as a tap: for product 12 with its single photo chosen, the product
                // screen opens at once.
                if (stickerItem.productType == 12 && requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                    goToMakeProduct();
                    return;
                }
            } else {
                // A login finished: switch to that source as its button does, then sort. An
                // unknown request code returns without sorting.
                if (requestCode == kakaoRequestCode) {
                    sourceType = kakaoType;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    selectedIndices.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, selectedIndices, j, 1)) {
                    }
                } else if (requestCode == googleRequestCode) {
                    sourceType = googleType;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    selectedIndices.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, selectedIndices, j, 1)) {
                    }
                } else if (requestCode == facebookRequestCode) {
                    sourceType = facebookType;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    selectedIndices.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, selectedIndices, j, 1)) {
                    }
                } else {
                    if (requestCode != instagramRequestCode) {
                        return;
                    }
                    sourceType = instagramType;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    selectedIndices.clear();
                    for (int j = 0; j < SelectedPhotos.sources.elementAt(sourceType).photos.size(); j = IndexHelper.addIndex(j, selectedIndices, j, 1)) {
                    }
                }
                sortItems(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving; on confirm the selection and its saved copy are cleared. Product 6
        // just finishes; products 12, 13, the 9 to 11 group and all others each open their design
        // screen first.
        int productType = stickerItem.productType;
        Dialog dialog2;
        DialogInterface.OnDismissListener finishing;
        if (productType == 6) {
            dialog2 = new ConfirmDialog(this,
                    "편집을 취소하고\n메인페이지로 이동하시겠습니까?",
                    "예", "아니오");
            dialog2.show();
            finishing = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (((ConfirmDialog) dialogInterface).confirmed) {
                        StickerSelectImageActivity.this.finish();
                        // finish only schedules the close, so the clearing calls after it still
                        // run.
                        SelectedPhotos.selected.clear();
                        StickerSelectImageActivity.this.clearSavedSelection();
                    }
                }
            };
        } else if (productType != 9 && productType != 10 && productType != 11) {
            if (productType == 12) {
                dialog2 = new ConfirmDialog(this,
                        "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
                        "예", "아니오");
                dialog2.show();
                finishing = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (((ConfirmDialog) dialogInterface).confirmed) {
                            Intent it = new Intent(StickerSelectImageActivity.this,
                                    SmarttokDesignSelectActivity.class);
                            StickerSelectImageActivity.this.startActivity(it);
                            StickerSelectImageActivity.this.finish();
                            StickerSelectImageActivity.this.overridePendingTransition(0, 0);
                            SelectedPhotos.selected.clear();
                            StickerSelectImageActivity.this.clearSavedSelection();
                        }
                    }
                };
            } else if (productType == 13) {
                dialog2 = new ConfirmDialog(this,
                        "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
                        "예", "아니오");
                dialog2.show();
                finishing = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (((ConfirmDialog) dialogInterface).confirmed) {
                            Intent it = new Intent(StickerSelectImageActivity.this,
                                    MagnetDesignSelectActivity.class);
                            // The magnet design screen gets bookSize back as its category.
                            it.putExtra("selcategorycode", StickerSelectImageActivity.this.bookSize);
                            StickerSelectImageActivity.this.startActivity(it);
                            StickerSelectImageActivity.this.finish();
                            StickerSelectImageActivity.this.overridePendingTransition(0, 0);
                            SelectedPhotos.selected.clear();
                            StickerSelectImageActivity.this.clearSavedSelection();
                        }
                    }
                };
            } else {
                dialog2 = new ConfirmDialog(this,
                        "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
                        "예", "아니오");
                dialog2.show();
                finishing = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (((ConfirmDialog) dialogInterface).confirmed) {
                            Intent it = new Intent(StickerSelectImageActivity.this,
                                    StickerDesignSelectActivity.class);
                            it.putExtra("Product", StickerSelectImageActivity.stickerItem.productType);
                            StickerSelectImageActivity.this.startActivity(it);
                            StickerSelectImageActivity.this.finish();
                            StickerSelectImageActivity.this.overridePendingTransition(0, 0);
                            SelectedPhotos.selected.clear();
                            StickerSelectImageActivity.this.clearSavedSelection();
                        }
                    }
                };
            }
        } else {
            dialog2 = new ConfirmDialog(this,
                    "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
                    "예", "아니오");
            dialog2.show();
            finishing = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (((ConfirmDialog) dialogInterface).confirmed) {
                        Intent it = new Intent(StickerSelectImageActivity.this,
                                StickerTincaseDesignSelectActivity.class);
                        it.putExtra("selcategorycode", "small");
                        it.putExtra("Product", StickerSelectImageActivity.stickerItem.productType);
                        StickerSelectImageActivity.this.startActivity(it);
                        StickerSelectImageActivity.this.finish();
                        StickerSelectImageActivity.this.overridePendingTransition(0, 0);
                        SelectedPhotos.selected.clear();
                        StickerSelectImageActivity.this.clearSavedSelection();
                    }
                }
            };
        }
        // The listener is attached after show(), and it acts only when the dialog is dismissed.
        dialog2.setOnDismissListener(finishing);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes reload the photo store and rebuild the album list only when reloadPhotos
        // returns true.
        if (!resumeSkip) {
            if (reloadPhotos()) {
                buildGalleryList();
            }
        } else {
            resumeSkip = false;
        }
    }

    // 로컬 갤러리 폴더 목록 만들기
    public final void buildGalleryList() {
        // Row 0 is the all-photos row with album id -1, and rows 1 to n are PhotoStore.albums in
        // order. Each row's tag holds its album id for the click handlers.
        listLayout.removeAllViews();
        int numAlbum = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < numAlbum + 1; i++) {
            View v = inflater.inflate(R.layout.selgallery_item, null);
            int albumId;
            if (i == 0) {
                ((TextView) v.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView t1 = (TextView) v.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, builder, "장", t1);
                // The all-photos cover is the first album's cover. Load failures are caught, so a
                // bad cover leaves the row without a picture.
                if (PhotoStore.albums.size() > 0) {
                    PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    try {
                        String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                        imageLoader.displayImage(uri, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                albumId = -1;
            } else {
                PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                albumId = album.id;
                ((TextView) v.findViewById(R.id.txtGalleryName)).setText(album.name);
                TextView t1 = (TextView) v.findViewById(R.id.txtTotalCount);
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", t1);
                try {
                    String uri = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
                    imageLoader.displayImage(uri, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            v.setTag(Integer.valueOf(albumId));
            // A row click opens that album: the title changes, selectedIndices becomes every
            // PhotoStore index in the album (every index for -1), the source switches to local and
            // the list is sorted with the last sort choice.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StickerSelectImageActivity.this.galleryIndex = (Integer) view.getTag();
                    StickerSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) StickerSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    StickerSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
                    StickerSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    StickerSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);
                    StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                    int albumIndex = activity.galleryIndex;
                    TextView titleView;
                    String title;
                    if (albumIndex >= 0) {
                        activity.selectedAlbum = PhotoStore.getAlbum(albumIndex);
                        PhotoAlbum album = activity.selectedAlbum;
                        // An album id that resolves to no album leaves the picker closed without
                        // changing the list.
                        if (album == null) {
                            return;
                        }
                        titleView = activity.titleText;
                        title = album.name;
                    } else {
                        titleView = activity.titleText;
                        title = "모든 사진";
                    }
                    titleView.setText(title);
                    activity.selectedIndices.clear();
                    int numOfImages = PhotoStore.photos.size();
                    for (int k = 0; k < numOfImages; k++) {
                        PhotoEntry entry = PhotoStore.photos.elementAt(k);
                        int currentAlbum = activity.galleryIndex;
                        if (currentAlbum < 0 || entry.albumId == currentAlbum) {
                            activity.selectedIndices.add(Integer.valueOf(k));
                        }
                    }
                    activity.snsMode = false;
                    activity.sourceType = 0;
                    activity.recyclerView.scrollToPosition(0);
                    activity.sortItems(activity.sortIndex);
                }
            });
            // The thumbnail gets the same album tag and a handler identical to the row's.
            ThumbnailLoader.tagAndFind(albumId, v.findViewById(R.id.imgGalleryPhoto), v, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StickerSelectImageActivity.this.galleryIndex = (Integer) view.getTag();
                    StickerSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) StickerSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    StickerSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
                    StickerSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    StickerSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);
                    StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                    int albumIndex = activity.galleryIndex;
                    TextView titleView;
                    String title;
                    if (albumIndex >= 0) {
                        activity.selectedAlbum = PhotoStore.getAlbum(albumIndex);
                        PhotoAlbum album = activity.selectedAlbum;
                        if (album == null) {
                            return;
                        }
                        titleView = activity.titleText;
                        title = album.name;
                    } else {
                        titleView = activity.titleText;
                        title = "모든 사진";
                    }
                    titleView.setText(title);
                    activity.selectedIndices.clear();
                    int numOfImages = PhotoStore.photos.size();
                    for (int k = 0; k < numOfImages; k++) {
                        PhotoEntry entry = PhotoStore.photos.elementAt(k);
                        int currentAlbum = activity.galleryIndex;
                        if (currentAlbum < 0 || entry.albumId == currentAlbum) {
                            activity.selectedIndices.add(Integer.valueOf(k));
                        }
                    }
                    activity.snsMode = false;
                    activity.sourceType = 0;
                    activity.recyclerView.scrollToPosition(0);
                    activity.sortItems(activity.sortIndex);
                }
            });
            // 처음 로딩시 "모든 사진"을, 이후에는 선택되어 있던 앨범을 다시 연다
            if (!firstLoad && galleryIndex >= 0 || i != 0) {
                // Traced: every row after row 0 takes this branch and is clicked only if its id
                // equals galleryIndex. Row 0 takes it only after the first load with an album
                // chosen, where -1 never matches. Otherwise row 0 is clicked, which happens on the
                // first load or when all photos was the last choice.
                if (albumId == galleryIndex) {
                    v.callOnClick();
                }
            } else {
                v.callOnClick();
                firstLoad = false;
            }
            if (i == numAlbum) {
                v.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            listLayout.addView(v, -1, -2);
        }
    }

    // 정렬 후 날짜별 그룹으로 목록을 다시 만든다
    public final void sortItems(int sortType) {
        // Rebuilds items from selectedIndices: local photos get date headers, SNS photos a flat
        // list.
        items.clear();
        if (this.sourceType == 0) {
            Comparator<Integer> sorter;
            // Orders 0 and 1 sort by createdAt, newest and oldest first; orders 2 and 3 sort the
            // dateText strings the same two ways.
            if (sortType == 0) {
                sorter = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer i1, Integer i2) {
                        return PhotoStore.photos.elementAt(i2).createdAt
                                .compareTo(PhotoStore.photos.elementAt(i1.intValue()).createdAt);
                    }
                };
            } else if (sortType == 1) {
                sorter = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer i1, Integer i2) {
                        return PhotoStore.photos.elementAt(i1).createdAt
                                .compareTo(PhotoStore.photos.elementAt(i2.intValue()).createdAt);
                    }
                };
            } else if (sortType == 2) {
                sorter = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer i1, Integer i2) {
                        return PhotoStore.photos.elementAt(i2).dateText
                                .compareTo(PhotoStore.photos.elementAt(i1.intValue()).dateText);
                    }
                };
            } else {
                sorter = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer i1, Integer i2) {
                        return PhotoStore.photos.elementAt(i1).dateText
                                .compareTo(PhotoStore.photos.elementAt(i2.intValue()).dateText);
                    }
                };
            }
            Collections.sort(selectedIndices, sorter);
            SelectableItem<Integer> headerInfo = null;
            String oldDate = "-1";
            int oldYear = 0;
            int parentPos = -1;
            String groupTitle = "";
            for (int i = 0; i < selectedIndices.size(); i++) {
                // Photos whose visible flag is FALSE get no grid cell at all.
                Boolean wantVisible = PhotoStore.photos.elementAt(selectedIndices.get(i).intValue()).visible;
                if (wantVisible == null || wantVisible) {
                    if (resetCounts) {
                        PhotoStore.photos.elementAt(selectedIndices.get(i).intValue()).selectCount = 0;
                    }
                    String dateString = PhotoStore.photos.elementAt(selectedIndices.get(i).intValue()).dateText;
                    // A new header starts whenever dateText changes, so groups depend on the sort
                    // keeping equal dates together.
                    if (!oldDate.equals(dateString)) {
                        // The title starts as the no-date label; an empty text or the fixed
                        // placeholder value keeps it.
                        boolean empty = dateString.equals("");
                        groupTitle = "촬영일 없음";
                        if (!empty && !dateString.equals("1970.1.1")) {
                            // Splits on dots, falling back to dashes, and needs three parts for
                            // year, month and day. Fewer parts keep the no-date label.
                            String[] tokens = dateString.split("\\.");
                            if (tokens.length < 3) {
                                tokens = dateString.split("-");
                            }
                            if (tokens.length >= 3) {
                                int year = Integer.valueOf(tokens[0]);
                                int month = Integer.valueOf(tokens[1]);
                                int day = Integer.valueOf(tokens[2]);
                                String dayOfWeek = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(),
                                        "요일");
                                // The year is left out when it equals the previous dated group's
                                // year. oldYear starts at 0, so the first dated header always
                                // shows it, and a second group in the same year shows only month,
                                // day and weekday.
                                groupTitle = oldYear == year
                                        ? String.format("%d월 %d일 %s", Integer.valueOf(month),
                                        Integer.valueOf(day), dayOfWeek)
                                        : String.format("%d년 %d월 %d일 %s", Integer.valueOf(year),
                                        Integer.valueOf(month), Integer.valueOf(day), dayOfWeek);
                                oldYear = year;
                            }
                        }
                        // Today and yesterday replace the date title.
                        if (dateString.equals(ImageUtils.todayString())) {
                            groupTitle = "오늘";
                        } else if (dateString.equals(ImageUtils.yesterdayString())) {
                            groupTitle = "어제";
                        }
                        // The previous group is complete once a new header starts, so its check
                        // state is updated then; the last group's is updated after the loop.
                        if (parentPos != -1) {
                            updateGroupCheck(parentPos);
                        }
                        // Header item; parentPos records its position for its children and for the
                        // next recheck.
                        headerInfo = new SelectableItem<>(Integer.valueOf(0), 1, groupTitle);
                        items.add(headerInfo);
                        parentPos = items.size() - 1;
                        oldDate = dateString;
                    }
                    // The photo cell stores its source index, the group title and the header
                    // position. listPosition keeps the cell's grid position for the strip's remove
                    // handler.
                    items.add(new SelectableItem<>(selectedIndices.get(i), 2, groupTitle, parentPos));
                    PhotoStore.photos.elementAt(selectedIndices.get(i).intValue()).listPosition = items.size() - 1;
                    if (groupTitle != null) {
                        ArrayList children = headerInfo.selectedIndices;
                        // Registers the new cell in the header's children list through
                        // ItemGrouper.addLastIndex.
                        ItemGrouper.addLastIndex(items, 1, children);
                    }
                }
            }
            if (parentPos != -1) {
                updateGroupCheck(parentPos);
            }
            resetCounts = false;
        } else {
            // SNS lists have no headers: each entry is a photo with an empty label. The
            // per-platform flag zeroes counts only during that platform's first sort.
            for (int i = 0; i < this.selectedIndices.size(); i++) {
                if (kakaoSortReset && sourceType == kakaoType) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (googleSortReset && sourceType == googleType) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (facebookSortReset && sourceType == facebookType) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (instagramSortReset && sourceType == instagramType) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                }
                items.add(new SelectableItem<>(this.selectedIndices.get(i), 2, ""));
            }
            if (sourceType == kakaoType) {
                kakaoSortReset = false;
            } else if (sourceType == googleType) {
                googleSortReset = false;
            } else if (sourceType == facebookType) {
                facebookSortReset = false;
            } else if (sourceType == instagramType) {
                instagramSortReset = false;
            }
        }
        // Refreshes the grid, then shows either the preview or the strip according to
        // previewExpanded. Product 12 hides both panels and the toggle.
        refreshGrid();
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setBackgroundResource(R.drawable.btn_up);
            upDownButton.setVisibility(View.VISIBLE);
            refreshPreview();
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            upDownButton.setBackgroundResource(R.drawable.btn_down);
            upDownButton.setVisibility(View.VISIBLE);
            refreshSelectedStrip();
        }
        if (stickerItem.productType == 12) {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setBackgroundResource(R.drawable.btn_down);
            upDownButton.setVisibility(View.GONE);
            refreshSelectedStrip();
        }
    }

    /**
     * Packs the filled slots into the product, opens the make-product screen and finishes this
     * one.
     */
    public void goToMakeProduct() {
        ArrayList urlList = new ArrayList<>();
        ArrayList pathList = new ArrayList<>();
        // SNS photos whose file is not yet in the platform directory are listed: the URL goes to
        // Url_List, and the directory plus file name goes to File_Path.
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
            int source = selPhoto.sourceType;
            if (source != 0) {
                Photo photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(selPhoto.photoId.intValue());
                // 아직 받지 않은 SNS 사진은 주소와 저장 경로를 넘긴다
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName))) {
                    CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(urlList, photo.url).append(StoragePaths.sharePlatformDirs[selPhoto.sourceType]), photo.fileName, pathList);
                }
            }
        }
        // imageItems is rebuilt as one list per page, with one ImageItem per slot in slot order
        // and null for an empty slot.
        StickerSelectImageActivity.stickerItem.imageItems.clear();
        for (int i = 0; i < selectStatus.size(); i++) {
            ArrayList copy = ListFactory.newList();
            slots:
            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                ImageItem imageItem = new ImageItem();
                if (selectStatus.get(i).get(j).booleanValue()) {
                    // Finds the selection that holds this page and slot. If none does, continue
                    // slots moves on without adding an entry for that slot.
                    int k = 0;
                    while (true) {
                        if (k >= SelectedPhotos.selected.size()) {
                            continue slots;
                        }
                        SelectedPhoto tmp = SelectedPhotos.selected.get(k);
                        if (tmp.page == i && tmp.slot == j) {
                            int source = tmp.sourceType;
                            int height;
                            if (source == 0) {
                                PhotoEntry image = PhotoStore.getPhoto(tmp.photoId);
                                imageItem.id = image.id;
                                // Local: path from the entry and rotation from
                                // FileDownloader.getRotation on that path; a missing size is
                                // loaded first.
                                imageItem.rotation = FileDownloader.getRotation(imageItem.path = image.path);
                                if (image.width == 0 || image.height == 0) {
                                    image.loadSize();
                                    image.orientation = ImageUtils.readOrientation(image.path);
                                }
                                imageItem.width = image.width;
                                height = image.height;
                            } else {
                                Photo image = SelectedPhotos.sources.elementAt(source).photos.get(tmp.photoId.intValue());
                                imageItem.id = image.id;
                                // SNS: the local path in the platform directory, with rotation
                                // read through the URL.
                                imageItem.path = StoragePaths.sharePlatformDirs[tmp.sourceType] + image.fileName;
                                imageItem.rotation = FileDownloader.getRotation(image.url);
                                imageItem.width = image.width;
                                height = image.height;
                            }
                            imageItem.height = height;
                            break;
                        }
                        k++;
                    }
                } else {
                    imageItem = null;
                }
                copy.add(imageItem);
            }
            StickerSelectImageActivity.stickerItem.imageItems.add(copy);
        }
        Intent intent;
        // Product 13 goes to the magnet screen and every other product to the sticker screen. Both
        // get the product as an extra, and the static sticker fields are set as well.
        if (StickerSelectImageActivity.stickerItem.productType == 13) {
            intent = new Intent(this, MagnetMakeProductActivity.class);
            MagnetMakeProductActivity.sticker = StickerSelectImageActivity.stickerItem;
        } else {
            intent = new Intent(this, StickerMakeProductActivity.class);
        }
        intent.putExtra("Sticker", StickerSelectImageActivity.stickerItem);
        StickerMakeProductActivity.sticker = StickerSelectImageActivity.stickerItem;
        intent.putExtra("Url_List", urlList);
        intent.putExtra("File_Path", pathList);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
        // Deletes the saved selection once the product has been handed on.
        clearSavedSelection();
    }

    // 인스타그램 사진 목록을 불러온다
    public class InstagramLoadTask extends AsyncTask {
        public boolean success = true;
        public LoadingDialog instagramProgress = null;

        @Override
        public Object doInBackground(Object[] objects) {
            URL[] urls = (URL[]) objects;
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                // The first request reads media_count, the total at which the paging loop may
                // stop. An empty reply leaves it 0, which ends the loop after the first page.
                InstagramApiClient session = new InstagramApiClient(StickerSelectImageActivity.this.instagramToken);
                params.add(new ApiParam("fields", "account_type,id,media_count,username"));
                String userInfo = session.request("GET", "/me", params);
                int maxMediaInserted;
                if (!userInfo.equals("")) {
                    JSONObject jObj = (JSONObject) new JSONTokener(userInfo).nextValue();
                    if (jObj.has("id")) {
                        jObj.getString("id");
                    }
                    if (jObj.has("media_count")) {
                        maxMediaInserted = jObj.getInt("media_count");
                    } else {
                        maxMediaInserted = 0;
                    }
                } else {
                    maxMediaInserted = 0;
                }
                params.clear();
                // The second request asks for up to 100 media per page, with image URLs,
                // timestamps and carousel children.
                params.add(new ApiParam("limit", String.valueOf(100)));
                params.add(new ApiParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                String result = new InstagramApiClient(StickerSelectImageActivity.this.instagramToken).request("GET", "/me/media", params).replace("\n", "")
                        .replace("\r", "");
                Boolean hasNext = Boolean.FALSE;
                StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                // Each pass reads the page held in result, but the next page is fetched into
                // result before parsing, so the following pass reads it. Looping stops at
                // maxMedia, at media_count or after the last page.
                do {
                    if (!result.equals("")) {
                        result = result.replace("\n", "").replace("\r", "");
                        JSONArray arr = null;
                        JSONObject obj = null;
                        try {
                            // An unparsable page leaves obj null, which ends paging with nothing
                            // read from that page.
                            obj = (JSONObject) new JSONTokener(result).nextValue();
                        } catch (Exception e) {
                        }
                        JSONObject paging;
                        if (obj != null) {
                            paging = obj.optJSONObject("paging");
                        } else {
                            paging = null;
                        }
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String nextURL = paging.getString("next");
                            result = FileDownloader.fetchString(activity, nextURL);
                        } else {
                            hasNext = Boolean.FALSE;
                        }
                        int size;
                        if (obj != null) {
                            arr = obj.getJSONArray("data");
                            size = arr.length();
                        } else {
                            size = 0;
                        }
                        // Within a page, an id already seen is skipped and the rest of the page
                        // is read; reading stops at the first URL already listed.
                        if (activity.mediaUrls.size() < activity.maxMedia && arr != null) {
                            for (int i = 0; i < size && activity.mediaUrls.size() < activity.maxMedia; i++) {
                                String id = arr.getJSONObject(i).getString("id");
                                if (activity.seenMediaIds.contains(id)) {
                                    continue;
                                }
                                JSONObject jsonObject = arr.getJSONObject(i);
                                // Single images: records the URL, width and height, source URL,
                                // the date as yyyy.MM.dd and the id, keeping every parallel list
                                // the same length.
                                if (jsonObject.getString("media_type").equals("IMAGE")) {
                                    String imageUrl = jsonObject.getString("media_url");
                                    if (activity.mediaUrls.contains(imageUrl)) {
                                        break;
                                    }
                                    activity.mediaUrls.add(imageUrl);
                                    // Only each image's header is read, to learn
                                    // its width and height.
                                    int[] imageSize = ImageUtils.readImageSize(imageUrl);
                                    int width = imageSize[0];
                                    activity.mediaWidths.add(Integer.valueOf(width));
                                    int height = imageSize[1];
                                    activity.mediaHeights.add(Integer.valueOf(height));
                                    activity.mediaSources.add(imageUrl);
                                    String timesStamp = jsonObject.getString("timestamp");
                                    // The pattern's Z reads a numeric offset such as +0000.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timesStamp);
                                    String myDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    activity.mediaDates.add(myDate);
                                    String mediaId = jsonObject.getString("id");
                                    activity.seenMediaIds.add(mediaId);
                                } else if (jsonObject.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timesStamp = jsonObject.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timesStamp);
                                    String myDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String mediaId = jsonObject.getString("id");
                                    if (jsonObject.has("children")) {
                                        JSONArray jsonArray = jsonObject.getJSONObject("children").getJSONArray("data");
                                        for (int j = 0; j < jsonArray.length()
                                                && activity.mediaUrls.size() < activity.maxMedia; j++) {
                                            JSONObject carouselItem = jsonArray.getJSONObject(j);
                                            carouselItem.getString("id");
                                            if (carouselItem.getString("media_type").equals("IMAGE")) {
                                                String imageUrl = carouselItem.getString("media_url");
                                                if (activity.mediaUrls.contains(imageUrl)) {
                                                    break;
                                                }
                                                activity.mediaUrls.add(imageUrl);
                                                int[] imageSize = ImageUtils.readImageSize(imageUrl);
                                                int width = imageSize[0];
                                                activity.mediaWidths.add(Integer.valueOf(width));
                                                int height = imageSize[1];
                                                activity.mediaHeights.add(Integer.valueOf(height));
                                                activity.mediaSources.add(imageUrl);
                                                activity.mediaDates.add(myDate);
                                                activity.seenMediaIds.add(mediaId + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasNext = Boolean.FALSE;
                    }
                } while (activity.mediaUrls.size() < activity.maxMedia && (activity.mediaUrls.size() < maxMediaInserted && hasNext));
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Object object) {
            // Any failure in the background shows a toast and closes the screen.
            Long result = (Long) object;
            try {
                Dialog progress = instagramProgress;
                if (progress != null) {
                    progress.dismiss();
                }
                if (!success) {
                    Toast.makeText(StickerSelectImageActivity.this,
                            "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    StickerSelectImageActivity.this.finish();
                } else if (StickerSelectImageActivity.this.mediaUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                    // Replaces source 4's photos. Photo i takes id i, so elsewhere ids double as
                    // list positions.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = activity.mediaUrls.size();
                    for (int i = 0; i < activity.mediaUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + activity.mediaUrls.get(i));
                        Photo selectedPhoto = new Photo();
                        selectedPhoto.id = i;
                        selectedPhoto.mediaId = activity.seenMediaIds.get(i);
                        selectedPhoto.url = activity.mediaUrls.get(i);
                        selectedPhoto.url = activity.mediaSources.get(i);
                        selectedPhoto.url = activity.mediaSources.get(i);
                        // The file name is the URL without its query, minus its first seven
                        // characters, with slashes replaced by underscores. The extension is
                        // whatever follows the last dot before the query.
                        selectedPhoto.fileName = selectedPhoto.url.split("\\?")[0].substring(7).replace("/", "_");
                        String[] split = selectedPhoto.url.split("\\?");
                        selectedPhoto.extension = split[0].substring(split[0].lastIndexOf(".") + 1);
                        selectedPhoto.width = activity.mediaWidths.get(i).intValue();
                        selectedPhoto.height = activity.mediaHeights.get(i).intValue();
                        selectedPhoto.date = activity.mediaDates.get(i);
                        SelectedPhotos.sources.elementAt(activity.instagramType).photos.add(selectedPhoto);
                    }
                    // selectedIndices is rebuilt as positions 0 to n-1 of the current source's
                    // list.
                    activity.selectedIndices.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(activity.sourceType).photos.size(); i++) {
                        activity.selectedIndices.add(Integer.valueOf(i));
                    }
                    activity.sortItems(0);
                    // instagramLoading is cleared only here, on this success path.
                    activity.instagramLoading = Boolean.FALSE;
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
            // Set before the task runs, so the scroll listener won't start another load.
            StickerSelectImageActivity.this.instagramLoading = Boolean.TRUE;
            try {
                (instagramProgress = new LoadingDialog(StickerSelectImageActivity.this)).show();
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onProgressUpdate(Object[] objects) {
            Integer[] progress = (Integer[]) objects;
        }
    }

    // 스티커 페이지 미리보기
    public class StickerPreviewAdapter extends BaseAdapter {
        /**
         * Horizontal padding for each page view, set to 35 dp by the constructor.
         */
        public int padding = 0;
        public Context context;
        public StickerItem2 product;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call draws a new half-scale bitmap of page position; convertView is not
            // reused.
            ImageView imageView = new ImageView(context);
            StickerItem page = StickerSelectImageActivity.galleryPages.get(position);
            ArrayList images = ListFactory.newList();
            ArrayList slotPhotos = ListFactory.newList();
            // Pairs each frame with the selection at this page and slot, or with null when the
            // slot is empty.
            for (int slot = 0; slot < page.frames.size(); slot++) {
                boolean found = false;
                for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
                    SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(k);
                    if (selectedPhoto.page == position && selectedPhoto.slot == slot) {
                        slotPhotos.add(selectedPhoto);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    slotPhotos.add(null);
                }
            }
            // Turns each selection into an ImageItem with path, id and the low-resolution flag.
            // Local items are prepared here; SNS items are prepared below, once their downloaded
            // file exists.
            for (int i = 0; i < slotPhotos.size(); i++) {
                if (slotPhotos.get(i) == null) {
                    images.add(null);
                } else {
                    SelectedPhoto selectedPhoto = (SelectedPhoto) slotPhotos.get(i);
                    ImageItem cropImage = new ImageItem();
                    cropImage.lowResolution = selectedPhoto.lowResolution;
                    int source = selectedPhoto.sourceType;
                    if (source == 0) {
                        PhotoEntry entry = PhotoStore.getPhoto(selectedPhoto.photoId);
                        String path = entry.path;
                        if (path != null) {
                            cropImage.path = path;
                        }
                        cropImage.id = entry.id;
                        cropImage.fromSns = false;
                        cropImage.prepare();
                    } else {
                        // An SNS selection whose id is past the end of the source's list gets an
                        // empty entry.
                        if (SelectedPhotos.sources.elementAt(source).photos.size() <= selectedPhoto.photoId.intValue()) {
                            images.add(null);
                            continue;
                        }
                        Photo photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
                        String path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photo.fileName;
                        if (path != null) {
                            cropImage.path = path;
                        }
                        cropImage.id = photo.id;
                        cropImage.fromSns = true;
                    }
                    images.add(cropImage);
                }
            }
            Context assetContext = context;
            int productType = product.productType;
            float pageWidth = page.getWidth();
            float pageHeight = page.getHeight();
            // Half scale: every frame coordinate below is multiplied by 0.5, so a 1000x600 page
            // gives a 500x300 bitmap.
            int bitmapWidth = (int) (pageWidth * 0.5F);
            int bitmapHeight = (int) (pageHeight * 0.5F);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new AntiAliasPaint();
            paint.setColor(Color.parseColor("#dddddd"));
            canvas.drawRect(0.0F, 0.0F, pageWidth, pageHeight, paint);
            paint.setColor(Color.parseColor("#ffffff"));
            // White page on a grey border: border 4 gives halfBorder 2, so a 1000-wide page has
            // white from 2 to (1000 - 4) * 0.5 = 498.
            float border = 4;
            float halfBorder = (int) (border * 0.5F);
            canvas.drawRect(halfBorder, halfBorder, (int) ((pageWidth - border) * 0.5F), (int) ((pageHeight - border) * 0.5F), paint);
            for (int i = 0; i < images.size(); i++) {
                ImageItem cropImage = (ImageItem) images.get(i);
                StickerItem.Frame frame = page.frames.get(i);
                float frameLeft = frame.left;
                int left = (int) frameLeft;
                float frameTop = frame.top;
                int top = (int) frameTop;
                int right = (int) (frameLeft + frame.width);
                int bottom = (int) (frameTop + frame.height);
                // Negative frame origins clamp to 0, while right and bottom were computed before
                // clamping.
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                if (cropImage == null) {
                    // 빈 칸은 회색으로 칠한다
                    paint.setColor(Color.parseColor("#dddddd"));
                    int shape = frame.shape;
                    if (shape == 0) {
                        canvas.drawRect((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F), (int) (bottom * 0.5F),
                                paint);
                    } else if (shape == 1) {
                        paint.setStyle(Paint.Style.FILL);
                        RectF oval = new RectF();
                        oval.set((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F), (int) (bottom * 0.5F));
                        canvas.drawArc(oval, 0.0F, 360.0F, true, paint);
                    }
                } else {
                    // SNS files are stored with _.jpg appended, matching FileDownloadTask's target
                    // path, and nothing is drawn until that file exists.
                    if (cropImage.fromSns) {
                        cropImage.path = PathJoiner.join(new StringBuilder(), cropImage.path, "_.jpg");
                    }
                    if (new File(cropImage.path).exists()) {
                        cropImage.prepare();
                        cropImage.fitToFrame(frame.width, frame.height);
                        Bitmap source = FileDownloader.decodeSampledBitmap(cropImage.path, 128, (int) cropImage.rotation);
                        if (source != null) {
                            // Maps crop coordinates from the full image into the sampled bitmap.
                            // For example, a 512-wide decode of a 2048-wide image gives scale
                            // 0.25, so a crop left of 400 becomes 100. The source rectangle is
                            // then clamped to the bitmap.
                            float scale = (float) source.getWidth() / cropImage.width;
                            float cropLeft = cropImage.left;
                            int srcX = (int) (cropLeft * scale);
                            float cropTop = cropImage.top;
                            int srcY = (int) (cropTop * scale);
                            int srcWidth = (int) ((cropImage.right - cropLeft) * scale);
                            int srcHeight = (int) ((cropImage.bottom - cropTop) * scale);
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
                            // A zero-width or zero-height crop draws nothing.
                            if (srcWidth != 0 && srcHeight != 0) {
                                Bitmap cropped = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                                new Canvas(cropped)
                                        .drawBitmap(source, new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight),
                                        new Rect(0, 0, srcWidth, srcHeight), paint);
                                source.recycle();
                                if (cropped != null) {
                                    Drawable drawable = new BitmapDrawable(cropped);
                                    drawable.setBounds((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F),
                                            (int) (bottom * 0.5F));
                                    drawable.draw(canvas);
                                    cropped.recycle();
                                }
                                // 해상도가 낮은 사진에는 경고 아이콘을 그린다
                                if (cropImage.lowResolution) {
                                    try {
                                        AssetManager assets = assetContext.getAssets();
                                        BufferedInputStream stream = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
                                        Drawable alert = new BitmapDrawable(stream);
                                        stream.close();
                                        InputStream alertStream = assets.open("utils/low_dimension_alert.png");
                                        Bitmap alertBitmap = BitmapFactory.decodeStream(alertStream);
                                        alertStream.close();
                                        int type = StickerSelectImageActivity.stickerItem.productType;
                                        // The icon is 150x150 page units, or for product 13 a
                                        // square a quarter of the frame height, centred in the
                                        // frame. For example, a product 13 frame from 100 to 500
                                        // on both axes gives size 100 and left 250, drawn from 125
                                        // to 175 at half scale.
                                        int alertWidth = 150;
                                        int alertHeight;
                                        if (type == 13) {
                                            alertWidth = (bottom - top) / 4;
                                            alertHeight = alertWidth;
                                        } else {
                                            alertHeight = 150;
                                        }
                                        if (alertBitmap != null) {
                                            int alertLeft = left + (right - left) / 2 - alertWidth / 2;
                                            int alertTop = top + (bottom - top) / 2 - alertHeight / 2;
                                            alert.setBounds((int) (alertLeft * 0.5F), (int) (alertTop * 0.5F),
                                                    (int) ((alertWidth + alertLeft) * 0.5F), (int) ((alertHeight + alertTop) * 0.5F));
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
            // Picks the overlay form by sticker type: fixed file names for 2x2, 1x1 and 3x2, page
            // 0's first form for 5x8, and an index image for products 9 to 11 unless the type is
            // 9x8.
            boolean isSquare5x5 = ProductCodes.stickerType(productType).equals("5x5");
            String formName = "";
            if (!isSquare5x5) {
                if (ProductCodes.stickerType(productType).equals("2x2")) {
                    formName = "120x120_circle_form.png";
                } else if (ProductCodes.stickerType(productType).equals("1x1")) {
                    formName = "102x102_square_form.png";
                } else if (ProductCodes.stickerType(productType).equals("3x2")) {
                    formName = "93x63_rectangle_from.png";
                } else if (ProductCodes.stickerType(productType).equals("5x8")) {
                    if (StickerSelectImageActivity.galleryPages.size() > 0 && StickerSelectImageActivity.galleryPages.get(0).forms.size() > 0) {
                        formName = StickerSelectImageActivity.galleryPages.get(0).forms.get(0).imagePath;
                    }
                } else if (!ProductCodes.stickerType(productType).equals("9x8") && (productType == 11 || productType == 10 || productType == 9)) {
                    formName = "140x200_sticker index.png";
                }
            }
            // Product 5 reads forms from the polaroid directory and every other product from the
            // sticker form directory. A file that can't be decoded gives null and no overlay.
            Drawable form = Drawable.createFromPath((productType != 5 ? StoragePaths.stickerFormDir : StoragePaths.polaroidFormDir) + formName);
            if (form != null) {
                form.setBounds(0, 0, bitmapWidth, bitmapHeight);
                form.draw(canvas);
            }
            // Product 5 also gets a light grey line along all four bitmap edges.
            if (StickerSelectImageActivity.stickerItem.productType == 5) {
                Paint linePaint = new Paint();
                linePaint.setColor(Color.parseColor("#D3D3D3"));
                linePaint.setStrokeWidth(2.0F);
                canvas.drawLine(0.0F, 0.0F, bitmap.getWidth(), 0.0F, linePaint);
                canvas.drawLine(0.0F, 0.0F, 0.0F, bitmap.getHeight(), linePaint);
                canvas.drawLine(bitmap.getWidth(), 0.0F, bitmap.getWidth(), bitmap.getHeight(), linePaint);
                canvas.drawLine(0.0F, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), linePaint);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            int sidePadding = padding;
            imageView.setPadding(sidePadding, 0, sidePadding, 0);
            return imageView;
        }

        public StickerPreviewAdapter(Context context, StickerItem2 product) {
            this.context = context;
            this.product = product;
            padding = FileDownloader.dpToPx(context, 35.0F);
        }

        @Override
        public int getCount() {
            // One view per page, so galleryPages must have at least pageCount entries.
            return StickerSelectImageActivity.this.pageCount;
        }

        @Override
        public Object getItem(int position) {
            return StickerSelectImageActivity.galleryPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Downloads one URL to a path in the background unless the file already exists, showing the
     * apply overlay and blocking photo taps meanwhile. When it finishes it redraws the preview,
     * which can then draw the new file.
     */
    public class FileDownloadTask extends AsyncTask {
        public String url;
        public String path;

        @Override
        public Object doInBackground(Object[] objects) {
            Void[] params = (Void[]) objects;
            // An existing file skips the download, but the pre and post steps still run.
            if (!new File(path).exists()) {
                FileDownloader.download(url, path);
            }
            return null;
        }

        @Override
        public void onPostExecute(Object object) {
            super.onPostExecute((Void) object);
            // 다운로드 완료 후 미리보기 갱신, 로딩이미지 제거, 클릭 잠금 해제
            StickerSelectImageActivity.this.refreshPreview();
            if (StickerSelectImageActivity.this.findViewById(R.id.applyLayout) != null) {
                StickerSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            StickerSelectImageActivity.this.applyAnimHandler.removeMessages(0);
            StickerSelectImageActivity activity = StickerSelectImageActivity.this;
            activity.clickEnabled = true;
            activity.runOnUiThread(new CartDataHolder(this));
        }

        public StickerSelectImageActivity activity() {
            return StickerSelectImageActivity.this;
        }

        public FileDownloadTask(String sourceURL, String path) {
            this.url = sourceURL;
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            // Shows the overlay if present, starts the frame animation and blocks photo taps until
            // onPostExecute.
            if (StickerSelectImageActivity.this.findViewById(R.id.applyLayout) != null) {
                StickerSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            StickerSelectImageActivity.this.applyAnimHandler.sendEmptyMessage(0);
            StickerSelectImageActivity.this.clickEnabled = false;
        }
    }

    // 그룹 전체 선택: pendingGroup의 사진을 차례로 빈 칸에 넣는다
    public class AutoSelectTask extends AsyncTask {
        public ImageWarningDialog dialog;

        @Override
        public Object doInBackground(Object[] objects) {
            Void[] params = (Void[]) objects;
            StickerSelectImageActivity activity = StickerSelectImageActivity.this;
            ImageWarningDialog warningDialog = dialog;
            // Nothing to do when every slot is filled.
            if (SelectedPhotos.selected.size() != activity.requiredCount) {
                while (activity.pendingSelections > 0) {
                    ArrayList<Integer> children = activity.pendingGroup.selectedIndices;
                    // Children run first to last. With 5 children and pendingSelections 5, the
                    // child at position 0 is taken; with 2 left, the child at position 3.
                    int gridIndex = children.get(children.size() - activity.pendingSelections).intValue();
                    int index = (Integer) ((SelectableItem) activity.gridAdapter.getData().get(gridIndex)).data;
                    SelectedPhoto tmp = new SelectedPhoto();
                    int source = activity.sourceType;
                    tmp.sourceType = source;
                    PhotoEntry selectedEntry;
                    Photo selectedPhoto;
                    if (source == 0) {
                        selectedEntry = PhotoStore.photos.elementAt(index);
                        tmp.photoId = selectedEntry.id;
                        selectedPhoto = null;
                    } else {
                        selectedPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
                        tmp.photoId = selectedPhoto.id;
                        selectedEntry = null;
                    }
                    int remaining;
                    // Photos already selected are passed over, and only the counter is
                    // decremented.
                    if (SelectedPhotos.indexOf(SelectedPhotos.selected, tmp) < 0) {
                        if (selectedEntry.width == 0 || selectedEntry.height == 0) {
                            selectedEntry.loadSize();
                            selectedEntry.orientation = ImageUtils.readOrientation(selectedEntry.path);
                        }
                        int imgWidth = selectedEntry.width;
                        int imgHeight = selectedEntry.height;
                        int rotation = FileDownloader.getRotation(selectedEntry.path);
                        // For a photo rotated 90 or 270 degrees, a landscape width and height are
                        // swapped, so the size check sees the turned shape; for example, 4000x3000
                        // is checked as 3000x4000.
                        if (90 == rotation || 270 == rotation) {
                            int sideWidth = selectedEntry.width;
                            int sideHeight = selectedEntry.height;
                            if (sideWidth > sideHeight) {
                                imgHeight = sideWidth;
                                imgWidth = sideHeight;
                            }
                        }
                        String ext2;
                        long fileSize;
                        String fileName;
                        if (tmp.sourceType == 0) {
                            if (selectedEntry.width == 0 || selectedEntry.height == 0) {
                                selectedEntry.loadSize();
                                selectedEntry.orientation = ImageUtils.readOrientation(selectedEntry.path);
                            }
                            ext2 = selectedEntry.extension;
                            fileName = selectedEntry.path;
                            fileSize = selectedEntry.fileSize;
                        } else {
                            imgWidth = selectedPhoto.width;
                            imgHeight = selectedPhoto.height;
                            ext2 = selectedPhoto.extension;
                            String tmpPath = StoragePaths.sharePlatformDirs[tmp.sourceType] + selectedPhoto.fileName;
                            fileName = selectedPhoto.url;
                            activity.new FileDownloadTask(selectedPhoto.url, MathHelper.concat(tmpPath, "_.jpg")).execute(new Void[0]);
                            fileSize = 31457280L;
                        }
                        // Unreadable sizes become UNKNOWN and fail the extension check.
                        if (imgWidth < 0 || imgHeight < 0) {
                            ext2 = "UNKNOWN";
                        }
                        boolean bFirst = false;
                        int selIndex = 0;
                        int pageIndex = 0;
                        for (int i = 0; i < activity.selectStatus.size(); i++) {
                            for (int j = 0; j < activity.selectStatus.get(i).size(); j++) {
                                if (!activity.selectStatus.get(i).get(j).booleanValue()) {
                                    bFirst = true;
                                    selIndex = j;
                                    pageIndex = i;
                                    break;
                                }
                            }
                            if (bFirst) {
                                break;
                            }
                        }
                        int widthLimit = activity.sizeLimits.get(pageIndex).get(selIndex).first;
                        int heightLimit = activity.sizeLimits.get(pageIndex).get(selIndex).second;
                        // After apply-to-all, photos with a wrong format or size are skipped
                        // silently and valid ones are added, with undersized ones flagged low
                        // resolution.
                        if (activity.autoSelecting) {
                            if (!ext2.toLowerCase().equals("jpg") && !ext2.toLowerCase().equals("jpeg")
                                    && !ext2.toLowerCase().equals("png") && !ext2.toLowerCase().equals("heic")
                                    && !ext2.toLowerCase().equals("heif") || imgWidth > 13000 || imgHeight > 13000 || fileSize > 31457280L) {
                                activity.pendingSelections--;
                            } else {
                                if (tmp.sourceType == 0) {
                                    selectedEntry.selected = true;
                                    selectedEntry.selectCount++;
                                } else {
                                    selectedPhoto.selectCount++;
                                }
                                if (imgWidth < widthLimit || imgHeight < heightLimit) {
                                    tmp.lowResolution = true;
                                }
                                int page = tmp.page = pageIndex;
                                int slot = tmp.slot = selIndex;
                                // The list and slot-map updates go through onMainThread; page and
                                // slot are copied into locals for the lambda.
                                onMainThread(() -> {
                                SelectedPhotos.selected.add(tmp);
                                activity.selectStatus.get(page).set(slot, Boolean.TRUE);
                                });
                                activity.pendingSelections--;
                                if (SelectedPhotos.selected.size() == activity.requiredCount) {
                                    return null;
                                }
                            }
                            continue;
                        }
                        // Normal mode: a valid photo that meets the limit is added. An undersized
                        // one stops this run and is stored on the dialog, which onPostExecute
                        // shows.
                        if ((ext2.toLowerCase().equals("jpg") || ext2.toLowerCase().equals("jpeg")
                                || ext2.toLowerCase().equals("png") || ext2.toLowerCase().equals("heic")
                                || ext2.toLowerCase().equals("heif")) && imgWidth <= 13000 && imgHeight <= 13000 && fileSize <= 31457280L) {
                            if (imgWidth < widthLimit || imgHeight < heightLimit) {
                                // 해상도가 낮으면 멈추고 사용자에게 묻는다
                                warningDialog.pendingPhoto = selectedEntry;
                                warningDialog.minWidth = widthLimit;
                                warningDialog.minHeight = heightLimit;
                                warningDialog.imageWidth = imgWidth;
                                warningDialog.imageHeight = imgHeight;
                                warningDialog.paths.add(fileName);
                                warningDialog.reasons.add("LOW");
                                return null;
                            }
                            if (tmp.sourceType == 0) {
                                selectedEntry.selected = true;
                                selectedEntry.selectCount++;
                            } else {
                                selectedPhoto.selectCount++;
                            }
                            if (imgWidth < widthLimit || imgHeight < heightLimit) {
                                tmp.lowResolution = true;
                            }
                            int page = tmp.page = pageIndex;
                            int slot = tmp.slot = selIndex;
                            onMainThread(() -> {
                            SelectedPhotos.selected.add(tmp);
                            activity.selectStatus.get(page).set(slot, Boolean.TRUE);
                            });
                            activity.pendingSelections--;
                            if (SelectedPhotos.selected.size() == activity.requiredCount) {
                                return null;
                            }
                            continue;
                        }
                        // Photos with a wrong format or size only lower the counter.
                        remaining = activity.pendingSelections;
                    } else {
                        remaining = activity.pendingSelections;
                    }
                    remaining--;
                    activity.pendingSelections = remaining;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object object) {
            Void result = (Void) object;
            // Hides loading, shows the warning if a photo is waiting, and refreshes the views once
            // the group is done or the slots are full.
            StickerSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            StickerSelectImageActivity.this.loadingHandler.removeMessages(0);
            ImageWarningDialog warningDialog = dialog;
            if (warningDialog.pendingPhoto != null) {
                warningDialog.show();
            }
            if (StickerSelectImageActivity.this.pendingSelections == 0 || SelectedPhotos.selected.size() == StickerSelectImageActivity.this.requiredCount) {
                StickerSelectImageActivity activity = StickerSelectImageActivity.this;
                activity.autoSelecting = false;
                // The header is rechecked through its first child's item, whose count is passed as
                // the header position.
                activity.updateGroupCheck(activity.items.get(activity.pendingGroup.selectedIndices.get(0).intValue()).count);
                activity.refreshGrid();
                if (activity.previewExpanded) {
                    activity.showPage(activity.currentPage);
                    activity.refreshPreview();
                } else {
                    activity.refreshSelectedStrip();
                }
            }
        }

        @Override
        public void onPreExecute() {
            // Each run gets its own dialog, whose dismiss handler continues the chain.
            StickerSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            ImageWarningDialog warningDialog = new ImageWarningDialog(StickerSelectImageActivity.this);
            dialog = warningDialog;
            warningDialog.fromSns = false;
            warningDialog.pendingPhoto = null;
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ImageWarningDialog dismissed = (ImageWarningDialog) dialogInterface;
                    // Confirmed: the waiting photo takes the first free slot, flagged low
                    // resolution, and apply-to-all makes later runs add without asking.
                    if (dismissed.confirmed) {
                        int pageIndex = 0;
                        int selIndex = 0;
                        boolean bFirst = false;
                        for (int i = 0; i < StickerSelectImageActivity.this.selectStatus.size(); i++) {
                            for (int j = 0; j < StickerSelectImageActivity.this.selectStatus.get(i).size(); j++) {
                                if (!StickerSelectImageActivity.this.selectStatus.get(i).get(j).booleanValue()) {
                                    pageIndex = i;
                                    selIndex = j;
                                    bFirst = true;
                                    break;
                                }
                            }
                            if (bFirst) {
                                break;
                            }
                        }
                        PhotoEntry entry = dismissed.pendingPhoto;
                        entry.selected = true;
                        entry.selectCount++;
                        SelectedPhoto tmp = new SelectedPhoto();
                        tmp.sourceType = StickerSelectImageActivity.this.sourceType;
                        tmp.photoId = entry.id;
                        tmp.lowResolution = true;
                        tmp.page = pageIndex;
                        tmp.slot = selIndex;
                        SelectedPhotos.selected.add(tmp);
                        StickerSelectImageActivity.this.selectStatus.get(pageIndex).set(selIndex, Boolean.TRUE);
                        if (dismissed.applyToAll) {
                            StickerSelectImageActivity.this.autoSelecting = true;
                        } else {
                            StickerSelectImageActivity.this.autoSelecting = false;
                        }
                    }
                    // Confirmed or not, the waiting child counts as handled, and a new task takes
                    // the next one.
                    StickerSelectImageActivity.this.pendingSelections--;
                    StickerSelectImageActivity.this.new AutoSelectTask().execute(new Void[0]);
                }
            });
        }
    }
}
