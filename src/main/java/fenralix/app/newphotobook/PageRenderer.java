/*
 * Paints one page into a new bitmap in a fixed order on a white canvas: background, layout icons,
 * decoration icons, photos, then texts, so each layer covers the ones before it. The page's size
 * comes from the page itself, else from the fallback page, else from defaults. Each image file is
 * decoded, drawn and recycled within the call, with nothing kept between calls.
 */
package fenralix.app.newphotobook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.book.model.PhotoItem;
import app.ixritra.ui.IxriTraProject;
import app.storage.StoragePaths;

/**
 * Draws an ixritra page at 1/scale of its size: the background image, the icons of the layout
 * and decoration, the photos cropped into their frames, and the texts. Missing files are left
 * blank. firstPage is the book's cover; a page without its own size takes the cover's.
 */
public class PageRenderer {

    public static Bitmap renderPage(Context context, IxriTraProject project, IxriTraPage page, IxriTraPage firstPage, float scale) {
        // Only the width decides which page gives the size. A page 800 wide with height 0 is still
        // used, and its height then falls back to 500.
        IxriTraPage sized = page.getPageWidth() > 0 ? page : firstPage;
        float pageWidth = sized.getPageWidth() > 0 ? sized.getPageWidth() : 1000;
        float pageHeight = sized.getPageHeight() > 0 ? sized.getPageHeight() : 500;
        // Frames and the bitmap are divided by scale, so a 2000×1000 page at scale 2 becomes
        // 1000×500. Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero
        // side.
        int width = Math.max(1, (int) (pageWidth / scale));
        int height = Math.max(1, (int) (pageHeight / scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        String background = page.getBackgroundFileName();
        if (background != null) {
            drawFile(canvas, StoragePaths.ixritraBackgroundDir + background, new RectF(0, 0, width, height), false);
        }
        for (IxriTraPage.IconFrame icon : page.layoutIcons) drawIcon(canvas, icon, scale);
        for (IxriTraPage.IconFrame icon : page.decoIcons) drawIcon(canvas, icon, scale);
        // Frames and photos are paired by index and the loop stops at the shorter list. A null
        // photo leaves its frame blank.
        for (int i = 0; i < page.imageFrames.size() && i < page.items.size(); i++) {
            PhotoItem photo = page.items.get(i);
            if (photo == null) continue;
            IxriTraPage.ImageFrame frame = page.imageFrames.get(i);
            drawFile(canvas, photo.path, rect(frame, scale), true);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (IxriTraPage.TextFrame text : page.textFrames) {
            if (text.text == null || text.text.isEmpty()) continue;
            paint.setColor(Color.rgb(text.red, text.green, text.blue));
            // For example, fontSize 12 at scale 2 gives a text size of 12 (12×2/2), with 1 as the
            // smallest size.
            paint.setTextSize(Math.max(1f, text.fontSize * 2f / scale));
            paint.setTextAlign(text.align);
            RectF r = rect(text, scale);
            // The x anchor matches the paint's alignment: left edge, right edge or centre of the
            // frame.
            float x = text.align == Paint.Align.LEFT ? r.left : text.align == Paint.Align.RIGHT ? r.right : r.centerX();
            // ascent is negative, so top minus ascent puts the baseline low enough for the text's
            // top to sit at the frame's top.
            canvas.drawText(text.text, x, r.top - paint.ascent(), paint);
        }
        return bitmap;
    }

    /** A page that has its own size (the cover). */
    public static Bitmap renderPage(Context context, IxriTraProject project, IxriTraPage page, float scale) {
        // The page is its own fallback, so without its own width the 1000×500 defaults apply.
        return renderPage(context, project, page, page, scale);
    }

    static RectF rect(IxriTraPage.BaseFrame frame, float scale) {
        // For example, left 100, top 40, width 300, height 200 at scale 2 gives the rectangle (50,
        // 20, 200, 120).
        return new RectF(frame.left / scale, frame.top / scale, (frame.left + frame.width) / scale, (frame.top + frame.height) / scale);
    }

    static void drawIcon(Canvas canvas, IxriTraPage.IconFrame icon, float scale) {
        drawFile(canvas, StoragePaths.ixritraDecoDir + icon.fileName, rect(icon, scale), false);
    }

    /** Draws an image file into dst, cropped to dst's aspect ratio when crop is set. */
    static void drawFile(Canvas canvas, String path, RectF dst, boolean crop) {
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) return;
        Rect src = null;
        if (crop) {
            // The larger of the two ratios makes the image cover dst fully. For a 400×200 image
            // into a 100×100 dst, s = 0.5, giving a 200×200 source square at left 100, top 0, the
            // image's centre.
            float s = Math.max(dst.width() / image.getWidth(), dst.height() / image.getHeight());
            int w = (int) (dst.width() / s), h = (int) (dst.height() / s);
            int l = (image.getWidth() - w) / 2, t = (image.getHeight() - h) / 2;
            src = new Rect(l, t, l + w, t + h);
        }
        // With src null the whole image is stretched to dst, which is how backgrounds and icons
        // are drawn.
        canvas.drawBitmap(image, src, dst, null);
        // The bitmap is freed right after drawing because it is decoded anew on each call.
        image.recycle();
    }
}
