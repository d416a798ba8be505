/*
 * Turns a MaskPage and its photo list, matched by index, into one new bitmap; the page's width and
 * height set the canvas and the frames set where each photo lands.
 */
package fenralix.app.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * Draws a mask preview: a white page of the mask's size (at most MAX_SIDE pixels on its longer
 * side) with photo i drawn over frame i (its crop, when it has one, scaled to fill the frame).
 */
public class MaskRenderer {

    public static final int MAX_SIDE = 1200;

    public static Bitmap render(MaskPage page, ArrayList<ImageItem> images) {
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) return null;
        // Capped at 1, so a small page is never enlarged.
        float scale = Math.min(1f, MAX_SIDE / Math.max(page.getWidth(), page.getHeight()));
        // Math.max(1, …) keeps each side at least one pixel, since createBitmap rejects a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Stops at the shorter list: extra frames stay white, extra photos are skipped, and a null
        // list draws nothing.
        for (int i = 0; i < page.frames.size() && images != null && i < images.size(); i++) {
            MaskPage.FrameElement frame = page.frames.get(i);
            ImageItem image = images.get(i);
            if (image == null || image.path == null) continue;
            Bitmap photo = BitmapFactory.decodeFile(image.path);
            if (photo == null) continue;
            Rect src = null;
            if (image.width > 0 && image.right > image.left && image.bottom > image.top) {
                // The crop is stored against an image image.width wide; f rescales it to the
                // decoded file, e.g. 1000 stored and 2000 decoded gives f 2, so left 100 becomes
                // 200.
                float f = photo.getWidth() / image.width;
                src = new Rect(Math.round(image.left * f), Math.round(image.top * f),
                        Math.round(image.right * f), Math.round(image.bottom * f));
            }
            // A null src draws the whole photo.
            canvas.drawBitmap(photo, src, new RectF(frame.left * scale, frame.top * scale,
                    (frame.left + frame.width) * scale, (frame.top + frame.height) * scale), paint);
            // Freed at once, so only one decoded photo is held at a time.
            photo.recycle();
        }
        return bitmap;
    }
}
