package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;

/**
 * The photo of a print frame being edited: it always fills the cell, can be moved with a finger
 * and zoomed from 1 (the whole cell filled) up to maxScale, and tells the part of the photo shown
 * (getCrop). rotation is the turn applied by the editor, in degrees.
 */
public class PrintPhotoImageCell extends ImageView {

    public float maxScale = 3f;
    public int imageWidth;
    public int imageHeight;
    public int rotation;
    /** Zoom over the fill scale: 1 fills the cell. */
    public float zoom = 1f;

    private final Matrix matrix = new Matrix();
    private float lastX, lastY;
    /** The item shown, fitted again once the cell has the size of the frame the editor gave it. */
    private ImageItem item;

    public PrintPhotoImageCell(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PrintPhotoImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the item's photo with its crop (in the photo's shown pixels) filling the cell. */
    public void setImageFile(ImageItem item) {
        this.item = item;
        Bitmap bitmap = FileDownloader.decodeSampledBitmap(item.path, 1024, (int) item.rotation);
        if (bitmap == null) return;
        setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        refresh();
        if (item.width > 0 && item.right > item.left && getWidth() > 0) {
            float f = imageWidth / item.width;
            zoom = Math.max(1f, Math.min(maxScale, getWidth() / ((item.right - item.left) * f * fillScale())));
            float s = fillScale() * zoom;
            matrix.reset();
            matrix.postScale(s, s);
            matrix.postTranslate(-item.left * f * s, -item.top * f * s);
            clampAndApply();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (item != null && rotation == 0) setImageFile(item);
    }

    /** Fills the cell again at zoom 1, centred (after the bitmap changed, such as a turn). */
    public void refresh() {
        zoom = 1f;
        applyMatrix();
    }

    public void zoomBy(float factor) {
        zoom = Math.max(1f, Math.min(maxScale, zoom * factor));
        RectF before = currentRect();
        float cx = (getWidth() / 2f - before.left) / before.width();
        float cy = (getHeight() / 2f - before.top) / before.height();
        applyMatrix();
        RectF after = currentRect();
        matrix.postTranslate(getWidth() / 2f - (after.left + cx * after.width()),
                getHeight() / 2f - (after.top + cy * after.height()));
        clampAndApply();
    }

    /** The part of the bitmap shown in the cell, in the bitmap's pixels. */
    public RectF getCrop() {
        RectF shown = currentRect();
        float s = shown.width() / imageWidth;
        return new RectF(-shown.left / s, -shown.top / s, (getWidth() - shown.left) / s, (getHeight() - shown.top) / s);
    }

    float fillScale() {
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0) return 1f;
        return Math.max(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
    }

    RectF currentRect() {
        RectF r = new RectF(0, 0, imageWidth, imageHeight);
        matrix.mapRect(r);
        return r;
    }

    void applyMatrix() {
        float s = fillScale() * zoom;
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate((getWidth() - imageWidth * s) / 2f, (getHeight() - imageHeight * s) / 2f);
        setImageMatrix(matrix);
    }

    /** Keeps the photo over the whole cell. */
    void clampAndApply() {
        RectF r = currentRect();
        float dx = r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0);
        float dy = r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                clampAndApply();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
