package fenralix.app.sticker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import fenralix.app.R;
import fenralix.app.magnet.MagnetEditActivity;
import photoedit.PhotoItem;
import product.config.StringPair;

/**
 * One sheet of a sticker or magnet (productType 13) in the capture pager (photoedit
 * StickerPagerAdapter): the paper of sheet position, the edit item of that position (its picture
 * and its layers, StickerEditActivity.editItems or MagnetEditActivity.editItems) drawn into the
 * content view at the paper's scale (a magnet's sheet as its cart picture is drawn), and over it
 * the printable area. The pager sizes the views (area, paper, content) and asks for the drawing;
 * until the views are measured it retries through layoutHandler.
 */
public class StickerSliderFragment extends Fragment {

    /** The cell of the sheet being edited. */
    public static class StickerCell {
        public int cellIndex;
    }

    /** The layer the user picked (null when none). */
    public static class Selection {
        public Object target;
    }

    public Activity hostActivity;
    public int position;
    public StickerItem2 stickerItem;
    public PhotoItem editItem;
    public ViewPager viewPager;

    public View pageView;
    public View rootView;
    public View paperView;
    public View overlayView;
    public ImageView contentView;

    /** The area the paper is fitted into, and the paper and its printable part, in paper units. */
    public float areaWidth, areaHeight;
    public float paperWidth, paperHeight;
    public float printableWidth, printableHeight;
    /** Pixels per paper unit. */
    public float scale = 1.0F;
    /** The first measured size of the content, kept for later passes. */
    public float cachedPreviewWidth, cachedPreviewHeight;

    /** What the content view shows, and the bitmap the item is drawn into. */
    public Bitmap captureBitmap;
    public Bitmap workBitmap;
    public Bitmap overlayBitmap;

    public StickerCell stickerCell = new StickerCell();
    public int pendingCellIndex;
    public int selectedIndex = -1;
    public Selection selection = new Selection();

    /** Asks the pager again for this page's layout (the pager lays the page out in getItemPosition). */
    public Handler layoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (viewPager != null && viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    };

    public StickerSliderFragment() {
    }

    public StickerSliderFragment(Context context, int position, StickerItem2 stickerItem, ViewPager viewPager) {
        this.hostActivity = context instanceof Activity ? (Activity) context : null;
        this.position = position;
        this.stickerItem = stickerItem;
        this.viewPager = viewPager;
        ArrayList<PhotoItem> items = stickerItem.productType == 13 ? MagnetEditActivity.editItems : StickerEditActivity.editItems;
        if (items != null && position < items.size()) {
            editItem = items.get(position);
        }
        applyStickerItem();
        pageView = LayoutInflater.from(context).inflate(R.layout.sticker_slider_page, null);
        rootView = pageView;
        initLayout();
    }

    public StickerSliderFragment(Context context, int position, StickerItem2 stickerItem, ViewPager viewPager, StringPair sourceInfo) {
        this(context, position, stickerItem, viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pageView == null) {
            pageView = inflater.inflate(R.layout.sticker_slider_page, container, false);
            rootView = pageView;
            initLayout();
        } else if (pageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }
        invalidateView();
        layoutHandler.sendEmptyMessage(0); // laid out by the pager once measured
        return pageView;
    }

    /**
     * Takes the paper of sheet position from the sticker: the sheet's size, and as printable part
     * the box around its frames (the whole sheet when it has none).
     */
    public void applyStickerItem() {
        if (stickerItem == null || position >= stickerItem.pages.size()) return;
        StickerItem page = stickerItem.pages.get(position);
        paperWidth = page.getWidth();
        paperHeight = page.getHeight();
        printableWidth = paperWidth;
        printableHeight = paperHeight;
        if (!page.frames.isEmpty()) {
            RectF box = null;
            for (StickerItem.Frame frame : page.frames) {
                RectF r = new RectF(frame.left, frame.top, frame.left + frame.width, frame.top + frame.height);
                if (box == null) box = r; else box.union(r);
            }
            printableWidth = box.width();
            printableHeight = box.height();
        }
    }

    /** Finds the page's views in rootView. */
    public void initLayout() {
        if (rootView == null) return;
        paperView = rootView.findViewById(R.id.stickerPaper);
        overlayView = rootView.findViewById(R.id.stickerOverlay);
        contentView = (ImageView) rootView.findViewById(R.id.captured_layout_parent);
    }

    /**
     * Draws the sticker into workBitmap: the sheet's background, then the item's picture over the
     * whole content, then its layers.
     */
    public void drawSticker() {
        if (workBitmap == null) return;
        Canvas canvas = new Canvas(workBitmap);
        canvas.drawColor(Color.WHITE);
        if (stickerItem != null && position < stickerItem.pages.size()) {
            drawFile(canvas, stickerItem.pages.get(position).backgroundFile, new RectF(0, 0, workBitmap.getWidth(), workBitmap.getHeight()));
        }
        drawItem(canvas);
    }

    /** Draws the magnet's sheet into workBitmap as its cart picture is drawn: its base, its photos in their frames, its overlay. */
    public void drawMagnet() {
        if (workBitmap == null) return;
        Canvas canvas = new Canvas(workBitmap);
        canvas.drawColor(Color.WHITE);
        StickerItem sheet = stickerItem.pages.get(position);
        Bitmap picture = ImageUtils.renderStickerWithMask(hostActivity, sheet, workBitmap.getWidth() / (float) sheet.getWidth(), stickerItem.basePath, stickerItem.layers.get(0).overlayPath);
        canvas.drawBitmap(picture, null, new RectF(0, 0, workBitmap.getWidth(), workBitmap.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** Draws the printable part of the paper as an outline over the paper (overlayView). */
    public void drawOverlay() {
        if (overlayView == null || paperWidth <= 0 || paperHeight <= 0) return;
        int width = Math.max(1, (int) (paperWidth * scale));
        int height = Math.max(1, (int) (paperHeight * scale));
        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        paint.setColor(Color.parseColor("#FF5014"));
        float marginX = (paperWidth - printableWidth) / 2.0F * scale;
        float marginY = (paperHeight - printableHeight) / 2.0F * scale;
        canvas.drawRect(marginX, marginY, width - marginX, height - marginY, paint);
        if (overlayView instanceof ImageView) {
            ((ImageView) overlayView).setImageBitmap(overlayBitmap);
        }
    }

    /** Copies workBitmap into captureBitmap and shows it. */
    public void redraw() {
        if (captureBitmap == null || workBitmap == null) return;
        Canvas canvas = new Canvas(captureBitmap);
        canvas.drawBitmap(workBitmap, 0, 0, null);
        invalidateView();
    }

    /** Shows captureBitmap again without drawing the item anew. */
    public void invalidateView() {
        if (contentView != null && captureBitmap != null) {
            contentView.setImageBitmap(captureBitmap);
        }
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /** Draws the item again after it changed (a layer added or removed) and shows it. */
    public void refresh() {
        if (stickerItem != null && stickerItem.productType == 13) {
            drawMagnet();
        } else {
            drawSticker();
            drawOverlay();
        }
        redraw();
    }

    /**
     * The item's picture over the whole bitmap, then each layer (a null entry is an empty frame)
     * at its offset and size in paper units.
     */
    public void drawItem(Canvas canvas) {
        if (editItem == null) return;
        drawFile(canvas, editItem.path, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()));
        for (ImageItem layer : editItem.stickers) {
            if (layer == null) continue;
            RectF dst = new RectF(layer.offsetX * scale, layer.offsetY * scale,
                    (layer.offsetX + layer.width) * scale, (layer.offsetY + layer.height) * scale);
            if (layer.rotation != 0.0F) {
                canvas.save();
                canvas.rotate(layer.rotation, dst.centerX(), dst.centerY());
                drawFile(canvas, layer.path, dst);
                canvas.restore();
            } else {
                drawFile(canvas, layer.path, dst);
            }
        }
    }

    /** Draws the picture at path into dst; a missing picture draws nothing. */
    public void drawFile(Canvas canvas, String path, RectF dst) {
        if (path == null || path.isEmpty()) return;
        Bitmap bitmap = FileDownloader.decodeBitmap(path, 1024);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
    }
}
