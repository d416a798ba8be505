/*
 * Lets the user pick photos, up to maxCount of them, from the device gallery or from one of four
 * SNS sources, and hands the choice back through the activity result. Every pick lives in the
 * shared SelectedPhotos.selected list, keyed by photoId plus sourceType, while each photo also
 * keeps a selectCount, so one photo can be picked several times and each handler here changes the
 * list and the counter together. sortPhotos turns visiblePositions into the flat items list of
 * date headers and photo rows, and refreshList binds that list to a three-column grid. Taps,
 * header toggles, the select-all walk and PhotoSelectTask all test candidates against the same
 * extension, 13000-pixel, file-size and minimum-resolution rules. onCreate waits until the base
 * activity has loaded its photos and the grid has a width, then fills the album list; returnResult
 * and the Next button download any SNS picks missing on disk through FileCopyTask before
 * finishing.
 */
package fenralix.app.pelredor.id;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import app.photoframe.model.SelectableItem;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ImageWarningDialog;
import app.upload.ImportWarningDialog;
import app.upload.MessageDialog;
import app.upload.WaitDialog;

import android.app.AlertDialog;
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

import dd.ItemActionListener;

import app.net.RequestParam;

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
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;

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

import app.net.ApiParam;

import app.net.InstagramApiClient;

import app.mivavex.page.ImageItem;

import app.search.SelPhotoAdapter;

/**
 * Acts as the click listener for the title, navigation, source, sort and bulk buttons registered
 * in onCreate, and onClick dispatches them by view id.
 */
public class SelectMainDuplicationActivity extends PelreDorBaseActivity implements
View.OnClickListener {
    public TextView titleText;
    public LinearLayout listLayout;
    /**
     * Container of the photo grid; layoutWaitHandler polls its width, and it is hidden while the
     * album and source chooser is open.
     */
    public RelativeLayout imageLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;

    /**
     * Source numbers index SelectedPhotos.sources and StoragePaths.sharePlatformDirs, with 0
     * meaning the device gallery; the SNS button cases in onClick test the literals 1 to 4, so
     * these values must stay in step with them.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    /**
     * Request codes for the zoom viewer and the four login screens; onActivityResult tells the
     * results apart only by these values.
     */
    public int zoomRequestCode = 10;
    public int kakaoRequestCode = 21;
    public int googleRequestCode = 22;
    public int facebookRequestCode = 23;
    public int instagramRequestCode  = 24;
    /**
     * Source whose photos the grid shows now; every lookup of a row's data index goes through it,
     * so it must change together with visiblePositions and items.
     */
    public int sourceType = 0;
    public static final int defaultPosition = 0;
    /**
     * Flat grid model: type 1 rows are date headers and type 2 rows are photos, whose data is an
     * index into PhotoStore.photos or into the current source's photos and whose count is read as
     * the position of their header.
     */
    public List<SelectableItem<Integer>> items = new ArrayList<>();
    /**
     * Album being shown; -1 is the tag of the all-photos row and means no album filter.
     */
    public int selectedAlbumId;
    public PhotoStore.PhotoAlbum selectedAlbum;
    /**
     * Upper bound of the select-all walk in selectPhotosFrom; only the btnAllSelect case sets it,
     * from the album or source size.
     */
    public int photoCount;

    public RecyclerView recyclerView;
    public RelativeLayout subPhoneLayout;
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
    /**
     * Group being filled by PhotoSelectTask; the task reads its row at selectedIndices.size() -
     * remainingCount, so the two fields move together.
     */
    public SelectableItem<Integer> selectedGroup;
    /**
     * Index into sortNames: 0 sorts newest first and 1 oldest first in sortPhotos.
     */
    public int sortType = 0;
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Positions in the photo store for the current album, in display order; for an SNS source it
     * is simply 0 to n-1.
     */
    public ArrayList<Integer> visiblePositions = new ArrayList<Integer>();
    /**
     * Number of photos to pick; with 1 the first accepted tap returns at once, and headers lose
     * their group check.
     */
    public int maxCount = 1;

    /** Shows a short message. */
    public void showMessage(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }
    /**
     * minWidth is compared with a photo's shorter side and minHeight with its longer side,
     * whatever its orientation.
     */
    public int minWidth = 370;
    public int minHeight = 760;
    /**
     * Makes the first populateGalleryList auto-click the all-photos row.
     */
    public boolean firstLoad = true;
    /**
     * True while the album and source chooser panel is open in place of the grid.
     */
    public boolean snsExpanded = false;
    /**
     * When set, taps skip every warning check and Next skips the exact-count check.
     */
    public boolean fromQuestion = false;
    /**
     * Set when a header long-press toggles its group; the next photo long-press that sees it only
     * clears it and opens nothing.
     */
    public boolean longPressed = false;
    /**
     * Position in visiblePositions that the select-all walk is looking at.
     */
    public int selectIndex = 0;
    public int remainingCount = 0;
    /**
     * Apply-to-all mode: the select-all walk and PhotoSelectTask add every qualifying photo
     * without stopping for dialogs.
     */
    public boolean autoSelecting = false;

    /**
     * While true, the next local sortPhotos zeroes the selectCount of each photo it shows;
     * sortPhotos clears it afterwards.
     */
    public boolean resetKakao = true;
    /**
     * One flag per SNS source: the first sortPhotos for that source zeroes its photos' selectCount
     * and then clears the flag.
     */
    public boolean clearKakao = true;
    public boolean clearGoogle = true;
    public boolean clearFacebook = true;
    public boolean clearInstagram = true;

    /**
     * Skips the first onResume, whose load is already started by onCreate through the wait
     * handlers.
     */
    public boolean skipResumeRefresh = true;
    /**
     * With allowLow, a tap that breaks a rule shows a dialog that can still add the photo, and
     * group fills accept low-resolution photos.
     */
    public boolean allowLow = false;

    // Instagram
    public int maxInstagramPhotos = 96;
    /**
     * Guards against starting a second InstagramLoadTask while one runs.
     */
    public Boolean instagramLoading = false;
    public String instagramSession    = "";
    /**
     * Parallel lists: entry i of each describes the same Instagram image; they only grow, so index
     * i stays valid across loads and becomes the photo id.
     */
    public ArrayList<String> instagramIds              = new ArrayList<String>();
    public ArrayList<String> instagramUrls             = new ArrayList<String>();
    public ArrayList<String> instagramThumbUrls        = new ArrayList<String>();
    public ArrayList<String> instagramDates            = new ArrayList<String>();
    public ArrayList<Integer> instagramHeights         = new ArrayList<Integer>();
    public ArrayList<Integer> instagramWidths          = new ArrayList<Integer>();

    /**
     * Full-size params restore a recycled row; the 0×0 params collapse a hidden photo so the grid
     * keeps no empty cell.
     */
    public final RecyclerView.LayoutParams photoLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

    /**
     * Header handler shared by header taps and header long-presses: a checked header removes every
     * pick of each photo in its group, and an unchecked one starts PhotoSelectTask to add the
     * group's photos while there is room; position is the header's adapter position.
     */
    public static void toggleGroup(SelectMainDuplicationActivity globalActivity, int position) {
        SelectableItem<Integer> item =
                globalActivity.adapter.getData().get(position);
        // A header with no photo rows does nothing.
        if (item.selectedIndices.size() == 0) return;

        if (item.checked) {
            item.checked = false;
            PhotoStore.PhotoEntry photo = null;
            ImageSources.Photo shared = null;
            // Photo rows are read at position+1 to position+size, which holds because sortPhotos
            // adds each group's photo rows straight after its header.
            for (int i = 1; i <= item.selectedIndices.size(); i++) {
                int index = globalActivity.adapter.getData().get(position + i).data;
                Long selectedKey;
                int selectedSource = globalActivity.sourceType;
                int selectedCount;
                if (selectedSource == 0) {
                    photo = PhotoStore.photos.elementAt(index);
                    selectedKey = photo.id;
                    selectedCount = photo.selectCount;
                } else {
                    shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(index);
                    selectedKey = shared.id;
                    selectedCount = shared.selectCount;
                }
                int findIndex = -1;
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    if (SelectedPhotos.selected.get(j).photoId.equals(selectedKey)
                            && SelectedPhotos.selected.get(j).sourceType == selectedSource) {
                        findIndex = j;
                        break;
                    }
                }
                // Removes one entry per pick, rescanning after each removal because the list
                // shifts; for a photo picked 3 times this removes 3 entries and stops early if
                // fewer are found.
                if (findIndex >= 0) {
                    SelectedPhotos.SelectedPhoto viewed = SelectedPhotos.selected.get(findIndex);
                    for (int j = 0; j < selectedCount; j++) {
                        findIndex = -1;
                        for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
                            if (SelectedPhotos.selected.get(k).photoId.equals(selectedKey)
                                    && SelectedPhotos.selected.get(k).sourceType == selectedSource) {
                                findIndex = k;
                                break;
                            }
                        }
                        if (findIndex < 0) break;
                        viewed = SelectedPhotos.selected.get(findIndex);
                        SelectedPhotos.remove(SelectedPhotos.selected, viewed);
                    }
                    // After all its entries are gone the photo's counter goes back to 0 and a
                    // local photo is also marked unselected.
                    if (viewed.sourceType == 0) {
                        photo.selected = false;
                        photo.selectCount = 0;
                    } else {
                        shared.selectCount = 0;
                    }
                    SelectedPhotos.remove(SelectedPhotos.selected, viewed);
                }
            }
            // The header's check was already cleared above, so redrawing is enough here.
            globalActivity.refreshList();
        } else {
            // With the selection full, a tap on an unchecked header only shows the limit message.
            if (SelectedPhotos.selected.size() == globalActivity.maxCount) {
                globalActivity.showMessage(globalActivity.maxCount + "장의 사진을 선택해 주십시오.");
                return;
            }
            if (SelectedPhotos.selected.size() < globalActivity.maxCount) {
                if (item.selectedIndices.size() == 0) return;
                globalActivity.selectedGroup = item;
                // remainingCount starts at the group size; PhotoSelectTask counts it down to 0 as
                // it consumes rows.
                globalActivity.remainingCount = item.selectedIndices.size();
                globalActivity.new PhotoSelectTask().execute();
            }
        }
    }

    /**
     * The first call builds the adapter, the three-column grid, the touch and header listeners and
     * the scroll listener; later calls only notify the adapter. Both paths end in
     * updateSelectionInfo so the counter and the selected strip follow every change.
     */
    public final void refreshList() {
        boolean first = adapter == null;
        if (adapter == null) {
        adapter = new BaseHeaderAdapter(items) {

            @Override
            public void convert(BaseViewHolder holder, Object obj) {

                SelectableItem<Integer> item = (SelectableItem<Integer>) obj;
                // View type 1 draws a header with its group check, type 2 a photo cell with its
                // selection overlay.
                switch (holder.getItemViewType()) {
                    case 1:
                        // In single-pick mode the group check icon is hidden, as header taps are
                        // ignored there.
                        if (maxCount == 1) {
                            holder.getView(R.id.imgAll).setVisibility(View.GONE);
                        } else {
                            holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                        }
                        holder.setText(R.id.txt_header, item.label);
                        break;
                    case 2:
                        // The row's data is an index into the store chosen by sourceType, so rows
                        // must be rebuilt whenever sourceType changes.
                        int position = item.data;
                        String imageURL = "";
                        Long id;
                        PhotoStore.PhotoEntry photo = null;
                        ImageSources.Photo shared = null;
                        int selectedSource = sourceType;
                        if (selectedSource == 0) {
                            photo = PhotoStore.photos.elementAt(position);
                            // Local photos load from file URIs, SNS photos from their preview URL.
                            imageURL = "file://" + photo.path;
                            id = photo.id;
                        } else {
                            shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(position);
                            imageURL = shared.previewUrl;
                            id = shared.id;
                        }
                        int findIndex = -1;
                        // A photo counts as selected when any entry matches both its id and the
                        // current source, since ids of different sources may coincide.
                        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                            if (SelectedPhotos.selected.get(i).photoId.equals(id)
                                    && SelectedPhotos.selected.get(i).sourceType == selectedSource) {
                                findIndex = i;
                                break;
                            }
                        }
                        if (findIndex >= 0) {
                            holder.setVisible(R.id.iv_close, true);
                            holder.setVisible(R.id.iv_fill, true);
                            holder.setVisible(R.id.tv_count, true);

                            if (sourceType == 0) {
                                // The count badge appears only for repeated picks: selectCount 2
                                // shows "+2", while 1 shows the overlay without a number.
                                if (photo.selectCount <= 1) {
                                    holder.setVisible(R.id.tv_count, false);
                                } else {
                                    holder.setText(R.id.tv_count, "+" + photo.selectCount);
                                }
                            } else {

                                if (shared.selectCount <= 1) {
                                    holder.setVisible(R.id.tv_count, false);
                                } else {
                                    holder.setText(R.id.tv_count, "+" + shared.selectCount);
                                }
                            }
                        } else {
                            holder.setVisible(R.id.iv_close, false);
                            holder.setVisible(R.id.tv_count, false);
                            holder.setVisible(R.id.iv_fill, false);
                        }
                        // Routes taps on the close icon to onItemChildClick.
                        holder.addOnClickListener(R.id.iv_close);

                        // Only local photos carry a visible flag; a photo flagged false collapses
                        // to the 0×0 params and no image is loaded.
                        if (photo != null && photo.visible != null
                                && photo.visible == false) {
                            if (holder.itemView.getVisibility() == View.VISIBLE) {
                                holder.itemView.setVisibility(View.GONE);
                                holder.itemView.setLayoutParams(hiddenLayoutParams);
                            }
                        } else {
                            // Rows are recycled, so a shown row must get the full params back in
                            // case it was collapsed before.
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(photoLayoutParams);
                            imageLoader.displayImage(imageURL, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
                        }
                        break;
                }
            }

            @Override
            public void addItemTypes() {
                // Type 1 uses the pinned header layout and type 2 the photo cell layout.
                addItemType(1, R.layout.item_pinned_header);
                addItemType(2, R.layout.item_duplication_data);
            }
        };
            // Three columns, vertical, not reversed.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemClick(adapter, view, position);
                    int type = SelectMainDuplicationActivity.this.adapter.getItemViewType(position);
                    ImageSources.Photo shared = null;
                    PhotoStore.PhotoEntry photo = null;

                    switch (type) {
                        case 1:
                            if (maxCount != 1) {
                                toggleGroup(SelectMainDuplicationActivity.this, position);
                            }
                            break;
                        case 2:
                            // Maps the adapter row to the store index held in its data.
                            int index = SelectMainDuplicationActivity.this.adapter.getData().get(position).data;
                            SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                            int selectedSource = sourceType;
                            selectedPhoto.sourceType = selectedSource;

                            String path = "";
                            String warningPath = "";
                            int w = 0, h = 0;
                            if (selectedSource == 0) {
                                photo = PhotoStore.photos.elementAt(index);
                                selectedPhoto.photoId = photo.id;
                            } else {
                                shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(index);
                                selectedPhoto.photoId = shared.id;
                            }

                            // A full selection blocks any further pick before any size work is
                            // done.
                            if (SelectedPhotos.selected.size() == maxCount) {
                                showMessageDialog(maxCount + "장의 사진을 선택해 주십시오.");
                                return;
                            }

                            // Local sizes are read from the file on first use and cached in the
                            // entry.
                            if (photo != null) {
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadSize();
                                    photo.orientation = ImageUtils.readOrientation(photo.path);
                                }
                                w = photo.width;
                                h = photo.height;
                                int orientation = FileDownloader.getRotation(photo.path);
                                // A 90 or 270 degree rotation swaps the sides of a
                                // landscape-stored image, so stored 4000×3000 becomes w 3000, h
                                // 4000.
                                if (90 == orientation || 270 == orientation) {
                                    if (photo.width > photo.height) {
                                        int temp = w;
                                        w = h;
                                        h = temp;
                                    }
                                }
                            }
                            ImageWarningDialog dialog = null;
                            String ext = "";
                            // Starts at the size limit so SNS photos, which carry no file size,
                            // never fail the greater-than size rule.
                            long fileSize = 31457280;

                            if (selectedPhoto.sourceType == 0) {
                                ext = photo.extension;
                                fileSize = photo.fileSize;
                                path = photo.path;
                                warningPath = photo.path;
                            } else {
                                ext = shared.extension;
                                // An SNS pick is stored at its platform cache path, while the
                                // warning dialog is given the remote URL.
                                path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + shared.fileName;
                                warningPath = shared.url;

                                w = shared.width;
                                h = shared.height;
                            }
                            // A negative side marks the size unknown; the extension rule then
                            // fails and the dialog gets the "PNG" reason.
                            if (w < 0 || h < 0) ext = "UNKNOWN";

                            // w becomes the shorter side, h the longer one
                            int tempW = Math.min(w, h);
                            int tempH = Math.max(w, h);

                            w = tempW;
                            h = tempH;
                            // With allowLow, adding waits for the dialog's dismiss listener and
                            // happens only when the user confirms.
                            if (allowLow) {
                                // Final copies are needed because the listener captures them and
                                // photo and shared are not effectively final.
                                final SelectedPhotos.SelectedPhoto selectedPhotoSnapshot = selectedPhoto;
                                final PhotoStore.PhotoEntry photoSnapshot = photo;
                                final ImageSources.Photo sharedSnapshot = shared;
                                final String selectedPhotoPath = path;
                                dialog = new ImageWarningDialog(SelectMainDuplicationActivity.this);
                                dialog.showApplyAll = true;
                                dialog.fromSns = selectedPhotoSnapshot.sourceType != 0;
                                dialog.minWidth = minWidth;
                                dialog.minHeight = minHeight;
                                dialog.imageWidth = w;
                                dialog.imageHeight = h;

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Dismissing without confirming leaves the selection and
                                        // counters unchanged.
                                        if (!((ImageWarningDialog) dialog).confirmed) {
                                            return;
                                        }
                                        if (selectedPhotoSnapshot.sourceType == 0) {
                                            photoSnapshot.selected = true;
                                            photoSnapshot.selectCount++;
                                        } else {
                                            sharedSnapshot.selectCount++;
                                        }

                                        // slot records the entry's position in the selection when
                                        // it is appended.
                                        selectedPhotoSnapshot.slot = SelectedPhotos.selected.size();
                                        SelectedPhotos.selected.add(selectedPhotoSnapshot);
                                        if (maxCount == 1) {
                                            ImageItem item = new ImageItem();
                                            String str = selectedPhotoPath;
                                            if (str != null) item.path = str;
                                            item.id = selectedPhotoSnapshot.photoId;
                                            item.resolve();
                                            returnResult(item);
                                        }
                                        // The row's count holds its header position, so this
                                        // rechecks that header.
                                        updateGroupChecked(items.get(position).count);
                                        refreshList();
                                    }
                                });

                                // Rules run in order: extension, a side over 13000, size over the
                                // limit, below the minimum; the first failure shows the dialog
                                // with one reason and returns, and a photo that passes all falls
                                // through to the plain add below.
                                if (!ext.toLowerCase().equals("jpg")
                                        && !ext.toLowerCase().equals("jpeg")
                                        && !ext.toLowerCase().equals("png")
                                        && !ext.toLowerCase().equals("heic")
                                        && !ext.toLowerCase().equals("heif")) {
                                    dialog.paths.add(warningPath);
                                    dialog.reasons.add("PNG");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (w > 13000 || h > 13000) {
                                    dialog.paths.add(warningPath);
                                    dialog.reasons.add("HIGH");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (fileSize > 31457280) {
                                    dialog.paths.add(warningPath);
                                    dialog.reasons.add("SIZE");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                                if (w < minWidth || h < minHeight) {
                                    dialog.paths.add(warningPath);
                                    dialog.reasons.add("LOW");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }
                            } else {
                                // Without allowLow, a failing rule only shows a notice and the
                                // photo is never added; with fromQuestion no rule is tested and
                                // the photo is added directly.
                                ImportWarningDialog dialog1 = new ImportWarningDialog(SelectMainDuplicationActivity.this);
                                dialog1.fromSns = selectedPhoto.sourceType != 0;
                                int realMinWidth = minWidth;
                                dialog1.imageWidth = w;
                                dialog1.imageHeight = h;

                                if (!fromQuestion) {
                                    if (!ext.toLowerCase().equals("jpg")
                                            && !ext.toLowerCase().equals("jpeg")
                                            && !ext.toLowerCase().equals("png")
                                            && !ext.toLowerCase().equals("heic")
                                            && !ext.toLowerCase().equals("heif")) {
                                        dialog1.paths.add(warningPath);
                                        dialog1.reasons.add("PNG");
                                        dialog1.singleImage = true;
                                        dialog1.show();
                                        return;
                                    }
                                    if (w > 13000 || h > 13000) {
                                        dialog1.paths.add(warningPath);
                                        dialog1.reasons.add("HIGH");
                                        dialog1.singleImage = true;
                                        dialog1.show();
                                        return;
                                    }

                                    if (fileSize > 31457280) {
                                        dialog1.paths.add(warningPath);
                                        dialog1.reasons.add("SIZE");
                                        dialog1.singleImage = true;
                                        dialog1.show();
                                        return;
                                    }
                                    if (w < minWidth || h < minHeight) {
                                        dialog1.paths.add(warningPath);
                                        dialog1.reasons.add("LOW");
                                        dialog1.singleImage = true;
                                        dialog1.show();
                                        return;
                                    }
                                }
                            }

                            // Accepted: the counter and the selection list are updated together.
                            if (selectedPhoto.sourceType == 0) {
                                photo.selected = true;
                                photo.selectCount++;
                            } else {
                                shared.selectCount++;
                            }

                            selectedPhoto.slot = SelectedPhotos.selected.size();
                            SelectedPhotos.selected.add(selectedPhoto);
                            // Single-pick mode returns the photo at once; returnResult first
                            // downloads an SNS file that is not yet on disk.
                            if (maxCount == 1) {
                                ImageItem item = new ImageItem();
                                if (path != null) item.path = path;
                                item.id = selectedPhoto.photoId;
                                item.resolve();
                                returnResult(item);
                            }

                            // Rechecks the group header and redraws the grid and the counter.
                            updateGroupChecked(items.get(position).count);
                            refreshList();
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

                }

                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemChildClick(adapter, view, position);

                    if (view.getId() == R.id.iv_close) {
                        int index = SelectMainDuplicationActivity.this.adapter.getData().get(position).data;
                        Long selectedKey = null;
                        ImageSources.Photo shared = null;
                        PhotoStore.PhotoEntry photo = null;
                        boolean serviceSelectedFound = false;
                        int selectedSource = sourceType;
                        if (selectedSource == 0) {
                            photo = PhotoStore.photos.elementAt(index);
                            selectedKey = photo.id;
                        } else {
                            shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(index);
                            selectedKey = shared.id;
                        }

                        if(selectedSource == 0) {
                            // A local photo is marked unselected only when its last pick is gone.
                            if (--photo.selectCount == 0)
                                photo.selected = false;
                        } else {
                            shared.selectCount--;
                        }

                        ArrayList<SelectedPhotos.SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
                        ArrayList<SelectedPhotos.SelectedPhoto> newSelectedPhotos = new ArrayList<SelectedPhotos.SelectedPhoto>();
                        // Scans from the end and copies every entry except the first match, then
                        // copies back in reverse; for [A, B, A] removing A the copy is [B, A] and
                        // the result is [A, B], keeping order.
                        for (int i = selectedPhotos.size() - 1; i >= 0; i--) {
                            if (!serviceSelectedFound
                                    && selectedPhotos.get(i).photoId.equals(selectedKey)
                                    && selectedPhotos.get(i).sourceType == selectedSource) {
                                serviceSelectedFound = true;
                            } else {
                                newSelectedPhotos.add(selectedPhotos.get(i));
                            }
                        }
                        // Clears and refills the same list object, so other holders of
                        // SelectedPhotos.selected see the change.
                        selectedPhotos.clear();
                        for (int i = newSelectedPhotos.size() - 1; i >= 0; i--) {
                            selectedPhotos.add(newSelectedPhotos.get(i));
                        }
                        updateGroupChecked(items.get(position).count);
                        refreshList();
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    if (SelectMainDuplicationActivity.this.adapter.getItemViewType(position) != 2) return;

                    if (longPressed) {
                        longPressed = false;
                        return;
                    }
                    int index =
                            SelectMainDuplicationActivity.this.adapter.getData().get(position).data;
                    Intent intent = null;
                    PhotoStore.PhotoEntry photo = null;
                    long imageID = 0;
                    if (sourceType == 0) {
                        photo = PhotoStore.photos.elementAt(index);
                        imageID = photo.id;
                        // The zoom viewer gets a local photo with its size and orientation already
                        // loaded.
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadSize();
                            photo.orientation = ImageUtils.readOrientation(photo.path);
                        }
                    }

                    intent = new Intent(SelectMainDuplicationActivity.this, ImageZoomViewerDuplicationActivity.class);
                    // Passes the current source, limit, visible list, tapped index, size rules and
                    // the allowLow flag.
                    intent.putExtra("FromSNS", sourceType);
                    intent.putExtra("IMG_COUNT", maxCount);
                    intent.putExtra("ImageList", visiblePositions);
                    intent.putExtra("Sel", index);
                    intent.putExtra("MIN_WIDTH", minWidth);
                    intent.putExtra("MIN_HEIGHT", minHeight);
                    intent.putExtra("ALLOW_EXCEPTION", allowLow);
                    startActivityForResult(intent, zoomRequestCode);
                }
            });
            // Header long-press toggles the group in multi-pick mode; short header clicks are left
            // to onItemClick.
            ItemActionListener itemActionListener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int index, int position) {
                }

                @Override
                public void onHeaderLongClick(View view, int index, int position) {
                    if (maxCount != 1) {
                        longPressed = true;
                        toggleGroup(SelectMainDuplicationActivity.this, position);
                    }
                }
            };
            // The decoration draws no divider and carries only the header long-press listener.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = itemActionListener;
            recyclerView.addItemDecoration(dividerBuilder.build());

            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Runs on every refresh so the counter and strip always show the current selection.
        updateSelectionInfo();

        // Loads more Instagram photos when the list is scrolled to the bottom
        if (first)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) false means the bottom is reached; more Instagram items
                // load only when over 23 are shown, with the cap raised to the shown count plus
                // 100, so 96 shown gives a cap of 196.
                if (!recyclerView.canScrollVertically(1)) {
                    if (sourceType == instagramSource) {
                        if (visiblePositions.size() > 23) {
                            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            instagramSession = pref.getString("account_instagram_session", "");
                            maxInstagramPhotos = visiblePositions.size()+100;
                            // A load already running makes further bottom scrolls do nothing.
                            if (!instagramLoading) {
                                    new InstagramLoadTask().execute();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A header counts as checked when every photo row in its group has at least one entry in the
     * selection; the scan stops at the first row that has none, and a group with no rows stays
     * checked.
     */
    public final void updateGroupChecked(int groupHeaderPosition) {
        SelectableItem<Integer> group = items.get(groupHeaderPosition);
        boolean allSelected = true;

        for (int i = 0; i < group.selectedIndices.size(); i++) {
            // selectedIndices hold item positions, whose data leads to the photo store entry.
            int index = items.get(group.selectedIndices.get(i)).data;
            boolean isFound = false;
            Long key = null;
            int selectedSource = sourceType;
            if (selectedSource == 0) {
                PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(index);
                key = entry.id;
            } else {
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(index);
                key = photo.id;
            }
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).photoId.equals(key)
                        && SelectedPhotos.selected.get(j).sourceType == selectedSource) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            group.checked = true;
        } else {
            group.checked = false;
        }
    }

    /**
     * Returns the position in items of the photo row showing visiblePositions[statePos], or 0 when
     * no row shows it, as for a hidden photo sortPhotos skipped; callers then read the count of
     * row 0.
     */
    public final int findGroupPosition(int statePos) {
        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i).itemType == 2) &&
                    (visiblePositions.get(statePos).equals(items.get(i).data))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Select-all walker: in interactive mode it examines one photo per call and recurses to the
     * next, pausing on a warning dialog; in auto mode it adds every qualifying photo in one pass.
     */
    public final void selectPhotosFrom(int position) {
        selectIndex = position;
        // Past the scope or with a full selection the walk ends with a redraw.
        if ((selectIndex >= photoCount) || (SelectedPhotos.selected.size() >= maxCount)) {
            refreshList();
            updateSelectionInfo();
            return;
        }

        // The auto pass starts again from index 0 and relies on the contains check to skip photos
        // already picked.
        if (autoSelecting) {
            int count = 0;
            int selectedSource = sourceType;
            // The scope is the whole gallery, one album, or the current SNS source.
            if (selectedSource == 0) {
                if (selectedAlbumId < 0) {
                    count = PhotoStore.photos.size();
                } else {
                    count = PhotoStore.countPhotosInAlbum(selectedAlbumId);
                }
            } else {
                count = SelectedPhotos.sources.elementAt(selectedSource).photoCount;
            }
            for (int i = 0; i < count; i++) {
                if (SelectedPhotos.selected.size() >= maxCount) {
                    break;
                }

                SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                int w = 0, h = 0;
                ImageSources.Photo shared = null;
                PhotoStore.PhotoEntry photo = null;
                long fileSize = 0;
                String ext = "";
                selectedSource = sourceType;
                if (selectedSource == 0) {
                    photo = PhotoStore
                            .photos.elementAt(
                                    visiblePositions.get(i));
                    w = photo.width;
                    h = photo.height;
                    selectedPhoto.sourceType = 0;
                    selectedPhoto.photoId = photo.id;
                    ext = photo.extension;
                    fileSize = photo.fileSize;
                } else {
                    selectedSource = sourceType;
                    // For an SNS source the loop index is used directly, as its visiblePositions
                    // is 0 to n-1.
                    shared = SelectedPhotos.sources.elementAt(selectedSource).photos.get(i);
                    w = shared.width;
                    h = shared.height;
                    selectedPhoto.sourceType = sourceType;
                    selectedPhoto.photoId = shared.id;
                    ext = shared.extension;
                    // SNS photos get the limit as size, so the size rule never rejects them.
                    fileSize = 31457280;

                }

                if (!SelectedPhotos.contains(SelectedPhotos.selected,
                        selectedPhoto)) {
                    // w2 is the longer side and h2 the shorter; 1080×1920 passes the default 370
                    // and 760 minimums, while 400×700 fails on 700.
                    int w2 = Math.max(w, h);
                    int h2 = Math.min(w, h);
                    if (h2 >= minWidth
                            && w2 >= minHeight) {
                        if (ext.toLowerCase().equals("jpg")
                                || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png")
                                || ext.toLowerCase().equals("heic")
                                || ext.toLowerCase().equals("heif")) {
                            if (h2 <= 13000
                                    && w2 <= 13000) {
                                if (fileSize <= 31457280) {
                                    SelectedPhotos.selected.add(selectedPhoto);

                                    if (sourceType == 0) {
                                        photo.selected = true;
                                        photo.selectCount++;
                                    } else {
                                        shared.selectCount++;
                                    }
                                }
                            }
                        }
                    }
                }

                // Rechecks the header of photo i after each step, whether or not it was added.
                updateGroupChecked(items.get(findGroupPosition(i)).count);
            }
            refreshList();
            refreshList();
            updateSelectionInfo();
            autoSelecting = false;
            return;
        }

        // Interactive mode: examines only the photo at selectIndex.
        SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
        String fileName = "";
        int w = 0, h = 0;
        long fileSize = 0;
        String ext = "";
        ImageSources.Photo shared = null;
        PhotoStore.PhotoEntry photo = null;
        int selectedSource = sourceType;
        if (selectedSource == 0) {
            photo = PhotoStore.photos.elementAt(visiblePositions.get(selectIndex));
            selectedPhoto.photoId = photo.id;
            selectedPhoto.sourceType = 0;

            if (photo.width == 0 || photo.height == 0) {
                photo.loadSize();
                photo.orientation = ImageUtils.readOrientation(photo.path);

            }
            w = photo.width;
            h = photo.height;
            fileName = photo.path;
            fileSize = photo.fileSize;
            ext = photo.extension;
        } else {
            shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(selectIndex);
            selectedPhoto.photoId = shared.id;
            selectedPhoto.sourceType = sourceType;
            w = shared.width;
            h = shared.height;
            ext = shared.extension;
            // SNS picks are reported by their platform cache path.
            fileName = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + shared.fileName;
            fileSize = 31457280;
        }

        // The dialog is filled and shown only when a rule fails.
        ImportWarningDialog dialog = new ImportWarningDialog(SelectMainDuplicationActivity.this);
        dialog.fromSns = selectedPhoto.sourceType != 0;


        if (!SelectedPhotos.contains(SelectedPhotos.selected,
                selectedPhoto)) {
            int w2 = Math.max(w, h);
            int h2 = Math.min(w, h);

            // Here the order is extension, then the minimum, then the 13000 limit, then size; a
            // failure adds one reason and the photo is not picked.
            if (!ext.toLowerCase().equals("jpg")
                    && !ext.toLowerCase().equals("jpeg")
                    && !ext.toLowerCase().equals("png")
                    && !ext.toLowerCase().equals("heic")
                    && !ext.toLowerCase().equals("heif")) {
                dialog.paths.add(fileName);
                dialog.reasons.add("PNG");

            } else if (h2 >= minWidth
                    && w2 >= minHeight) {

                if (w2 > 13000
                        || h2 > 13000) {

                    dialog.paths.add(fileName);
                    dialog.reasons.add("HIGH");

                } else if (fileSize > 31457280) {

                    dialog.paths.add(fileName);
                    dialog.reasons.add("SIZE");

                } else {

                    // Accepted: picks the photo, rechecks its header and moves on, either
                    // finishing or recursing once per photo.
                    if (selectedSource == 0) {
                        photo.selected = true;
                        photo.selectCount++;
                    } else {
                        shared.selectCount++;
                    }
                    SelectedPhotos.selected.add(selectedPhoto);
                    updateGroupChecked(items.get(findGroupPosition(selectIndex)).count);

                    selectIndex++;
                    if (selectIndex >= photoCount || SelectedPhotos.selected.size() >= maxCount) {
                        autoSelecting = false;
                        updateSelectionInfo();
                        refreshList();
                    } else {
                        selectPhotosFrom(selectIndex);
                    }
                    return;
                }
            } else {

                dialog.paths.add(fileName);
                dialog.reasons.add("LOW");
            }

        } else {

            // An already picked photo is skipped and the walk continues with the next index.
            selectIndex++;
            if (selectIndex >= photoCount || SelectedPhotos.selected.size() >= maxCount) {
                autoSelecting = false;
                updateSelectionInfo();
                refreshList();
                return;
            } else {
                updateGroupChecked(items.get(findGroupPosition(selectIndex - 1)).count);
                selectPhotosFrom(selectIndex);
                return;
            }
        }

        // The dialog only reports the failed photo; when it closes without cancel the walk moves
        // past it, and applyToAll switches the rest of the walk to auto mode.
        if (dialog.paths.size() > 0) {
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cancelling stops the walk, leaving earlier picks in place.
                    if (((ImportWarningDialog) dialog).cancelled) return;

                    // Rechecks the header of the skipped photo before advancing past it.
                    updateGroupChecked(items.get(findGroupPosition(selectIndex)).count);
                    selectIndex++;
                    if (((ImportWarningDialog) dialog).applyToAll) {
                        autoSelecting = true;
                    } else {
                        autoSelecting = false;
                    }
                    if (selectIndex < photoCount
                            && SelectedPhotos.selected.size() < maxCount)
                        selectPhotosFrom(selectIndex);
                    else {
                        autoSelecting = false;
                        refreshList();
                        updateSelectionInfo();
                    }
                }
            });
        }
    }
    /**
     * Refreshes the "picked / max" counter and the horizontal strip of picked photos, and creates
     * the strip adapter on first use.
     */
    public final void updateSelectionInfo() {
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

        // Without the counter view in the layout nothing is updated.
        if (findViewById(R.id.txtSelInfo) == null || SelectedPhotos.selected == null) return;
        TextView selInfoText = (TextView) findViewById(R.id.txtSelInfo);
        // The counter reads as picked count, then max count, each in its own colour;
        // CountTextFormatter appends the max and sets the text.
        StringBuilder builder = new StringBuilder("<font color='#ffc73c'>");
        builder.append(SelectedPhotos.selected.size());
        builder.append("</font>장 / <font color='#ffffff'>");
        CountTextFormatter.appendAndSetText(builder, maxCount, "</font>장", selInfoText);

        // The strip adapter and its remove listener are made once and reused on later calls.
        if (selectedPhotoAdapter == null) {
            View.OnClickListener removeListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each strip item's tag holds its SelectedPhoto entry.
                    SelectedPhotos.SelectedPhoto selectedPhoto = (SelectedPhotos.SelectedPhoto) view
                            .getTag();
                    SelectedPhotos.remove(
                            SelectedPhotos.selected, selectedPhoto);
                    if (selectedPhoto.sourceType == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore
                                .getPhoto(selectedPhoto.photoId);
                        photo.selectCount--;
                        if (photo.selectCount == 0) {
                            photo.selected = false;
                        }
                        // listPosition is the photo's items position, stored by sortPhotos, and its
                        // count gives the header position while that row is the photo's.
                        int pos = photo.listPosition;
                        // The header is rechecked only when the local grid is showing and the
                        // stored position still maps to this photo, as a sort of another album may
                        // have left listPosition pointing elsewhere.
                        if (sourceType == 0 && pos < items.size() && items.get(pos).itemType == 2
                                && PhotoStore.photos.elementAt(items.get(pos).data) == photo) {
                            updateGroupChecked(items.get(pos).count);
                        }

                    } else {
                        // An SNS photoId is used as an index into its source's photos, which
                        // matches the Instagram loader setting each id to its list index.
                        ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.get(selectedPhoto.photoId.intValue());
                        photo.selectCount--;
                    }

                    refreshList();

                }
            };
            listView.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader));
        }
        selectedPhotoAdapter.notifyDataSetChanged();

        // A new handler each call sizes the strip to the selection after 300 ms, at 80 dp per
        // item.
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                int itemWidth = FileDownloader.dpToPx(SelectMainDuplicationActivity.this, 80.0F);

                ThumbnailLoader.fitListWidth(SelectedPhotos.selected, itemWidth, listView);
                return true;
            }
        });

        handler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        Intent intent = getIntent();

        // Each extra falls back to the field's default, so a missing IMG_COUNT means single-pick
        // mode.
        int count = intent.getIntExtra("IMG_COUNT", maxCount);
        maxCount = count;
        minWidth = intent.getIntExtra("MIN_WIDTH", minWidth);
        minHeight = intent.getIntExtra("MIN_HEIGHT", minHeight);
        fromQuestion = intent.getBooleanExtra("FROM_QUESTION", false);
        allowLow = intent.getBooleanExtra("ALLOW_LOW", false);

        // Single-pick mode starts from an empty selection, so the photo returned is the one just
        // tapped.
        if (maxCount == 1) {
            SelectedPhotos.selected.clear();
        }

        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        listLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selectedListLayout = (LinearLayout) findViewById(R.id.selPhotoList);

        RelativeLayout loadingNewLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        ScrollView galleryScrollView = (ScrollView) findViewById(R.id.GalleryList);
        GridView gallery = (GridView) findViewById(R.id.ImageGrid);
        subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);

        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(
                this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);

        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        // Single-pick mode hides Next and the bottom bar, as the tap itself returns.
        if (maxCount == 1) {
            findViewById(R.id.btnNext)
                    .setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnNext)
                    .setVisibility(View.VISIBLE);
        }

        if (PhotoStore.photos.size()>0) {
            titleText.setText("모든 사진");
        }

        // Creates the adapter over the still empty list, so later refreshes only notify it.
        refreshList();

        if (fromQuestion)
            dialogShown = false;
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The select-all button is hidden, though its handler stays registered.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts polling the base activity's load progress.
        loadWaitHandler.sendEmptyMessageDelayed(0, 50);
    }

    // Polls until the photo loading of the base activity has finished
    public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Polls every 50 ms until the loaded count equals the total; the layout wait starts
            // only then.
            if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                SelectMainDuplicationActivity.this.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                SelectMainDuplicationActivity.this.layoutWaitHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });
    // Waits until the image layout has been measured before building the album list
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Width is 0 before the first layout pass, so it polls again every 50 ms.
            if (imageLayout.getWidth() <= 0) {
                SelectMainDuplicationActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                // Photos are reloaded before the album list is built, since building it
                // auto-clicks a row that sorts the photos.
                reloadPhotos();
                populateGalleryList();
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });
    @Override
    public void onResume() {
        super.onResume();
        if (!skipResumeRefresh) {
            if (reloadPhotos())
                populateGalleryList();
        } else {
            skipResumeRefresh = false;
        }
    }

    /**
     * Rebuilds the album chooser: row 0 is all photos and rows 1 to n are the albums; it then
     * re-clicks the current row, which refilters and re-sorts the grid.
     */
    public final void populateGalleryList() {
        listLayout.removeAllViews();
        int count = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < count + 1; i++) {
            View itemView = inflater.inflate(R.layout.selgallery_item, null);
            int id = 0;

            if (i == 0) {
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                ((TextView) itemView.findViewById(R.id.txtTotalCount)).setText(
                        PhotoStore.photos.size() + "장"
                );

                // The all-photos row borrows the first album's cover; with no albums it shows no
                // cover.
                if (PhotoStore.albums.size() > 0) {
                    PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
                    // A cover that fails to load, by exception or out of memory, leaves the row
                    // without a picture.
                    try {
                        PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(album.coverPhotoId);
                        String thumb = "file://" + entry.path;
                        imageLoader.displayImage(thumb, (ImageView) itemView
                                .findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {

                    } catch (OutOfMemoryError oome) {
                        oome.printStackTrace();
                    }
                }
                // -1 is the album id of the all-photos row.
                id = -1;
            } else {
                PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
                id = album.id;

                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText(album.name);
                ((TextView) itemView.findViewById(R.id.txtTotalCount)).setText(
                        album.photoCount + "장"
                );

                try {
                    PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(album.coverPhotoId);
                    String thumb = "file://" + entry.path;
                    imageLoader.displayImage(thumb, (ImageView) itemView
                            .findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {

                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                }
            }
            // The tag carries the album id that the click handler reads back.
            itemView.setTag(id);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAlbumId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    // An album id that PhotoStore no longer knows ends the click before the grid
                    // changes.
                    if (selectedAlbumId >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // Filters the store by album in store order; sortPhotos then orders the
                    // positions.
                    visiblePositions.clear();
                    for (int j = 0, count = PhotoStore.photos.size(); j < count; j++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(j);
                        if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId)
                            visiblePositions.add(j);
                    }

                    snsExpanded = false;
                    // Picking an album always switches back to the device gallery.
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }

            });

            itemView.findViewById(R.id.imgGalleryPhoto).setTag(id);
            // The thumbnail carries the same tag and handler, so a tap on it selects the album as
            // a row tap does.
            itemView.findViewById(R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAlbumId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if (selectedAlbumId >= 0) {
                        selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
                        if (selectedAlbum == null) return;
                        titleText.setText(selectedAlbum.name);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    visiblePositions.clear();
                    for (int j = 0, count = PhotoStore.photos.size(); j < count; j++) {
                        PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(j);
                        if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId)
                            visiblePositions.add(j);
                    }

                    snsExpanded = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }
            });
            // On the first build or with all photos chosen, row 0 is clicked; otherwise the row
            // with the current album id is, keeping the user's album after a rebuild.
            if ((firstLoad || selectedAlbumId < 0) && i == 0) {
                itemView.callOnClick();
                firstLoad = false;
            } else if (id == selectedAlbumId) {
                itemView.callOnClick();
            }
            // The last row hides its splitter.
            if (i == count) {
                View splitter = itemView
                        .findViewById(R.id.layoutSplitter);
                splitter.setVisibility(View.GONE);
            }
            listLayout.addView(itemView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds items from visiblePositions: for the gallery it sorts, groups runs of equal dates
     * under headers and records each row's header; for SNS it adds a flat list of photo rows, then
     * redraws.
     */
    public final void sortPhotos(int method) {
        items.clear();
        if (sourceType == 0) {
            // Method 0 sorts newest first by createdAt and 1 oldest first; any other value keeps
            // the current order.
            if (method == 0) {
                Collections.sort(visiblePositions, new Comparator() {
                    @Override
                    public int compare(Object a1, Object a2) {
                        PhotoStore.PhotoEntry e1 = PhotoStore.photos.elementAt((Integer) a1);
                        PhotoStore.PhotoEntry e2 = PhotoStore.photos.elementAt((Integer) a2);
                        return (e2.createdAt.compareTo(e1.createdAt));
                    }
                });
            } else if (method == 1) {
                Collections.sort(visiblePositions, new Comparator() {
                    @Override
                    public int compare(Object a1, Object a2) {
                        PhotoStore.PhotoEntry e1 = PhotoStore.photos.elementAt((Integer) a1);
                        PhotoStore.PhotoEntry e2 = PhotoStore.photos.elementAt((Integer) a2);
                        return (e1.createdAt.compareTo(e2.createdAt));
                    }
                });
            }

            String groupLabel = "";
            int year = 0;
            String currentDate = "-1";
            SelectableItem<Integer> groupItem = null;
            int groupPosition = -1;

            for (int i = 0; i < visiblePositions.size(); i++) {
                // Photos flagged invisible get no row.
                Boolean enabled = PhotoStore.photos.elementAt(visiblePositions.get(i)).visible;
                if (enabled != null && !enabled) {
                    continue;
                }

                // On the first local sort the shown photos' counters are zeroed.
                if (resetKakao) {
                    PhotoStore.photos.elementAt(visiblePositions.get(i)).selectCount = 0;
                }

                String date = PhotoStore.photos.elementAt(visiblePositions.get(i)).dateText;
                // A new header starts whenever the date text differs from the previous photo's, so
                // two separate runs of one date get two headers.
                if (!currentDate.equals(date)) {
                    currentDate = date;
                    // Default label for photos without a usable date.
                    groupLabel = "촬영일 없음";
                    // An empty date or the one placeholder value tested here keeps the default
                    // label.
                    if (!date.equals("") && !date.equals("1970.1.1")) {
                        String[] split = date.split("\\.");
                        // Dates split on dots, or on dashes when that gives fewer than three
                        // parts; still fewer than three keeps the default label.
                        if (split.length < 3) split = date.split("-");

                        if (split.length >= 3) {
                            int y = Integer.valueOf(split[0]);
                            int mo = Integer.valueOf(split[1]);
                            int d = Integer.valueOf(split[2]);
                            String day = ModelNameUtil.appendFormatted(y, mo, d, new StringBuilder(), "요일");
                            // The year is left out when it equals the last parsed header's year,
                            // so in date order only the first header of each year shows it.
                            if (year == y) {
                                groupLabel = String.format("%d월 %d일 %s", mo, d, day);
                            } else {
                                groupLabel = String.format("%d년 %d월 %d일 %s", y, mo, d, day);
                            }
                            year = y;
                        }
                    }
                    // Today's and yesterday's date text replace the label with the words for today
                    // and yesterday.
                    if (date.equals(ImageUtils.todayString())) groupLabel = "오늘";
                    else if (date.equals(ImageUtils.yesterdayString())) groupLabel = "어제";

                    // Settles the previous group's check state before starting a new header;
                    // the last group's is settled after the loop.
                    if (groupPosition != -1) updateGroupChecked(groupPosition);

                    groupItem = new SelectableItem<>(0, 1, groupLabel);
                    items.add(groupItem);
                    groupPosition = items.size() - 1;
                }

                Integer realPosition = visiblePositions.get(i);
                // The row holds its store index, its group label and its header position, which
                // later lookups read as count.
                SelectableItem<Integer> item = new SelectableItem<>(realPosition, 2, groupLabel, groupPosition);
                items.add(item);
                // Saves the row position so the strip's remove listener can find this photo's
                // header.
                PhotoStore.photos.elementAt(visiblePositions.get(i)).listPosition = items.size() - 1;

                // Registers this row with the header's selectedIndices, which toggleGroup,
                // updateGroupChecked and PhotoSelectTask read.
                if (groupLabel != null) ItemGrouper.addLastIndex(items, 1, groupItem.selectedIndices);
            }
            if (groupPosition != -1) updateGroupChecked(groupPosition);

            resetKakao = false;
        } else {
            // SNS lists get no headers; the row data equals the loop index.
            for (int i = 0; i < visiblePositions.size(); i++) {
                if (clearKakao && sourceType == kakaoSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (clearGoogle && sourceType == googleSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (clearFacebook && sourceType == facebookSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                } else if (clearInstagram && sourceType == instagramSource) {
                    SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
                }
                SelectableItem<Integer> item = new SelectableItem<>(visiblePositions.get(i), 2, "");
                items.add(item);
            }
            // A source's counters are cleared on its first showing only.
            if (sourceType == kakaoSource) clearKakao = false;
            else if (sourceType == googleSource) clearGoogle = false;
            else if (sourceType == facebookSource) clearFacebook = false;
            else if (sourceType == instagramSource) clearInstagram = false;
        }
        // Redraws the grid with the new rows.
        refreshList();
    }

    /**
     * Downloads missing SNS files to their cache paths, then finishes the activity, with
     * selectedFile as the result when every file arrived.
     */
    public class FileCopyTask extends AsyncTask<Void, Void, Void> {
        /**
         * localPaths and remoteUrls are parallel: URL i is saved to path i.
         */
        public ArrayList<String> localPaths = new ArrayList<>();
        public ArrayList<String> remoteUrls = new ArrayList<>();
        public ImageItem selectedFile;
        public int copiedCount;
        /**
         * Snapshot of the selection taken before the download, put back when it ends.
         */
        public ArrayList<SelectedPhotos.SelectedPhoto> previousSelection = new ArrayList<>();

        @Override
        public Void doInBackground(Void... params) {
            for (int i = 0; i < localPaths.size(); i++) {
                String remoteUrl = remoteUrls.get(i);
                String desPath = localPaths.get(i);
                long t = 0;
                try {
                    URL url = new URL(remoteUrl);
                    File file = new File(desPath);
                    t = System.currentTimeMillis();
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    // The buffer starts at 50 bytes and doubles when full, so a 1000-byte file
                    // grows it through 100, 200, 400, 800 to 1600.
                    byte[] buffer = new byte[50];
                    int length = 0;
                    int current = 0;
                    try {
                    // Bytes are read one at a time from the buffered stream until end of stream.
                    while ((current = bufferedInputStream.read()) != -1) {
                        int newLength = length + 1;
                        if (newLength > buffer.length) {
                            byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
                            System.arraycopy(buffer, 0, grown, 0, length);
                            buffer = grown;
                        }
                        buffer[length] = (byte) current;
                        length = newLength;
                    }
                    } finally {
                        bufferedInputStream.close();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Copies exactly length bytes so the file holds no unused buffer space.
                    byte[] bytes = new byte[length];
                    if (length > 0) {
                        System.arraycopy(buffer, 0, bytes, 0, length);
                    }
                    try {
                    fileOutputStream.write(bytes);
                    } finally {
                    fileOutputStream.close();
                    }
                    // A file counts only once it has been written without an exception.
                    copiedCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A shortfall closes the activity with no result, so no missing file is returned.
            if (copiedCount != localPaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
            }

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0);

            // Puts back the selection as it was when the task started.
            SelectedPhotos.selected.clear();
            for(SelectedPhotos.SelectedPhoto selectedPhoto : previousSelection) {
                SelectedPhotos.selected.add(selectedPhoto);
            }
            if (copiedCount != localPaths.size()) {
                showMessage("사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.");
                finish();
                return;
            }

            Intent intent = new Intent();
            // The chosen item goes back under "SelFile"; from Next it is null.
            intent.putExtra("SelFile", selectedFile);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread before the background work starts.
            for(SelectedPhotos.SelectedPhoto selectedPhoto : SelectedPhotos.selected) {
                previousSelection.add(selectedPhoto);
            }
            copiedCount = 0;

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns selectedFile to the caller, first downloading the cache file of any SNS pick not yet
     * on disk.
     */
    public final void returnResult(ImageItem selectedFile) {
        ArrayList<String> localPaths = new ArrayList<>();
        ArrayList<String> remoteUrls = new ArrayList<>();
        for (int index = 0; index < SelectedPhotos.selected.size(); index++) {
            SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(index);
            String fileName = "";
            ImageSources.Photo shared = null;
            // Local picks need no download, as they already have a file path.
            if (selectedPhoto.sourceType != 0) {
                shared = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());

                fileName = shared.fileName;
                String fullPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + fileName;
                File file = new File(fullPath);
                // Only files missing from the cache are queued for download.
                if (!FileUtils.exists(file)) {
                    remoteUrls.add(shared.url);
                    localPaths.add(fullPath);
                }
            }
        }

        if (localPaths.size() > 0) {
            FileCopyTask fileCopyTask = new FileCopyTask();
            fileCopyTask.remoteUrls = remoteUrls;
            fileCopyTask.localPaths = localPaths;
            fileCopyTask.selectedFile = selectedFile;
            fileCopyTask.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("SelFile", selectedFile);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode==zoomRequestCode){
                // In single-pick mode a pick made in the zoom viewer is returned at once.
                if (maxCount == 1 && SelectedPhotos.selected.size()==1) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(0);
                    ImageItem file = new ImageItem();
                    String path = "";
                    long imageId = 0;
                    if (selectedPhoto.sourceType == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selectedPhoto.photoId);
                        path = photo.path;
                        if (path != null) file.path = path;
                        imageId = photo.id;
                    } else {
                        ImageSources.Photo shared = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
                        path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] +shared.fileName;
                        if (path != null) file.path = path;
                        imageId = shared.id;
                    }

                    file.id = imageId;
                    file.resolve();
                    returnResult(file);
                    return;
                }

                refreshList();
                // The viewer reports changed adapter positions under "gridArray", and each row's
                // header is rechecked.
                ArrayList list = (ArrayList) data.getSerializableExtra("gridArray");

                for (int i = 0; i < list.size(); i++) {
                    int position = (Integer) list.get(i);
                    SelectableItem<Integer> item = adapter.getData().get(position);
                    updateGroupChecked(item.count);
                }
                return;

            } else if (requestCode==kakaoRequestCode || requestCode==googleRequestCode
                    || requestCode==facebookRequestCode || requestCode ==instagramRequestCode) {
                // A successful login switches the grid to that source and hides the sort control,
                // as SNS lists are not sorted.
                if (requestCode==kakaoRequestCode) {
                    sourceType = kakaoSource;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                } else if (requestCode==googleRequestCode) {
                    sourceType = googleSource;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                } else if (requestCode==facebookRequestCode) {
                    sourceType = facebookSource;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                } else if (requestCode==instagramRequestCode) {
                    sourceType = instagramSource;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                }

                // SNS rows cover the whole source in its own order.
                visiblePositions.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    visiblePositions.add(i);
                }

                sortPhotos(0);
            } else return;
            refreshList();
        } else if (requestCode==kakaoRequestCode || requestCode==googleRequestCode
                || requestCode==facebookRequestCode || requestCode == instagramRequestCode) {
            refreshList();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnNext:
                // Unless fromQuestion, Next needs exactly maxCount picks: none shows one message
                // and any other count another.
                if (!fromQuestion) {
                    if (SelectedPhotos.selected.size() == 0) {
                        MessageDialog dialog = new MessageDialog(this,
                                "사진을 선택해 주십시오.");
                        dialog.show();
                        return;
                    }
                    if (SelectedPhotos.selected.size() != maxCount) {
                        MessageDialog dialog = new MessageDialog(this, maxCount + "장을 선택해 주십시오.");
                        dialog.show();
                        return;
                    }
                }
                // Queues the SNS picks whose cache file is missing; with none, it finishes at
                // once.
                ArrayList<String> localPaths = new ArrayList<>();
                ArrayList<String> remoteUrls = new ArrayList<>();
                for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(i);
                    String fileName = "";
                    if (selectedPhoto.sourceType != 0) {
                        ImageSources.Photo shared = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
                        fileName = shared.fileName;
                        String fullPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + fileName;
                        File file = new File(fullPath);
                        if (!FileUtils.exists(file)) {
                            remoteUrls.add(shared.url);
                            localPaths.add(fullPath);
                        }
                    }
                }

                if (localPaths.size() > 0) {
                    FileCopyTask fileCopyTask = new FileCopyTask();
                    fileCopyTask.remoteUrls = remoteUrls;
                    fileCopyTask.localPaths = localPaths;
                    // No selectedFile is set here, so the result carries a null "SelFile".
                    fileCopyTask.execute();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }

                break;
            // The title and the phone button share one toggle for the chooser panel.
            case R.id.txtDetailTitle:
            case R.id.btnSNSPhone:
                if (snsExpanded) {
                    snsExpanded = false;

                    // Closing returns to the current source: the gallery by rebuilding the album
                    // list, an SNS source by replaying its button.
                    int selected = sourceType;
                    if (selected == 0) {
                        populateGalleryList();
                    } else if (selected == kakaoSource) {
                        onClick(findViewById(R.id.btnSNSKakao));
                    } else if (selected == googleSource) {
                        onClick(findViewById(R.id.btnSNSGoogle));
                    } else if (selected == facebookSource) {
                        onClick(findViewById(R.id.btnSNSFacebook));
                    } else if (selected == instagramSource) {
                        onClick(findViewById(R.id.btnSNSInstagram));
                    }
                } else {
                    ((TextView) findViewById(R.id.txtDetailTitle)).setText("모든 사진");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    snsExpanded = true;
                }
                break;
            case R.id.btnSNSKakao:
                snsExpanded = false;
                // Source 1 with no photos opens the login screen; otherwise its list is shown at
                // once.
                if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
                    Intent kakaoIntent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(kakaoIntent, kakaoRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = kakaoSource;
                    titleText.setText("카카오스토리");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePositions.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePositions.add(i);
                    }

                    sortPhotos(0);
                }
                break;
            case R.id.btnSNSGoogle:
                snsExpanded = false;
                // Source 2, same flow.
                if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
                    Intent googleIntent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(googleIntent, googleRequestCode);
                    overridePendingTransition(0, 0);
                } else {

                    sourceType = googleSource;
                    titleText.setText("구글드라이브");

                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePositions.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePositions.add(i);
                    }

                    sortPhotos(0);
                }
                break;
            case R.id.btnSNSFacebook:
                snsExpanded = false;
                // Source 3, same flow.
                if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
                    Intent facebookIntent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(facebookIntent, facebookRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = facebookSource;
                    titleText.setText("페이스북");

                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePositions.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePositions.add(i);
                    }

                    sortPhotos(0);
                }
                break;
            case R.id.btnSNSInstagram:
                snsExpanded = false;
                // Source 4, same flow.
                if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
                    Intent instagramIntent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(instagramIntent, instagramRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = instagramSource;
                    titleText.setText("인스타그램");

                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePositions.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePositions.add(i);
                    }

                    sortPhotos(0);
                }  break;
            case R.id.txtSortType:
                // The chosen index becomes sortType and re-sorts; for an SNS source sortPhotos
                // ignores it.
                AlertDialog.Builder ab = new AlertDialog.Builder(SelectMainDuplicationActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                ab.setTitle("정렬방식선택");
                ab.setItems(sortNames,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                sortType = index;
                                sortPhotos(sortType);
                            }
                        });
                ab.create().show();
                break;
            case R.id.btnAllSelect:
                // Fixes the scope size, then starts the walk in interactive mode from the first
                // position.
                int selectedSource = sourceType;
                if (selectedSource == 0) {
                    if (selectedAlbumId < 0) {
                        photoCount = PhotoStore.photos.size();
                    } else {
                        photoCount = PhotoStore.countPhotosInAlbum(selectedAlbumId);
                    }
                } else {
                    photoCount = SelectedPhotos.sources.elementAt(selectedSource).photoCount;
                }

                autoSelecting = false;
                selectPhotosFrom(0);
                break;
            case R.id.btnAllRemoveSelected:
                // Resets every picked photo's counter, unchecks all headers and clears the list.
                for (SelectedPhotos.SelectedPhoto selectedPhoto : SelectedPhotos.selected) {
                    selectedSource = selectedPhoto.sourceType;
                    if (selectedSource == 0) {
                        PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(selectedPhoto.photoId);
                        photo.selected = false;
                        photo.selectCount = 0;
                    } else {
                        ImageSources.Photo shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(selectedPhoto.photoId.intValue());
                        shared.selectCount = 0;
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked) items.get(i).checked = false;
                }
                SelectedPhotos.selected.clear();
                refreshList();
                break;
        }
    }

    /**
     * Fetches the account's Instagram images page by page until the cap, the media count or the
     * last page is reached, then rebuilds source 4 from everything collected so far.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
        public WaitDialog progressDialog = null;
        public boolean success = true;
        @Override
        public void onPreExecute() {
            // Set before the dialog; only a successful onPostExecute clears it.
            instagramLoading = true;
            try {
                progressDialog = new WaitDialog(SelectMainDuplicationActivity.this);
                progressDialog.show();
            } catch (Exception ex) {
            }

        }
        @Override
        public Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> request = new ArrayList<RequestParam>();

                String tempResponse;
                // The first call reads media_count, used as the upper bound of the page loop.
                InstagramApiClient client = new InstagramApiClient(instagramSession);

                int photoCount=0;
                request.add(new ApiParam("fields", "account_type,id,media_count,username"));
                tempResponse = client.request("GET", "/me", request);

                if (!tempResponse.equals("")) {
                    JSONTokener jsonTokener = new JSONTokener(tempResponse);
                    JSONObject mediaData = (JSONObject) jsonTokener.nextValue();

                    if (mediaData.has("id")) {
                        mediaData.getString("id");
                    }
                    if (mediaData.has("media_count")) {
                        photoCount = mediaData.getInt("media_count");
                    }
                }

                request.clear();
                // Asks for 100 media per page with their children, URLs and timestamps.
                request.add(new ApiParam("limit", String.valueOf(100)));
                request.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                InstagramApiClient client2 = new InstagramApiClient(instagramSession);
                tempResponse = client2.request("GET", "/me/media", request);

                // Line breaks are stripped before the text is parsed.
                tempResponse = tempResponse.replace("\n", "").replace("\r", "");
                Boolean hasNext = false;
                do {
                    if (!tempResponse.equals("")) {
                        tempResponse = tempResponse.replace("\n", "").replace("\r", "");
                        JSONObject mediaData = null;
                        // Text that fails to parse leaves mediaData null, which ends the loop
                        // after this pass.
                        try {
                            mediaData = (JSONObject) ((new JSONTokener(tempResponse)).nextValue());
                        } catch (Exception ex) {
                        }

                        JSONObject mediaPagingData=null;
                        if (null!=mediaData) mediaPagingData = mediaData.optJSONObject("paging");

                        // The next page is fetched before this page is read, so at the loop's top
                        // tempResponse already holds the next page.
                        if (mediaPagingData != null && mediaPagingData.has("next")) {
                            hasNext = true;
                            String pagingUrl = mediaPagingData.getString("next");
                            tempResponse = FileDownloader.fetchString(SelectMainDuplicationActivity.this, pagingUrl);
                        } else {
                            hasNext = false;
                        }
                        JSONArray data =null;

                        int count = 0;
                        if (null!=mediaData) {
                            data = mediaData.getJSONArray("data");
                            count = data.length();
                        }

                        // Items are taken only while the URL count is below the cap.
                        if (instagramUrls.size()<maxInstagramPhotos) {
                            if (data!=null) {
                                for (int i = 0; i < count && instagramUrls.size()<maxInstagramPhotos; i++) {
                                    String innerId = data.getJSONObject(i).getString("id");
                                    // Skips an id already collected and reads the rest of the page,
                                    // so a later load adds only new items.
                                    if (instagramIds.contains(innerId)) {
                                        continue;
                                    }
                                    JSONObject media = data.getJSONObject(i);
                                    if (media.getString("media_type").equals("IMAGE")) {
                                        String innerMediaUrl = media.getString("media_url");
                                        // A URL seen before stops the reading of this page.
                                        if (instagramUrls.contains(innerMediaUrl)) break;
                                        instagramUrls.add(innerMediaUrl);
                                        // Only the image header is read, for its pixel size for
                                        // the size rules.
                                        int[] size = ImageUtils.readImageSize(innerMediaUrl);
                                        int innerImageWidth = size[0];
                                        instagramWidths.add(innerImageWidth);
                                        int innerImageHeight = size[1];
                                        instagramHeights.add(innerImageHeight);
                                        // The full media URL is also used as the thumbnail.
                                        String innerThumbUrl = innerMediaUrl;
                                        instagramThumbUrls.add(innerThumbUrl);

                                        String timeStamp = media.getString("timestamp");
                                        // The ISO timestamp becomes year.month.day text for the
                                        // photo's date.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date timeDate = format.parse(timeStamp);
                                        String date = new SimpleDateFormat("yyyy.MM.dd").format(timeDate);

                                        instagramDates.add(date);

                                        String mediaId = media.getString("id");
                                        instagramIds.add(mediaId);
                                    } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                        String timeStamp = media.getString("timestamp");
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        Date timeDate = format.parse(timeStamp);
                                        String date = new SimpleDateFormat("yyyy.MM.dd").format(timeDate);

                                        String albumId = media.getString("id");
                                        if (media.has("children")) {
                                            JSONArray children = media.getJSONObject("children").getJSONArray("data");
                                            for (int j = 0; j < children.length() && instagramUrls.size()<maxInstagramPhotos; j++) {
                                                JSONObject child = children.getJSONObject(j);
                                                child.getString("id");

                                                if (child.getString("media_type").equals("IMAGE")) {
                                                    String innerMediaUrl = child.getString("media_url");
                                                    if (instagramUrls.contains(innerMediaUrl)) break;
                                                    instagramUrls.add(innerMediaUrl);
                                                    int[] size = ImageUtils.readImageSize(innerMediaUrl);
                                                    int innerImageWidth = size[0];
                                                    instagramWidths.add(innerImageWidth);
                                                    int innerImageHeight = size[1];
                                                    instagramHeights.add(innerImageHeight);
                                                    String innerThumbUrl = innerMediaUrl;
                                                    instagramThumbUrls.add(innerThumbUrl);

                                                    instagramDates.add(date);

                                                    instagramIds.add(albumId + "_" + j);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hasNext = false;
                    }
                } while (instagramUrls.size()<maxInstagramPhotos && (instagramUrls.size() < photoCount && hasNext));
            } catch (Exception ex) {
                // Any failure marks the load unsuccessful, and onPostExecute then closes the
                // activity.
                success = false;
                ex.printStackTrace();
            }


            return 0L;
        }
        @Override
        public void onProgressUpdate(Integer... progress) {

        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null) progressDialog.dismiss();
                // On failure it shows the login problem toast and closes the activity.
                if (!success) {
                    Toast.makeText(SelectMainDuplicationActivity.this,
                            "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls==null) {
                    Log.d("Instagram","No Photos Available");
                } else {
                    // Rebuilds the source from all collected lists; each photo's id is its index.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                    SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                    for (int i=0;i<instagramUrls.size();i++) {
                        Log.d("Instagram","URL:" + instagramUrls.get(i));
                        ImageSources.Photo conPhoto = new ImageSources.Photo();
                        conPhoto.id = i;
                        conPhoto.mediaId = instagramIds.get(i);
                        conPhoto.url = instagramUrls.get(i);
                        conPhoto.previewUrl = instagramThumbUrls.get(i);
                        conPhoto.thumbnailUrl = instagramThumbUrls.get(i);
                        // The name is the URL without its query, minus its first seven characters,
                        // with each slash made an underscore, so an https URL leaves one leading
                        // underscore.
                        conPhoto.fileName = conPhoto.url.split("\\?")[0].substring(7).replace("/", "_");
                        // The extension is the text after the last dot of the URL without its
                        // query; a name ending ".jpg" gives "jpg".
                        conPhoto.extension = conPhoto.url.split("\\?")[0].substring(conPhoto.url.split("\\?")[0].lastIndexOf(".")+1);
                        conPhoto.width = instagramWidths.get(i);
                        conPhoto.height = instagramHeights.get(i);
                        conPhoto.date = instagramDates.get(i);

                        SelectedPhotos.sources.elementAt(instagramSource).photos.add(conPhoto);
                    }

                    // Resets the rows to cover the whole rebuilt source.
                    visiblePositions.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        visiblePositions.add(i);
                    }
                    sortPhotos(0);

                    instagramLoading = false;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCancelled() {

        }
    }


    /**
     * Fills selectedGroup in the background: it adds qualifying photos, and stops on a
     * low-resolution photo that needs confirming; that dialog's dismiss starts a fresh task, so
     * runs chain until remainingCount reaches 0.
     */
    public class PhotoSelectTask extends AsyncTask<Void, Void, Void> {
        public ImageWarningDialog pendingDialog;
        // Photos picked in the background, added to the selection on the UI thread afterwards.
        private final ArrayList<SelectedPhotos.SelectedPhoto> pendingSelected = new ArrayList<>();
        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading)
                    .setVisibility(View.VISIBLE);
            pendingDialog =  new ImageWarningDialog(SelectMainDuplicationActivity.this);
            pendingDialog.fromSns = false;
            pendingDialog.minWidth = minWidth;
            pendingDialog.minHeight = minHeight;
            pendingDialog.pendingPhoto = null;
            pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A confirmed photo is added with lowResolution set, and applyToAll switches
                    // the rest of the fill to auto mode.
                    if (((ImageWarningDialog) dialog).confirmed) {
                        PhotoStore.PhotoEntry photo = ((ImageWarningDialog) dialog).pendingPhoto;
                        photo.selected = true;
                        photo.selectCount++;

                        SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                        selectedPhoto.slot = SelectedPhotos.selected.size();
                        selectedPhoto.sourceType = (sourceType);
                        selectedPhoto.photoId = ((ImageWarningDialog) dialog).pendingPhoto.id;
                        selectedPhoto.lowResolution = true;
                        SelectedPhotos.selected.add(selectedPhoto);

                        if (((ImageWarningDialog) dialog).applyToAll) {
                            autoSelecting = true;
                        } else {

                            autoSelecting = false;
                        }
                    }
                    // The photo shown is consumed either way, since the loop broke without
                    // counting it, and the next task resumes at the following row.
                    remainingCount--;
                    new PhotoSelectTask().execute();
                }
            });
        }
        @Override
        public Void doInBackground(Void... params) {

            SelectedPhotos.SelectedPhoto selectedPhoto ;
            PhotoStore.PhotoEntry photo;
            ImageSources.Photo shared;
            String fileName = "";
            int w = 0, h = 0;
            long fileSize = 0;
            String ext = "";
            // A full selection makes the run add nothing.
            if (SelectedPhotos.selected.size() != maxCount) {
                while (remainingCount > 0) {
                    // Rows are consumed from the front: a group of 5 with remainingCount 5 reads
                    // row 0, with 2 left it reads row 3.
                    int itemPos = selectedGroup.selectedIndices.size()-remainingCount;


                    // selectedIndices hold adapter positions, whose data leads to the store index.
                    int position = adapter.getData().get(selectedGroup.selectedIndices.get(itemPos).intValue()).data;
                    shared = null;
                    photo = null;
                    Boolean enabled = null;
                    selectedPhoto = new SelectedPhotos.SelectedPhoto();
                    int selectedSource = sourceType;
                    selectedPhoto.sourceType = (selectedSource);
                    if (selectedSource == 0) {
                        photo = PhotoStore.photos.elementAt(position);
                        selectedPhoto.photoId = (photo.id);
                        enabled = photo.visible;
                    } else {
                        shared = SelectedPhotos.sources.elementAt(selectedSource).photos.elementAt(position);
                        selectedPhoto.photoId = (shared.id);
                    }


                    // Hidden photos are skipped and counted as consumed.
                    if (enabled!=null && enabled==false) {
                        remainingCount--;
                        continue;
                    }

                    // A photo already in the selection is skipped.
                    int alreadySelectedIndex = SelectedPhotos.indexOf(SelectedPhotos.selected,selectedPhoto);

                    if (alreadySelectedIndex<0) {
                        // Loads the local size on first use, as a tap does.
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadSize();
                            photo.orientation = ImageUtils.readOrientation(photo.path);
                        }
                        w = photo.width;
                        h = photo.height;
                        int orientation = FileDownloader.getRotation(photo.path);
                        if (90 == orientation || 270 == orientation) {
                            if (photo.width > photo.height) {
                                int temp = w;
                                w = h;
                                h = temp;
                            }
                        }

                        // SNS photos get the size limit, so they never fail the size rule.
                        fileSize = 31457280;
                        if (selectedPhoto.sourceType == 0) {
                            ext = photo.extension;
                            fileSize = photo.fileSize;
                            fileName = photo.path;
                        } else {
                            ext = shared.extension;
                            w = shared.width;
                            h = shared.height;
                            fileName = shared.url;
                        }
                        // A negative side makes the extension rule fail.
                        if (w < 0 || h < 0) ext = "UNKNOWN";

                        // w becomes the longer side, h the shorter one
                        int tempW = Math.max(w, h);
                        int tempH = Math.min(w, h);

                        w = tempW;
                        h = tempH;
                        // In auto mode any failing photo is silently skipped, except a
                        // low-resolution one under allowLow, which is added with lowResolution
                        // set.
                        if (autoSelecting) {
                            if (!(ext.toLowerCase().equals("jpg")
                                    || ext.toLowerCase().equals("jpeg")
                                    || ext.toLowerCase().equals("png")
                                    || ext.toLowerCase().equals("heic")
                                    || ext.toLowerCase().equals("heif"))
                            ) {
                                remainingCount--;
                                continue;
                            }
                            if (h > 13000
                                    || w > 13000) {
                                remainingCount--;
                                continue;
                            }

                            if (fileSize > 31457280) {
                                remainingCount--;
                                continue;
                            }
                            if (h < minWidth
                                    || w < minHeight) {
                                if (!allowLow) {
                                    remainingCount--;
                                    continue;
                                }
                                selectedPhoto.lowResolution = true;
                            }

                            if (selectedPhoto.sourceType == 0) {
                                photo.selected = true;
                                photo.selectCount++;
                            } else {
                                shared.selectCount++;
                            }

                            // slot counts pending entries too, as they are appended after the
                            // current selection in this order.
                            selectedPhoto.slot = SelectedPhotos.selected.size() + pendingSelected.size();
                            pendingSelected.add(selectedPhoto);

                            remainingCount--;
                            // Stops once the selection plus pending entries reach maxCount.
                            if (SelectedPhotos.selected.size() + pendingSelected.size()==maxCount) break;
                        } else {

                            // In interactive mode extension, 13000-pixel and size failures are
                            // silently skipped; a low-resolution photo stops the loop for a dialog
                            // under allowLow and is skipped without it.
                            if (!(ext.toLowerCase().equals("jpg")
                                    || ext.toLowerCase().equals("jpeg")
                                    || ext.toLowerCase().equals("png")
                                    || ext.toLowerCase().equals("heic")
                                    || ext.toLowerCase().equals("heif"))) {

                            } else if (h <= 13000
                                    && w <= 13000) {
                                if (fileSize > 31457280) {
                                } else {
                                    if (h<minWidth
                                            || w<minHeight) {
                                        if (allowLow) {
                                            pendingDialog.pendingPhoto = photo;
                                            // The dialog gets the shorter side as width and the
                                            // longer as height, as the tap dialog does.
                                            pendingDialog.imageWidth = h;
                                            pendingDialog.imageHeight = w;
                                            pendingDialog.paths.add(fileName);
                                            pendingDialog.reasons.add("LOW");
                                            // Breaking here leaves remainingCount unchanged; the
                                            // dialog's dismiss consumes this photo.
                                            break;
                                        }
                                    } else {
                                        if (selectedPhoto.sourceType == 0) {
                                            photo.selected = true;
                                            photo.selectCount++;
                                        } else {
                                            shared.selectCount++;
                                        }

                                        selectedPhoto.slot = SelectedPhotos.selected.size() + pendingSelected.size();
                                        pendingSelected.add(selectedPhoto);

                                        remainingCount--;
                                        if (SelectedPhotos.selected.size() + pendingSelected.size()==maxCount) break;
                                        continue;
                                    }
                                }
                            }
                            // Counts a skipped photo as consumed.
                            remainingCount--;
                        }
                    } else {
                        remainingCount--;
                    }

                }
            }
            return null;
        }
        @Override
        public void onPostExecute(Void p) {
            // Pending photos join the selection on the UI thread in the order they were picked.
            SelectedPhotos.selected.addAll(pendingSelected);
            SelectMainDuplicationActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);

            // A stashed photo means the loop stopped for confirmation, so the dialog is shown.
            if (pendingDialog.pendingPhoto!=null) {
                pendingDialog.show();
            }
            // When the group is done or the selection is full, auto mode ends and the header is
            // rechecked through its first row's count before redrawing.
            if (remainingCount==0 || SelectedPhotos.selected.size()==maxCount) {
                autoSelecting = false;
                updateGroupChecked(items.get(selectedGroup.selectedIndices.get(0)).count);
                refreshList();
            }
        }
    }
}
