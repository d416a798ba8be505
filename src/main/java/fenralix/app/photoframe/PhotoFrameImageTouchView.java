package fenralix.app.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.book.model.ImageItem;
import app.book.model.SkinLoader;
import app.storage.FileDownloader;

/**
 * The photo of a photo frame under the frame picture (frameBitmap) in the photo position editor.
 * The photo window of the frame (photoLeft..photoRight, photoTop..photoBottom, in frame units)
 * is shown at frameScale view pixels per unit (boundLeft..boundBottom, view pixels; clip* is the
 * same window the saved crop is measured against). The photo (photoFile, turned by
 * rotationDegrees) can be dragged, and zoomed through matrix by the editor; checkBounds keeps it
 * covering the window.
 */
public class PhotoFrameImageTouchView extends ImageView {

    public ImageItem photoFile;
    public SkinLoader frameHelper;
    public Bitmap frameBitmap;
    public Bitmap photoBitmap;
    public Matrix matrix = new Matrix();
    public int rotationDegrees;
    public boolean initPending = true;
    public float photoLeft, photoTop, photoRight, photoBottom, photoWidth, photoHeight;
    public float boundLeft, boundTop, boundRight, boundBottom;
    public float clipLeft, clipTop, clipRight, clipBottom;
    public float frameScale = 1f;
    public float bitmapWidth, bitmapHeight;
    public float viewWidth, viewHeight;
    private float lastX, lastY;

    public PhotoFrameImageTouchView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PhotoFrameImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The editor's margins take effect after loadImage: the window and photo are placed again at this size.
        if (photoBitmap != null) place();
    }

    /** Decodes the photo turned by rotationDegrees and places it (place). */
    public void loadImage() {
        if (photoFile == null) return;
        if (photoBitmap != null) photoBitmap.recycle();
        photoBitmap = FileDownloader.decodeSampledBitmap(photoFile.path, 800, rotationDegrees);
        if (photoBitmap == null) {
            setImageDrawable(null);
            return;
        }
        bitmapWidth = photoBitmap.getWidth();
        bitmapHeight = photoBitmap.getHeight();
        setImageDrawable(new BitmapDrawable(getResources(), photoBitmap));
        place();
    }

    /** Fits the photo to the window; a photo applied before (photoFile.selected) goes back where 적용 left it (photoFile.matrix). */
    private void place() {
        fitImage();
        if (photoFile != null && photoFile.selected) {
            matrix.setValues(photoFile.matrix);
            setImageMatrix(matrix);
        }
    }

    /** Places the window in the view and scales the photo to cover it, centred. */
    public void fitImage() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        float frameWidth = frameHelper != null && frameHelper.foregroundWidth > 0 ? frameHelper.foregroundWidth : viewWidth;
        frameScale = frameWidth > 0 ? viewWidth / frameWidth : 1f;
        clipLeft = boundLeft = photoLeft * frameScale;
        clipTop = boundTop = photoTop * frameScale;
        clipRight = boundRight = photoRight * frameScale;
        clipBottom = boundBottom = photoBottom * frameScale;
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return;
        float scale = Math.max((boundRight - boundLeft) / bitmapWidth, (boundBottom - boundTop) / bitmapHeight);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(boundLeft + ((boundRight - boundLeft) - bitmapWidth * scale) / 2,
                boundTop + ((boundBottom - boundTop) - bitmapHeight * scale) / 2);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Moves m so that the photo covers the window. Returns false (m unchanged) when the photo is
     * too small to cover it at m's scale.
     */
    public boolean checkBounds(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        float shownWidth = bitmapWidth * v[Matrix.MSCALE_X];
        float shownHeight = bitmapHeight * v[Matrix.MSCALE_Y];
        if (shownWidth < boundRight - boundLeft || shownHeight < boundBottom - boundTop) return false;
        float dx = 0;
        float dy = 0;
        if (v[Matrix.MTRANS_X] > boundLeft) dx = boundLeft - v[Matrix.MTRANS_X];
        else if (v[Matrix.MTRANS_X] + shownWidth < boundRight) dx = boundRight - (v[Matrix.MTRANS_X] + shownWidth);
        if (v[Matrix.MTRANS_Y] > boundTop) dy = boundTop - v[Matrix.MTRANS_Y];
        else if (v[Matrix.MTRANS_Y] + shownHeight < boundBottom) dy = boundBottom - (v[Matrix.MTRANS_Y] + shownHeight);
        m.postTranslate(dx, dy);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                Matrix moved = new Matrix(matrix);
                moved.postTranslate(event.getX() - lastX, event.getY() - lastY);
                if (checkBounds(moved)) {
                    matrix.set(moved);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
