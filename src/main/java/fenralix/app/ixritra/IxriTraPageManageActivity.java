/*
 * Shows the pages of a photo book as thumbnails in a draggable grid, with the back, save and
 * cancel buttons wired to listener classes. Start-up goes through three handlers. initHandler
 * polls until the grid has a width. stateHandler then swaps the main layout for a loading layout
 * and starts one PageLoadTask per entry of the static IxriTraCurlActivity.pageViews.
 * progressHandler receives each finished page count. Each task renders its page off the UI thread
 * with renderPage, at one fifth of the page's stored size, and puts the result into its grid cell.
 * When the count reaches the number of pages, stateHandler shows the grid again.
 */
package fenralix.app.ixritra;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.morako.ui.dragablegrid.DraggableGridView;

import app.book.model.AlbumLayout;
import app.book.model.BookAssets;
import app.book.model.PageView;

import app.ixritra.ui.IndexHelper;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import ixritra.ui.CancelPageManageListener;
import ixritra.ui.CloseActivityClickListener;
import ixritra.ui.ConfirmReorderListener;
import ixritra.ui.GuideDialog;
import ixritra.ui.PageDragListener;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Page data comes from IxriTraCurlActivity.pageViews. The book-wide values used in rendering
 * (cover flag, cover texts, layout mode) come from the ixriTra object passed in the intent.
 */
public class IxriTraPageManageActivity extends PhotoActivity {
    public DraggableGridView pageGrid;
    /**
     * Decoded once in onCreate and reused by every renderPage call: coverShadow for pages of type
     * 1, pageShadow for all others.
     */
    public Bitmap coverShadow;
    public Bitmap pageShadow;
    /**
     * Starts empty and is handed to IndexHelper.addIndex on each step of the page-loading loop.
     */
    public ArrayList<Integer> pageOrder = new ArrayList<>();
    /**
     * Read from the "PHOTO_BOOK" intent extra in onCreate; renderPage dereferences it for cover
     * items and the cover shadow, so it must be set before any task runs.
     */
    public AlbumLayout ixriTra = null;
    /**
     * Message 0 starts the layout wait in m_InitCallback.
     */
    public final Handler initHandler;
    /**
     * Receives finished page counts; handled by ProgressCallback.
     */
    public final Handler progressHandler;
    /**
     * Drives the screen through states 0 (show loading), 1 (start page tasks) and 2 (show grid).
     */
    public final Handler stateHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_photomanage);
        ixriTra = (AlbumLayout) getIntent().getSerializableExtra("PHOTO_BOOK");
        pageGrid = (DraggableGridView) findViewById(R.id.dragableGrid);

        // Decoded here on the UI thread, so the background renders only read them.
        coverShadow = BitmapFactory.decodeResource(this.getResources(), R.drawable.thema_cover_shadow);
        pageShadow = BitmapFactory.decodeResource(this.getResources(), R.drawable.thema_page_shadow);

        ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
        // Glide loads the loading_icon raw resource into imgLoading, which is visible while pages
        // render.
        com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(imageViewTarget);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new CloseActivityClickListener(this));
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new ConfirmReorderListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CancelPageManageListener(this));
        // Rearrangements made by dragging in the grid are reported to PageDragListener.
        pageGrid.setOnRearrangeListener(new PageDragListener(this));

        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        // The preference defaults to true, so the guide is shown until the user dismisses it with
        // neverShowAgain set.
        if (prefs.getBoolean("photo_manage_guide", true)) {
            GuideDialog guide = new GuideDialog(this, "IxriTra");
            guide.show();
            // Initialisation waits for this dismissal, so page loading never starts underneath the
            // guide dialog.
            guide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((GuideDialog) dialog).neverShowAgain) {
                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                        editor.putBoolean("photo_manage_guide", false);
                        // commit writes synchronously, so the flag is stored before loading
                        // begins.
                        editor.commit();
                    }

                    // Runs whether or not the box was ticked; while the guide is shown, this is
                    // the only path that starts initialisation.
                    initHandler.sendEmptyMessage(0);
                }
            });
        } else {
            // With the guide turned off, initialisation starts straight away.
            initHandler.sendEmptyMessage(0);
        }
    }

    private final Vector<AsyncTask> pageLoadTasks = new Vector<>();

    /**
     * Raw AsyncTask that renders one page thumbnail in the background and fills one grid cell with
     * it. The ImageView is held weakly, so a pending task does not keep a removed view alive.
     */
    public class PageLoadTask extends AsyncTask {
        public final WeakReference<ImageView> imageRef;
        public int pageIndex;

        public PageLoadTask(ImageView imgView, int pageIndex) {
            imageRef = new WeakReference<>(imgView);
            this.pageIndex = pageIndex;
        }

        @Override
        public Object doInBackground(Object[] pages) {
            getContentResolver();
            return renderPage(((PageView[]) pages)[0], pageIndex);
        }

        @Override
        public void onPostExecute(Object obj) {
            Bitmap bitmap = (Bitmap) obj;
            // A cancelled task, like a null render, shows the no_image placeholder instead of its
            // bitmap.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageRef != null) {
                ImageView imageView = imageRef.get();
                // If the view has already been collected, nothing is drawn, but progress is still
                // reported below.
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.no_image));
                    }
                }
            }
            // Reports pageIndex + 1, so the task for the last page posts exactly pageViews.size(),
            // which ProgressCallback treats as completion. Under AsyncTask's default serial
            // executor, tasks finish in the order they were started, so that task is also the last
            // to finish.
            progressHandler.sendEmptyMessage(pageIndex+1);
        }
    }

    private final Handler.Callback m_InitCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // wait until the grid has been laid out
            if (pageGrid.getWidth() <= 0) {
                initHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                // Hands over to state 0 only once the grid has a positive width; otherwise the
                // check repeats every 50 ms.
                stateHandler.sendEmptyMessage(0);
            }

            return true;
        }

    };

    /**
     * State 0 shows the loading layout and then queues state 1 as a separate message. The layout
     * change is therefore applied before the tasks are started.
     */
    private final Handler.Callback m_StateCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    findViewById(R.id.layoutMain).setVisibility(View.GONE);
                    findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
                    stateHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    // Resets the progress text to 0 before any task reports.
                    progressHandler.sendEmptyMessage(0);
                    int pageIndex = 0;

                    // Each pass adds a cell and a task for the current pageIndex. The next index
                    // comes from IndexHelper.addIndex, which is also handed pageOrder, and the
                    // loop ends once that index reaches pageViews.size().
                    while (pageIndex < IxriTraCurlActivity.pageViews.size()) {
                        final ImageView img = new ImageView(IxriTraPageManageActivity.this);
                        // The cell is added empty; its task fills it later on the UI thread.
                        pageGrid.addView(img);

                        PageLoadTask task = new PageLoadTask(img, pageIndex);
                        // execute uses AsyncTask's default serial executor, so pages render one at
                        // a time in the order they were started.
                        task.execute(new PageView[]{IxriTraCurlActivity.pageViews.get(pageIndex)});

                        pageIndex = IndexHelper.addIndex(pageIndex, pageOrder, pageIndex, 1);
                    }
                    break;
                case 2:
                    // Both views are looked up again and switched only when both are present.
                    if (
                            findViewById(R.id.layoutMain) != null
                                    && findViewById(R.id.layoutLoading) != null
                    ) {
                        findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        loadingHandler.removeMessages(0);
                    }
                    break;
            }

            return true;
        }

    };

    /**
     * The handlers are built here rather than at their declarations. The callback fields are field
     * initialisers, which run before this body, so m_InitCallback and m_StateCallback are already
     * set. Each Handler binds to the looper of the thread that constructs the activity, so every
     * callback runs on that thread.
     */
    public IxriTraPageManageActivity() {
        initHandler = new Handler(m_InitCallback);
        progressHandler = new Handler(new ProgressCallback(this));
        stateHandler = new Handler(m_StateCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Draws one page at one fifth of its stored size: background, photo slots, theme icons, text
     * items and the spine shadow, then a caption strip underneath. Every stored coordinate is
     * divided by 5. For example, a 1000 × 700 page yields a 200 × 140 image, plus a 35-pixel
     * strip, for 200 × 175 in all. An IOException that reaches the outer catch, such as a missing
     * background file, returns the partly drawn page without the strip.
     */
    public Bitmap renderPage(PageView page, int pageIndex) {
        // This paint is used only for the caption text in the strip.
        Paint pagePaint = new Paint();
        pagePaint.setStrokeWidth(1);
        pagePaint.setTextAlign(Paint.Align.CENTER);
        pagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pagePaint.setAntiAlias(true);
        pagePaint.setTextSize(15);
        pagePaint.setColor(0xffffffff);
        // Truncates: a 1003-wide page gives 200 px. A page under 5 units in either dimension gives
        // 0, and Bitmap.createBitmap then throws IllegalArgumentException.
        int pageWidth = (int) (page.getWidth() / 5f);
        int pageHeight = (int) (page.getHeight() / 5f);
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The same relative path is used for both background sources below.
        String bgFile = String.format("background/%s", page.getBackgroundName());
        try {
            InputStream imageStream;
            Drawable bgImage;

            // Backgrounds come from the APK assets for display mode 1 or for uncropped pages of
            // type 0 or 2. All other pages read the file under StoragePaths.themeDir.
            if (page.displayMode == 1 || (!page.cropMode && (page.type == 0 || page.type == 2))) {
                AssetManager assetManager = getAssets();
                Log.e("load page background", bgFile);
                imageStream = assetManager.open(bgFile);
                bgImage = new BitmapDrawable(imageStream);
                imageStream.close();
            } else {
                bgFile = StoragePaths.themeDir + bgFile;
                FileInputStream is = new FileInputStream(bgFile);
                bgImage = new BitmapDrawable(is);
                is.close();
            }
            // The background is stretched over the whole thumbnail.
            bgImage.setBounds(0, 0, pageWidth, pageHeight);

            bgImage.draw(canvas);

            // index walks page.photos in step with page.slots, so photos needs at least as many
            // entries as slots, with null marking an empty slot.
            int index = 0;

            for (PageView.PageImage image : page.slots) {
                // An empty slot shows the blank drawable, and bgFile becomes null so no decode is
                // attempted for it.
                if (page.photos.get(index) != null) {
                    bgFile = page.photos.get(index).path;
                } else {
                    bgImage = getResources().getDrawable(R.drawable.blank);
                    bgFile = null;
                }
                Bitmap imageBitmap;
                // Slot edges are divided by 5 and then clamped to the thumbnail. For example, x =
                // -20 with width 520 gives l = 0 and r = 100.
                int l = (int) (image.x / 5);
                int t = (int) (image.y / 5);
                int r = (int) ((image.x + image.width) / 5);
                int b = (int) ((image.y + image.height) / 5);

                if (l < 0) l = 0;
                if (t < 0) t = 0;
                if (r > pageWidth) r = pageWidth;
                if (b > pageHeight) b = pageHeight;

                // Crop mode decodes the photo and centre-crops it here. Otherwise
                // loadScaledThumbnail is given the slot's aspect ratio instead.
                if (page.cropMode) {

                    try {
                        if (page.photos.get(index) != null) {
                            bgImage = new BitmapDrawable(getResources(), FileDownloader.decodeSampledBitmap(bgFile, 200, page.photos.get(index).orientation));
                        }
                    } catch (OutOfMemoryError e) {
                        if (page.photos.get(index) != null)
                            bgImage = new BitmapDrawable(getResources(), FileDownloader.decodeSampledBitmap(bgFile, 200, page.photos.get(index).orientation));
                    }

                    // With no photo this is the blank drawable's bitmap, which stays uncropped.
                    imageBitmap = ((BitmapDrawable) bgImage).getBitmap();

                    if (page.photos.get(index) != null && imageBitmap != null) {
                        // crop the centre of the photo to the slot's aspect ratio
                        float sx = imageBitmap.getHeight() / (float) (b - t);
                        float sy = imageBitmap.getWidth() / (float) (r - l);

                        // sx and sy are source pixels per slot pixel along the height and the
                        // width, and the larger ratio marks the side with spare pixels. For
                        // example, a 400 × 200 photo in a 40 × 40 slot gives sx = 5 and sy = 10,
                        // so a 200-wide strip starting at x = 100 is kept, 200 × 200.
                        if (sy > sx) {
                            imageBitmap = Bitmap.createBitmap(imageBitmap,
                                    (int) ((imageBitmap.getWidth() - (r - l) * sx) / 2), 0, (int) ((r - l) * sx), imageBitmap.getHeight());
                            bgImage = new BitmapDrawable(imageBitmap);
                        } else {
                            imageBitmap = Bitmap.createBitmap(imageBitmap, 0,
                                    (int) ((imageBitmap.getHeight() - (b - t) * sy) / 2), imageBitmap.getWidth(), (int) ((b - t) * sy));
                            bgImage = new BitmapDrawable(imageBitmap);
                        }
                        // borderColor indexes IxritraColors.colors; -1 or below means no border.
                        // The slot is filled with the border colour, as an oval for shape 1.
                        if (page.borderColor > -1) {
                            Paint borderpaint = new Paint();
                            Rect imgBorder = new Rect(l, t, r, b);
                            borderpaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            borderpaint.setStrokeWidth(2);
                            borderpaint.setColor(IxritraColors.colors[page.borderColor]);
                            if (page.photos.get(index).shape == 1) {
                                RectF imgBorderF = new RectF(imgBorder);
                                canvas.drawOval(imgBorderF, borderpaint);
                            } else {
                                canvas.drawRect(imgBorder, borderpaint);
                            }
                            // Shrinking the rectangle by one pixel on each side leaves a 1-pixel
                            // ring of border colour around the photo drawn later. A border is
                            // drawn only when the slot has a photo.
                            l++;
                            t++;
                            r--;
                            b--;
                        }
                    }
                } else {
                    // imgScale is the slot's height over its width, for example 0.5 for a 300 ×
                    // 150 slot.
                    float f_width = (image.width);
                    float f_height = (image.height);
                    float imgScale = f_height / f_width;
                    try {
                        if (page.photos.get(index) != null) {
                            bgImage = new BitmapDrawable(getResources(), FileDownloader.loadScaledThumbnail(bgFile, 200, page.photos.get(index).orientation, 1, imgScale));
                        }
                    } catch (OutOfMemoryError e) {
                        // The same single retry after OutOfMemoryError as in crop mode.
                        if (page.photos.get(index) != null)
                            bgImage = new BitmapDrawable(getResources(), FileDownloader.loadScaledThumbnail(bgFile, 200, page.photos.get(index).orientation, 1, imgScale));
                    }
                    imageBitmap = ((BitmapDrawable) bgImage).getBitmap();
                }
                if (imageBitmap != null) {
                    // clip the photo with a rectangular or elliptic mask
                    Bitmap mask = null;
                    // Shape 1 uses the elliptic mask; any other shape, including an empty slot,
                    // uses the rectangular one.
                    if (page.photos.get(index) != null && page.photos.get(index).shape == 1) {
                        Drawable maskDrawable = getResources().getDrawable(R.drawable.mask_ellips);
                        mask = ((BitmapDrawable) maskDrawable).getBitmap();

                    } else {
                        Drawable maskDrawable = getResources().getDrawable(R.drawable.mask_rect);
                        mask = ((BitmapDrawable) maskDrawable).getBitmap();

                    }

                    Bitmap result = Bitmap
                            .createBitmap(imageBitmap.getWidth(),
                                    imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(result);

                    // The mask is stretched to the photo's size, so one mask image fits every slot
                    // ratio.
                    int w = mask.getWidth();
                    int h = mask.getHeight();
                    Rect src = new Rect(0, 0, w, h);
                    w = imageBitmap.getWidth();
                    h = imageBitmap.getHeight();
                    Rect dst = new Rect(0, 0, w, h);
                    tempCanvas.drawBitmap(mask, src, dst, null);

                    Bitmap temp = Bitmap
                            .createBitmap(imageBitmap.getWidth(),
                                    imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(temp);
                    Matrix mat = new Matrix();
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps the photo's pixels only where the mask drawn over them has
                    // alpha, scaled by that alpha.
                    paint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_IN));
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    c.drawBitmap(imageBitmap, mat, null);
                    c.drawBitmap(result, 0, 0, paint);

                    bgImage = new BitmapDrawable(temp);

                    // The masked photo is scaled into the slot rectangle, which was already shrunk
                    // by one pixel when a border was drawn.
                    bgImage.setBounds(l, t, r, b);
                    bgImage.draw(canvas);

                    // temp can be recycled here because its pixels are already on the page canvas.
                    temp.recycle();
                }
                index++;
            }
            // Icon files are stored at full size: each is scaled to icon.width × icon.height, then
            // drawn into bounds one fifth that size.
            for (PageView.ThemeIconInfo icon : page.iconInfos) {
                // The cast binds before the division, so this is integer division of the truncated
                // coordinate.
                int l = (int) icon.left / 5;
                int t = (int) icon.top / 5;
                int r = (int) (icon.left + icon.width) / 5;
                int b = (int) (icon.top + icon.height) / 5;

                try {
                    // One fixed icon name, and every icon on a display-mode-1 page, comes from the
                    // APK assets; all other icons come from the theme directory.
                    if (icon.fileName.equals("ico_01_107.png") || page.displayMode == 1) {
                        InputStream is = getAssets().open("background/" + icon.fileName);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        bgImage = new BitmapDrawable(bis);
                        bis.close();
                    } else {
                        try {
                            bgFile = StoragePaths.themeDir + "background/" + icon.fileName;
                            FileInputStream is = new FileInputStream(bgFile);
                            bgImage = new BitmapDrawable(is);
                            is.close();
                        } catch (FileNotFoundException e) {
                            String xmlPath = page.themeKey;
                            String directory = page.themeName;
                            BookAssets assets = new BookAssets(this, xmlPath, directory);
                            assets.downloadBackground();

                            bgFile = StoragePaths.themeDir + "background/" + icon.fileName;
                            FileInputStream is = new FileInputStream(bgFile);
                            bgImage = new BitmapDrawable(is);
                            is.close();
                        } catch (OutOfMemoryError e2) {
                            e2.printStackTrace();
                            // A null bgImage makes the getBitmap call below throw; the outer catch
                            // logs the error and skips the icon.
                            bgImage = null;
                        }
                    }

                    Bitmap temp = ((BitmapDrawable) bgImage).getBitmap();
                    Bitmap resized = Bitmap.createBitmap(temp);
                    temp = Bitmap.createScaledBitmap(resized, (int) icon.width, (int) icon.height, true);

                    bgImage = new BitmapDrawable(temp);

                    bgImage.setBounds(l, t, r, b);
                    bgImage.draw(canvas);
                } catch (Exception e) {
                    Log.e("Load icon error", "s_" + icon.fileName);
                    e.printStackTrace();
                }
            }

            // Text items are drawn after photos and icons, so they sit on top. Each item's text
            // may first be replaced by a book-wide value.
            for (PageView.PageItem item : page.items) {
                switch (item.type) {
                    case 10:
                    case 3:
                    case 4:
                        // Item types 10, 3 and 4 are skipped when page.flags is 0 or the book has
                        // no cover. The continue moves on to the next item, not just out of the
                        // switch.
                        if (page.flags == 0 || !ixriTra.hasCover)
                            continue;
                    default:
                        break;
                }
                float width = item.width;
                float height = item.height;
                float left = item.x;
                float top = item.y;
                String strValue = item.text;
                int fontSize = item.fontSize;
                int R = item.red;
                int G = item.green;
                int B = item.blue;
                int fontColor = Color.rgb(R, G, B);
                String fontFace = item.fontFace;
                Paint.Align align = item.align;
                // Kinds 5 and 6 take the cover text, kind 7 takes coverImage and kind 8 takes
                // today's date. The chosen text is written back into item.text, so rendering
                // changes the PageView.
                switch (item.kind) {
                    case 5:
                    case 6:
                        strValue = ixriTra.coverText;
                        item.text = strValue;
                        break;
                    case 7:
                        strValue = ixriTra.coverImage;
                        item.text = strValue;
                        Log.w("PBPageManage", "GlobalConst.TEXT_TYPE_AUTHOR" + item.text);
                        break;
                    case 8:
                        strValue = ImageUtils.formatDate(new Date());
                        item.text = strValue;
                        break;
                    default:
                        break;
                }

                // The layer is built at the full item width and is reduced by 5 only through the
                // bounds set below.
                Bitmap tempItemLayer = ImageUtils.createTextLayer(this, strValue, fontFace, fontColor, fontSize, width, align);
                Bitmap imgItemLayer = ImageUtils.renderTextLayer(this, tempItemLayer, fontFace, fontColor, fontSize, width, align);

                // shiftY is added after the division, so it is in thumbnail pixels: 18 for middle,
                // and 0 for bottom or any other value.
                float shiftY = 0;
                if (item.verticalAlign.equals("middle")) {
                    shiftY = (18) / 1.0f;
                } else if (item.verticalAlign.equals("bottom")) {
                    shiftY = 0 / 1.0f;
                }
                if (item.kind == 6) {
                    // vertical text is rotated by 90 degrees
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(imgItemLayer, 0, 0, imgItemLayer.getWidth(), imgItemLayer.getHeight(), matrix, true);
                    // The unrotated layer is released once the rotated copy exists.
                    imgItemLayer.recycle();
                    imgItemLayer = rotatedBitmap;

                }
                Drawable itemLayer = new BitmapDrawable(imgItemLayer);
                if (item.kind == 6) {

                    // The rotated layer is placed around the item's centre with width and height
                    // swapped. For example, x = 100, y = 200 and size 300 × 50 give centre (250,
                    // 225) and bounds (45, 15, 55, 75).
                    float x = left + width / 2f, y = top + height / 2f;

                    itemLayer.setBounds((int) ((x - height / 2f) / 5), (int) ((y - width / 2f) / 5), (int) (x + height / 2f) / 5, (int) (y + width / 2f) / 5);

                } else {
                    // The height comes from the rendered layer's own height divided by 5, not from
                    // item.height.
                    itemLayer.setBounds((int) (left / 5), (int) (top / 5 + shiftY), (int) ((left + width) / 5), (int) (top / 5 + imgItemLayer.getHeight() / 5 + shiftY));
                }
                itemLayer.draw(canvas);
                // Released after draw, once its pixels are already on the canvas.
                imgItemLayer.recycle();
            }

            // draw shadow
            Bitmap shadow;
            int shLeft;
            int shRight;

            // Cover pages (type 1) use coverShadow, offset right of centre by a fraction of its
            // width that depends on layoutMode. Other pages centre pageShadow at its natural
            // width.
            if (page.type == 1) {
                shadow = coverShadow;

                // cover page
                switch (ixriTra.layoutMode) {
                    // The divisor d is 5 for modes 1, 2, 7 and any unlisted mode, 4 for modes 3,
                    // 5, 8 and 9, and 7 for modes 4 and 6. The shadow spans from centre − w/d to
                    // centre + 3w/d; for example, a 200-wide page with a 40-wide shadow and d = 5
                    // gives 92 to 124.
                    case 1:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 5f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 5f) * 3);
                        break;
                    case 2:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 5f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 5f) * 3);
                        break;
                    case 3:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 4f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 4f) * 3);
                        break;
                    case 4:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 7f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 7f) * 3);
                        break;
                    case 5:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 4f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 4f) * 3);
                        break;
                    case 6:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 7f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 7f) * 3);
                        break;
                    case 7:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 5f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 5f) * 3);
                        break;
                    case 8:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 4f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 4f) * 3);
                        break;
                    case 9:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 4f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 4f) * 3);
                        break;
                    default:
                        shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 5f);
                        shRight = (int) (bitmap.getWidth() / 2f + (shadow.getWidth() / 5f) * 3);
                        break;
                }

            } else {
                shadow = pageShadow;

                // For example, a 200-wide page and a 20-wide shadow give bounds 90 to 110.
                shLeft = (int) (bitmap.getWidth() / 2f - shadow.getWidth() / 2f);
                shRight = (int) (bitmap.getWidth() / 2f + shadow.getWidth() / 2f);
            }

            Drawable shadowDrawable = new BitmapDrawable(shadow);

            // The shadow is stretched to the full thumbnail height.
            shadowDrawable.setBounds(shLeft, 0, shRight, bitmap.getHeight());
            shadowDrawable.draw(canvas);

            // page thumbnail with a caption strip below it
            Bitmap divideResult = Bitmap
                    .createBitmap(bitmap.getWidth(), bitmap.getHeight() + bitmap.getHeight() / 4,
                            Bitmap.Config.ARGB_8888);
            // The new bitmap is a quarter taller than the page. The first eighth below the page is
            // a light grey band, and the second is a darker band inset 5 px on each side that
            // holds the caption.
            Canvas divideCanvas = new Canvas(divideResult);
            Drawable bitmapDrawable = new BitmapDrawable(bitmap);
            bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmapDrawable.draw(divideCanvas);

            Rect divideGray = new Rect(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight() + bitmap.getHeight() / 8);
            Paint dividePaint = new Paint();
            dividePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            dividePaint.setColor(Color.rgb(221, 221, 221));
            divideCanvas.drawRect(divideGray, dividePaint);

            Rect dvideLine = new Rect(5, bitmap.getHeight() + bitmap.getHeight() / 8, bitmap.getWidth() - 5, bitmap.getHeight() + bitmap.getHeight() / 4);
            Paint dividePaint2 = new Paint();
            dividePaint2.setStyle(Paint.Style.FILL_AND_STROKE);
            dividePaint2.setColor(Color.rgb(171, 171, 171));
            divideCanvas.drawRect(dvideLine, dividePaint2);

            // Indexes 0 and 1 and the last index get fixed captions. With only two pages, the
            // index-1 test wins over the last-index test.
            if (pageIndex == 0) {

                divideCanvas.drawText("커버", bitmap.getWidth() / 2, bitmap.getHeight() + bitmap.getHeight() / 4 - 4, pagePaint);

            } else if (pageIndex == 1) {

                divideCanvas.drawText("프롤로그", bitmap.getWidth() / 2, bitmap.getHeight() + bitmap.getHeight() / 4 - 4, pagePaint);

            } else if (pageIndex == IxriTraCurlActivity.pageViews.size() - 1) {

                divideCanvas.drawText("에필로그", bitmap.getWidth() / 2, bitmap.getHeight() + bitmap.getHeight() / 4 - 4, pagePaint);

            } else {


                // Other spreads show two page numbers: index p gives 2(p−1)−1 and 2(p−1). Index 2
                // shows 01 and 02, and index 3 shows 03 and 04.
                String leftText = String.format("%02d", ((pageIndex - 1) * 2) - 1);
                String rightText = String.format("%02d", (pageIndex - 1) * 2);


                // The two numbers are centred on the quarter and three-quarter marks of the width.
                divideCanvas.drawText(leftText, bitmap.getWidth() / 4, bitmap.getHeight() + bitmap.getHeight() / 4 - 4, pagePaint);
                divideCanvas.drawText(rightText, bitmap.getWidth() / 4 * 3, bitmap.getHeight() + bitmap.getHeight() / 4 - 4, pagePaint);
            }


            // The page bitmap is released and the taller copy is returned in its place.
            bitmap.recycle();
            bitmap = divideResult;

        } catch (IOException e) {
            // The thumbnail drawn so far is returned, still without the caption strip.
            e.printStackTrace();
        }

        return bitmap;
    }

}
