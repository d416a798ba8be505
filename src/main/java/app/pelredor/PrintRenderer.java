package app.pelredor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import app.book.model.BookLayout;
import app.mivavex.page.ImageItem;

/**
 * Draws a print layout with its photos: the page is white, then its backgrounds, then photo i in
 * frame i (its crop scaled to fill the frame), then its icons. The files of backgrounds and icons
 * are those of BookLayout.resolvePath(kind): 0 ID, 1 wallet, 2 polaroid, 3 square, 4 partition.
 * The page is drawn at most MAX_SIDE pixels on its longer side.
 */
public class PrintRenderer {

    public static final int MAX_SIDE = 1600;

    public static Bitmap render(int kind, BookLayout layout, ArrayList<ImageItem> images) {
        return render(kind, layout, images, null);
    }

    /** As render, with an option picture (a partition frame) drawn over the whole page when given. */
    public static Bitmap render(int kind, BookLayout layout, ArrayList<ImageItem> images, String overlayPath) {
        if (layout == null || layout.pageWidth <= 0 || layout.pageHeight <= 0) return null;
        float scale = Math.min(1f, MAX_SIDE / Math.max(layout.pageWidth, layout.pageHeight));
        Bitmap page = Bitmap.createBitmap(Math.max(1, Math.round(layout.pageWidth * scale)),
                Math.max(1, Math.round(layout.pageHeight * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (BookLayout.BackgroundEntry bg : layout.backgrounds) {
            drawFile(canvas, paint, bg.resolvePath(kind), null, box(bg.x, bg.y, bg.width, bg.height, scale));
        }
        for (int i = 0; i < layout.frames.size() && images != null && i < images.size(); i++) {
            BookLayout.FrameEntry frame = layout.frames.get(i);
            drawPhoto(canvas, paint, images.get(i), box(frame.x, frame.y, frame.width, frame.height, scale));
        }
        for (BookLayout.IconEntry icon : layout.icons) {
            drawFile(canvas, paint, icon.resolvePath(kind), null, box(icon.x, icon.y, icon.width, icon.height, scale));
        }
        if (overlayPath != null && overlayPath.length() > 0) {
            drawFile(canvas, paint, overlayPath, null, new RectF(0, 0, page.getWidth(), page.getHeight()));
        }
        return page;
    }

    static RectF box(float x, float y, float width, float height, float scale) {
        return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
    }

    /** The photo's crop (in shown pixels; the whole photo without one) drawn to fill dst. */
    static void drawPhoto(Canvas canvas, Paint paint, ImageItem image, RectF dst) {
        if (image == null || image.path == null) return;
        Bitmap bitmap = decode(image.path, Math.round(Math.max(dst.width(), dst.height())) * 2);
        if (bitmap == null) return;
        if (image.rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(image.rotation);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (turned != bitmap) bitmap.recycle();
            bitmap = turned;
        }
        Rect src = null;
        if (image.width > 0 && image.right > image.left && image.bottom > image.top) {
            float f = bitmap.getWidth() / image.width;
            src = new Rect(Math.round(image.left * f), Math.round(image.top * f),
                    Math.round(image.right * f), Math.round(image.bottom * f));
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
        bitmap.recycle();
    }

    static void drawFile(Canvas canvas, Paint paint, String path, Rect src, RectF dst) {
        Bitmap bitmap = decode(path, Math.round(Math.max(dst.width(), dst.height())) * 2);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, src, dst, paint);
        bitmap.recycle();
    }

    /** The picture at path, subsampled while its longer side stays at least maxSide; null if unreadable. */
    static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxSide > 0 && longer / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, options);
    }
}
