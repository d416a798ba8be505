/*
 * Renders a page preview bitmap on a white canvas sized from the page layout and scaled so its
 * longer side is at most MAX_SIDE. The background file is stretched over the whole bitmap, then
 * the first photo element is drawn into the first image frame, using the same scale factor, or
 * over the full page when there is no frame. Missing or undecodable files are skipped, so the
 * result is never null.
 */
package theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;

import app.book.model.PageLayout;
import app.book.model.PhotoItem;
import app.book.model.ProjectSettings;

/**
 * Draws a photo calendar page for the screen: the page background, when its file is there, and
 * the page's first photo over the page's first photo frame (or the whole page).
 */
public class ThemeRenderer {

    public static final int MAX_SIDE = 1024;

    public static Bitmap render(Context context, ProjectSettings calendar, Object page) {
        // Throws ClassCastException when page is not a PageLayout.
        PageLayout layout = (PageLayout) page;
        // A zero or negative layout size falls back to 1000 by 700.
        float width = layout.getWidth() > 0 ? layout.getWidth() : 1000f;
        float height = layout.getHeight() > 0 ? layout.getHeight() : 700f;
        // For example, a 2000 by 1400 page gives 1024/2000 = 0.512 and a 1024 by 716 bitmap.
        // Smaller pages are never enlarged, because the scale is capped at 1.
        float scale = Math.min(1f, MAX_SIDE / Math.max(width, height));
        // Each side is at least 1, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Rect full = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        String background = layout.getBackgroundFileName();
        if (background != null && new File(background).isFile()) {
            Bitmap bg = BitmapFactory.decodeFile(background);
            if (bg != null) {
                canvas.drawBitmap(bg, null, full, null);
            }
        }
        if (!layout.elements.isEmpty()) {
            PhotoItem photo = layout.elements.get(0);
            String path = photo.originalPath;
            if (path != null && new File(path).isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The photo is decoded at a quarter of each side to save memory, then stretched
                // into the target anyway.
                options.inSampleSize = 4;
                Bitmap image = BitmapFactory.decodeFile(path, options);
                if (image != null) {
                    Rect target = full;
                    if (!layout.imageFrames.isEmpty()) {
                        PageLayout.ImageFrame frame = layout.imageFrames.get(0);
                        // Frame coordinates are in page units, so they get the bitmap's scale
                        // factor.
                        target = new Rect((int) (frame.x * scale), (int) (frame.y * scale),
                                (int) ((frame.x + frame.width) * scale), (int) ((frame.y + frame.height) * scale));
                    }
                    canvas.drawBitmap(image, null, target, null);
                }
            }
        }
        return bitmap;
    }
}
