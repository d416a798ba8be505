/*
 * Turns a layout and a photo list into one bitmap. render sizes and whitens the page, then
 * drawPhoto decodes, crops and stretches each photo into its scaled frame, one photo at a time.
 */
package fenralix.app.mugcup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import app.book.model.BookData;
import app.mivavex.page.ImageItem;

/**
 * Draws a mug cup design: a white page of the layout's size (at most MAX_SIDE pixels on its longer
 * side) with photo i drawn over frame i (its crop, when it has one, scaled to fill the frame).
 */
public class MugCupRenderer {

    public static final int MAX_SIDE = 1600;

    public static Bitmap render(BookData layout, ArrayList<ImageItem> images) {
        if (layout == null || layout.pageWidth <= 0 || layout.pageHeight <= 0) return null;
        // The cap of 1 means a page already within MAX_SIDE is never enlarged: an 800 x 600 page
        // gives min(1, 2) = 1 and is drawn at its own size.
        float scale = Math.min(1f, MAX_SIDE / Math.max(layout.pageWidth, layout.pageHeight));
        Bitmap page = Bitmap.createBitmap(Math.max(1, Math.round(layout.pageWidth * scale)),
                Math.max(1, Math.round(layout.pageHeight * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Stops at the shorter of frames and photos, so leftover photos or frames are skipped; a
        // null list draws nothing.
        for (int i = 0; i < layout.imageFrames.size() && images != null && i < images.size(); i++) {
            BookData.ImageFrameData frame = layout.imageFrames.get(i);
            RectF dst = new RectF(frame.x * scale, frame.y * scale, (frame.x + frame.width) * scale, (frame.y + frame.height) * scale);
            drawPhoto(canvas, paint, images.get(i), dst);
        }
        return page;
    }

    static void drawPhoto(Canvas canvas, Paint paint, ImageItem image, RectF dst) {
        if (image == null || image.path == null) return;
        Bitmap bitmap = BitmapFactory.decodeFile(image.path);
        if (bitmap == null) return;
        Rect src = null;
        if (image.width > 0 && image.right > image.left && image.bottom > image.top) {
            // The crop is measured on a picture image.width wide, and f maps it to the decoded
            // pixels: width 1000 decoded at 2000 gives f = 2, so left 100 becomes 200.
            float f = bitmap.getWidth() / image.width;
            src = new Rect(Math.round(image.left * f), Math.round(image.top * f),
                    Math.round(image.right * f), Math.round(image.bottom * f));
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
        // Recycled as soon as it is drawn, so at most one photo's pixels are held at a time.
        bitmap.recycle();
    }
}
