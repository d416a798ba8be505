/*
 * Shows a dialog-style, swipeable gallery of photos picked out by index from either the local
 * photo store or an SNS source, and lets the user add or remove each one from the shared
 * SelectedPhotos.selected list. onCreate reads the list and its limits from the launching Intent,
 * then builds an ImageAdapter whose getView binds each page and attaches the select button's click
 * handler. That handler performs every validation (format, pixel size, file size, minimum
 * resolution) and either adds the photo directly or defers to an ImageWarningDialog whose dismiss
 * listener finishes the add. When the caller passes a slot grid ("SelectStatus"), each selection
 * also claims the first free slot, and that grid is returned as the Activity result on back or
 * close.
 */
package fenralix.app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ImageWarningDialog;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import app.photoframe.model.IntPair;

import app.aluminum.util.MathHelper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.OneFlingGallery;

/**
 * Arrow buttons move currentPosition and reselect the gallery; the select button on each page
 * edits the selection list and the slot grid, which the activity shares with its adapter.
 */
public class ImageZoomViewerAiroActivity extends PhotoActivity implements View.OnClickListener {
    /**
     * Fallback for every int extra read in onCreate; for maxImageCount it also means no selection
     * limit, since the limit checks skip it.
     */
    public static final int DEFAULT_VALUE = 0;
    public ImageZoomViewerAiroActivity.ImageAdapter adapter;
    public OneFlingGallery gallery;
    /**
     * Gallery index of the photo whose id matched the "Sel" extra, or 0 when none matched; the
     * arrow buttons change it without bounds checks.
     */
    public int currentPosition = 0;
    public int maxImageCount = DEFAULT_VALUE;
    /**
     * Indices into PhotoStore.photos (sourceType 0) or into the SNS source's photo list;
     * ImageAdapter holds this same list reference after refreshAdapter.
     */
    public ArrayList<Integer> imageIds = new ArrayList<>();
    /**
     * Slot grid indexed [page][slot]; true means a selected photo occupies that slot, and a
     * SelectedPhoto's page and slot fields point back into it.
     */
    public ArrayList<ArrayList<Boolean>> selectStatus = new ArrayList<>();
    /**
     * Per-slot minimum sizes parallel to selectStatus, with IntPair.first compared to width and
     * second to height.
     */
    public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<>();
    /**
     * Single minimum size used only when no slot grid was supplied; the slot branch shadows these
     * with per-slot values.
     */
    public int minWidth = 0;
    public int minHeight = 0;
    /**
     * Chooses between slot-grid mode and flat-list mode in the select handler and in
     * onBackPressed.
     */
    public boolean hasSelectStatus = false;
    public boolean allowException = true;
    public int selectedId;
    /**
     * 0 means local photos; any other value is the index of the SNS source in
     * SelectedPhotos.sources and is also used to index StoragePaths.sharePlatformDirs.
     */
    public int sourceType;
    /**
     * Picasso transformation that scales each image to 300dp wide while keeping its aspect ratio.
     */
    public Transformation thumbnailTransformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = ImageUtils.dpToPx(ImageZoomViewerAiroActivity.this, 300.0f);
            // Height follows the aspect ratio, e.g. a 1200x900 source with a 900px target gives
            // 900 / 1200 * 900 = 675.
            int targetHeight = (int)(targetWidth / (float)source.getWidth() * source.getHeight());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            // Picasso expects the input to be recycled when a new bitmap is returned, but
            // createScaledBitmap can hand back the same object, which must then stay alive.
            if (scaledBitmap != source) {
                source.recycle();
            }
            return scaledBitmap;
        }

        @Override
        public String key() {
            // Constant key, so Picasso treats every use of this transformation as the same one
            // when it builds cache keys.
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_image_zoom_airo_viewer);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        Intent intent = getIntent();
        // The "FromSNS" extra becomes the source index, so a missing extra falls back to local
        // photos.
        sourceType = intent.getIntExtra("FromSNS", DEFAULT_VALUE);
        maxImageCount = intent.getIntExtra("IMG_COUNT", DEFAULT_VALUE);
        imageIds = (ArrayList)intent.getSerializableExtra("ImageList");
        selectStatus = (ArrayList)intent.getSerializableExtra("SelectStatus");
        // A missing "SelectStatus" extra switches the activity into flat-list mode with no page or
        // slot bookkeeping.
        if (selectStatus == null) {
            hasSelectStatus = false;
        } else {
            hasSelectStatus = true;
        }
        minSizes = (ArrayList)intent.getSerializableExtra("MinWidHet");
        selectedId = intent.getIntExtra("Sel", DEFAULT_VALUE);
        minWidth = intent.getIntExtra("MIN_WIDTH", DEFAULT_VALUE);
        minHeight = intent.getIntExtra("MIN_HEIGHT", DEFAULT_VALUE);
        allowException = intent.getBooleanExtra("ALLOW_EXCEPTION", true);
        // Linear search for the starting page; if the id is absent, currentPosition keeps its
        // initial 0.
        for (int i = 0; i < imageIds.size(); i++) {
            if (selectedId == imageIds.get(i)) {
                currentPosition = i;
                break;
            }
        }
        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnGoPrev).setOnClickListener(this);
        findViewById(R.id.btnGoNext).setOnClickListener(this);
        gallery = ((OneFlingGallery)findViewById(R.id.gallery));
        gallery.setAlwaysDrawnWithCacheEnabled(true);
        gallery.setOnItemSelectedListener(new DesignListLoader(this));
        // The adapter must exist before scrollToPosition, which calls notifyDataSetChanged on it.
        refreshAdapter();
        scrollToPosition(currentPosition);
    }

    @Override
    public void onBackPressed() {
        // The caller gets the updated slot grid back only when it supplied one; in both cases the
        // result is RESULT_OK.
        if (hasSelectStatus) {
            Intent intent = new Intent();
            intent.putExtra("SelectStatus", selectStatus);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        // The close button goes through onBackPressed so that it sets the same result as the
        // system back key.
        switch (v.getId()) {
            case R.id.btnClose:
                onBackPressed();
                break;

            case R.id.btnGoPrev:
                // No range check here, so stepping past either end passes an out-of-range index to
                // the gallery.
                currentPosition--;
                scrollToPosition(currentPosition);
                break;

            case R.id.btnGoNext:
                currentPosition++;
                scrollToPosition(currentPosition);
                break;

            default:
                break;
        }
    }

    /**
     * Selecting a position and then notifying makes the visible pages rebind and pick up current
     * selection state.
     */
    public final void scrollToPosition(int position) {
        if (gallery != null) {
            gallery.setSelection(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter lazily on the first call; later calls only rebind, because the adapter
     * reads the same imageIds list.
     */
    public final void refreshAdapter() {
        if (adapter == null) {
            adapter = new ImageAdapter(this, imageIds);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads an SNS photo into a local file when that file does not already exist, showing the
     * applyLayout view while the download runs.
     */
    public class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        public String remoteUrl;
        public String localPath;

        public FileDownloadTask(String url, String path) {
            remoteUrl = url;
            localPath = path;
        }
        @Override
        public void onPreExecute() {
            // The overlay lookup is guarded because the inflated layout may not contain
            // applyLayout.
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            File file = new File(localPath);
            // An existing local copy is reused, so repeated selections of the same photo do not
            // download it again.
            if (! file.exists()) {
                FileDownloader.download(remoteUrl, localPath);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Refreshes the pages once the download finishes; the runOnUiThread block below calls
            // refreshAdapter again.
            refreshAdapter();

            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            });
        }
    }

    /**
     * Binds each gallery page to its photo and its select button; the counts and items come from
     * the index list passed in.
     */
    public class ImageAdapter extends BaseAdapter {
        public Context context;
        public ImageLoader imageLoader = ImageLoader.getInstance();
        public DisplayImageOptions displayOptions;
        public ArrayList<Integer> imageIds;

        public ImageAdapter(Context c, ArrayList<Integer> imageIds) {
            this.context = c;
            this.imageIds = imageIds;
            // Loader options: stub and placeholder drawables, no memory or disk caching, EXIF
            // rotation applied, and ARGB_8888 bitmaps.
            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
            displayOptionsBuilder.showImageOnLoading(R.drawable.stub);
            displayOptionsBuilder.showImageForEmptyUri(R.drawable.no_image_camera);
            displayOptionsBuilder.showImageOnFail(R.drawable.no_image_camera);
            displayOptionsBuilder.cacheInMemory(false);
            displayOptionsBuilder.cacheOnDisk(false);
            displayOptionsBuilder.considerExifParams(true);
            displayOptionsBuilder.resetViewBeforeLoading(true);
            displayOptionsBuilder.delayBeforeLoading(3);
            displayOptionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptionsBuilder.displayer(new SimpleBitmapDisplayer());
            displayOptionsBuilder.handler(new Handler());
            displayOptions = displayOptionsBuilder.build();

            // Initialises the global ImageLoader singleton with these options, a weak-reference
            // memory cache and a 100 * 1024 * 1024 = 104857600-byte disk cache.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context.getApplicationContext());
            config.defaultDisplayImageOptions(displayOptions);
            config.memoryCache(new WeakMemoryCache());
            config.diskCacheSize(100 * 1024 * 1024);
            imageLoader.init(config.build());
            FileDownloader.dpToPx(c, 18.0f);
        }

        @Override
        public int getCount() {
            return imageIds.size();
        }

        @Override
        public Object getItem(int position) {
            return imageIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled page views are reused; a new view is inflated only when none is supplied.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.item_zoom_image, null);
            }
            String path;
            final Long photoId;
            if (sourceType == 0) {
                // local photos
                final PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(imageIds.get(position));
                path = "file://" + entry.path;
                photoId = entry.id;
            } else {
                // sns photos

                final ImageSources.Photo photoSource = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIds.get(position));
                path = photoSource.path;
                photoId = photoSource.id;
            }
            // Picasso loads the image through thumbnailTransformation, with no completion
            // callback.
            RequestCreator ir = Picasso.with(context).load(path);
            ir.transform(thumbnailTransformation);
            ir.into((ImageView)convertView.findViewById(R.id.iv_image), null);

            final Button select = (Button)convertView.findViewById(R.id.bv_select);
            ArrayList<SelectedPhotos.SelectedPhoto> selects = SelectedPhotos.selected;
            // Linear scan for a selected entry with the same photo id and the same sourceType; ind
            // stays -1 when none matches.
            int ind = -1;
            for (int i = 0; i< selects.size(); i++) {
                if (selects.get(i).photoId.equals(photoId) && selects.get(i).sourceType == sourceType) {
                    ind = i;
                    break;
                }
            }
            View v_selected = convertView.findViewById(R.id.iv_fill);
            View v_unSelected = convertView.findViewById(R.id.iv_close);
            // Both overlay views and the button's colour and label switch between the selected and
            // unselected looks.
            if (ind >= 0) {
                v_selected.setVisibility(View.VISIBLE);
                v_unSelected.setVisibility(View.VISIBLE);
                select.setBackgroundResource(R.drawable.btn_red_radius);
                select.setText("선택취소");
            } else {
                v_selected.setVisibility(View.GONE);
                v_unSelected.setVisibility(View.GONE);
                select.setBackgroundResource(R.drawable.btn_purple_radius);
                select.setText("사진선택");
            }
            // The position is stored on the button and read back in the handler, because this page
            // view is reused for other positions.
            select.setTag(position);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = (Integer)v.getTag();
                    int width = 0;
                    int height = 0;
                    PhotoStore.PhotoEntry entry = null; // local source
                    ImageSources.Photo photoSource = null; // sns source
                    // Builds a lookup key holding only sourceType and photoId, used to find an
                    // existing selection; when nothing is found it becomes the new entry.
                    SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
                    selectedPhoto.sourceType = sourceType;
                    if (sourceType == 0) {
                        // local photo
                        entry = PhotoStore.photos.elementAt(ImageZoomViewerAiroActivity.this.imageIds.get(pos));
                        selectedPhoto.photoId = entry.id;
                    } else {
                        // sns
                        photoSource = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(ImageZoomViewerAiroActivity.this.imageIds.get(pos));
                        selectedPhoto.photoId = photoSource.id;
                    }
                    // A match means the click undoes the selection: the entry is removed, and in
                    // slot mode its page and slot are cleared.
                    int removeInd = SelectedPhotos.indexOf(SelectedPhotos.selected, selectedPhoto);
                    if (removeInd >= 0) {
                        SelectedPhotos.SelectedPhoto removePhoto = SelectedPhotos.selected.get(removeInd);
                        SelectedPhotos.remove(SelectedPhotos.selected, removePhoto);
                        if (hasSelectStatus) {
                            if (removePhoto.sourceType == 0) {
                                entry.selected = false;
                            } else {
                                Objects.requireNonNull(photoSource);
                            }
                            // Frees the slot recorded on the removed photo so that a later
                            // selection can claim it again.
                            selectStatus.get(removePhoto.page).set(removePhoto.slot, false);
                        }
                    } else {
                        // Local photos load their size and format lazily when either size is 0;
                        // for EXIF rotations of 90 or 270 a landscape size is swapped to portrait.
                        if (entry != null) {
                            if (entry.width == 0 || entry.height == 0) {
                                entry.loadSize();
                                entry.extension = ImageUtils.readFormat(entry.path);
                            }
                            width = entry.width;
                            height = entry.height;
                            int ort = FileDownloader.getRotation(entry.path);
                            if (90 == ort || 270 == ort) {
                                if (entry.width > entry.height) {
                                    width = entry.height;
                                    height = entry.width;
                                }
                            }
                        }

                        String format;
                        String thumb;
                        long size;
                        // Format, thumbnail path and byte size come from the photo's store; SNS
                        // photos also start downloading a local copy, named after the platform
                        // directory and file name with "_.jpg" appended.
                        if (selectedPhoto.sourceType == 0) {
                            if (entry.width == 0 || entry.height == 0) {
                                entry.loadSize();
                                entry.extension = ImageUtils.readFormat(entry.path);
                            }
                            format = entry.extension;
                            thumb = entry.path;
                            size = entry.fileSize;
                        } else {
                            width = photoSource.width;
                            height = photoSource.height;
                            format = photoSource.extension;
                            thumb = photoSource.path;
                            String filePath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photoSource.fileName;
                            FileDownloadTask dt = new FileDownloadTask(photoSource.url, MathHelper.concat(filePath, "_.jpg"));
                            dt.execute();
                            // SNS photos get exactly 30 * 1024 * 1024 = 31457280 bytes, so the
                            // strictly-greater size check below never fires for them.
                            size = 30 * 1024 * 1024;
                        }
                        // A negative dimension forces the format to "UNKNOWN", which then fails
                        // the format check.
                        if (width < 0 || height < 0) format = "UNKNOWN";

                        // Once the list already holds maxImageCount photos, further adds stop here
                        // with a message that asks for that many photos.
                        if (maxImageCount != DEFAULT_VALUE && SelectedPhotos.selected.size() == maxImageCount) {
                            showMessageDialog(maxImageCount + "장의 사진을 선택해 주십시오.");
                            return;
                        }

                        // Slot mode: the photo is placed in the first free slot and checked
                        // against that slot's own minimum size.
                        if (hasSelectStatus) {
                            // find the first slot that is not filled yet
                            boolean flag = true;
                            int finalRow = 0;
                            int finalCol = 0;
                            // Scans row by row and column by column and stops at the first false
                            // entry; if every slot is full, row 0 and column 0 are used.
                            for (int row = 0; row < selectStatus.size(); row++) {
                                for (int col = 0; col < selectStatus.get(row).size(); col++) {
                                    if (! selectStatus.get(row).get(col)) {
                                        finalRow = row;
                                        finalCol = col;
                                        flag = false;
                                        break;
                                    }
                                }
                                if (! flag) break;
                            }
                            final int row = finalRow;
                            final int col = finalCol;
                            // These locals hide the activity-wide minWidth and minHeight for the
                            // rest of this branch.
                            int minWidth = minSizes.get(row).get(col).first;
                            int minHeight = minSizes.get(row).get(col).second;
                            ImageWarningDialog warningDialog;
                            warningDialog = new ImageWarningDialog(ImageZoomViewerAiroActivity.this);
                            // The dialog gets the image's size and the slot's minimum, and
                            // allowException is passed on to it.
                            warningDialog.fromSns = (selectedPhoto.sourceType != 0);
                            warningDialog.minWidth = minWidth;
                            warningDialog.minHeight = minHeight;
                            warningDialog.imageWidth = width;
                            warningDialog.imageHeight = height;
                            warningDialog.allowException = allowException;
                            final PhotoStore.PhotoEntry tmpEntry = entry;
                            final ImageSources.Photo tmpPhotoSource = photoSource;
                            final SelectedPhotos.SelectedPhoto photo = selectedPhoto;
                            // The dialog path finishes the selection only when the user confirms,
                            // marking the photo lowResolution and claiming the chosen slot; the
                            // pages are rebound in either case.
                            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface p1) {
                                    if (((ImageWarningDialog)p1).confirmed) {
                                        if (photo.sourceType == 0) {
                                            tmpEntry.selected = true;
                                        } else {
                                            Objects.requireNonNull(tmpPhotoSource);
                                        }
                                        photo.page = row;
                                        photo.slot = col;
                                        photo.lowResolution = true;
                                        SelectedPhotos.selected.add(photo);
                                        selectStatus.get(row).set(col, true);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Checks run in a fixed order (format, then either side over 13000,
                            // then size over 31457280 bytes, then below minimum), and each failing
                            // check shows the dialog with one reason tag and returns.
                            if (! format.toLowerCase().equals("jpg") && ! format.toLowerCase().equals("jpeg")
                                    && ! format.toLowerCase().equals("png") && ! format.toLowerCase().equals("heic") && ! format.toLowerCase().equals("heif")) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("PNG");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            // The size limit applies to each side separately; a 12000x14000 image
                            // fails because its height is above 13000.
                            if (width > 13000 || height > 13000) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("HIGH");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            if (size > 30 * 1024 * 1024) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("SIZE");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            // With a slot minimum of 1000x800, a 1200x700 image fails here because
                            // its height is below 800.
                            if (width < minWidth || height < minHeight) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("LOW");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            // Reached only when every check passed, so the photo is added
                            // directly, with lowResolution false, and its slot is marked as
                            // filled.
                            if (selectedPhoto.sourceType == 0) {
                                entry.selected = true;
                            } else {
                                Objects.requireNonNull(photoSource);
                            }
                            selectedPhoto.page = row;
                            selectedPhoto.slot = col;
                            selectedPhoto.lowResolution = false;
                            SelectedPhotos.selected.add(selectedPhoto);
                            selectStatus.get(row).set(col, true);
                        } else {
                            // Flat mode puts the shorter side in width before comparing, so a
                            // 4000x3000 image is checked as 3000x4000 against minWidth and
                            // minHeight.
                            if (width > height) {
                                int tmp = height;
                                height = width;
                                width = tmp;
                            }
                            ImageWarningDialog warningDialog = new ImageWarningDialog(ImageZoomViewerAiroActivity.this);
                            warningDialog.fromSns = (selectedPhoto.sourceType != 0);
                            warningDialog.minWidth = minWidth;
                            warningDialog.minHeight = minHeight;
                            warningDialog.imageWidth = width;
                            warningDialog.imageHeight = height;
                            warningDialog.allowException = allowException;
                            final PhotoStore.PhotoEntry tmpEntry = entry;
                            final ImageSources.Photo tmpPhotoSource = photoSource;
                            final SelectedPhotos.SelectedPhoto photo = selectedPhoto;
                            // Unlike slot mode, this listener rebinds the pages only on
                            // confirmation and records no page or slot.
                            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface p1) {
                                    if (((ImageWarningDialog)p1).confirmed) {
                                        if (photo.sourceType == 0) {
                                            tmpEntry.selected = true;
                                        } else {
                                            Objects.requireNonNull(tmpPhotoSource);
                                        }
                                        photo.lowResolution = true;
                                        SelectedPhotos.selected.add(photo);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // Same validation order and reason tags as in slot mode, but measured
                            // against the activity-wide minimum size.
                            if (! format.toLowerCase().equals("jpg") && ! format.toLowerCase().equals("jpeg")
                                    && ! format.toLowerCase().equals("png") && ! format.toLowerCase().equals("heic") && ! format.toLowerCase().equals("heif")) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("PNG");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            if (width > 13000 || height > 13000) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("HIGH");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            if (size > 30 * 1024 * 1024) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("SIZE");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            if (width < minWidth || height < minHeight) {
                                warningDialog.paths.add(thumb);
                                warningDialog.reasons.add("LOW");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                                return;
                            }
                            if (selectedPhoto.sourceType == 0) {
                                entry.selected = true;
                            } else {
                                Objects.requireNonNull(photoSource);
                            }
                            // Direct add in flat mode; the photo's page and slot fields are left
                            // unset.
                            SelectedPhotos.selected.add(selectedPhoto);
                        }
                        // In single-photo mode a direct add closes the viewer at once; the dialog
                        // paths returned earlier and leave it open.
                        if (maxImageCount == 1 && SelectedPhotos.selected.size() == 1) {
                            onBackPressed();
                            return;
                        }
                    }
                    // Rebinds the pages so that the button label and the overlays show the new
                    // selection state.
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }
}
