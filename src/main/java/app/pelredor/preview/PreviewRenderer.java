package app.pelredor.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.book.model.MediaFile;
import app.storage.FileDownloader;
import app.storage.ImageUtils;

/**
 * The preview of a photo print: the photo (turned as shown) cut from its centre to the
 * proportions of its print size (zoomLevel, a PRINT_SIZES index; the photo's own proportions
 * outside them), at most MAX_SIDE pixels on its longer side, with a white border of 1/30 of the
 * shorter side when border is true.
 */
public class PreviewRenderer {

    public static final int MAX_SIDE = 800;

    public static Bitmap render(Context context, MediaFile photo, boolean border) {
        Bitmap source = FileDownloader.decodeSampledBitmap(photo.filePath, MAX_SIDE,
                FileDownloader.getRotation(photo.filePath));
        if (source == null) return null;
        int printWidth = ImageUtils.printWidth(photo.zoomLevel);
        int printHeight = ImageUtils.printHeight(photo.zoomLevel);
        Rect crop = printWidth > 0 && printHeight > 0
                ? centreCrop(source.getWidth(), source.getHeight(), printWidth, printHeight)
                : new Rect(0, 0, source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int margin = border ? Math.min(crop.width(), crop.height()) / 30 : 0;
        canvas.drawBitmap(source, crop, new Rect(margin, margin, crop.width() - margin, crop.height() - margin),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return result;
    }

    /**
     * The largest centred part of a width x height photo with the proportions of a print, turned
     * to the photo's orientation: a 4000x3000 photo for a 4x6 print keeps its middle 4000x2667.
     */
    public static Rect centreCrop(int width, int height, int printWidth, int printHeight) {
        int longSide = Math.max(printWidth, printHeight);
        int shortSide = Math.min(printWidth, printHeight);
        int targetWidth = width >= height ? longSide : shortSide;
        int targetHeight = width >= height ? shortSide : longSide;
        if ((long) width * targetHeight > (long) height * targetWidth) {
            int cropWidth = (int) ((long) height * targetWidth / targetHeight);
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = (int) ((long) width * targetHeight / targetWidth);
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }
}
