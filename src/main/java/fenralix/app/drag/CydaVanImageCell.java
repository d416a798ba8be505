package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import app.book.model.PageImage;
import app.storage.FileDownloader;

/**
 * One photo of a phone case in the case editor: the photo (image) drawn through matrix; savedMatrix
 * is the matrix the last zoom/rotation step left. width/height are the photo's pixel size; the
 * cell's bounds (minX..maxX, minY..maxY, view pixels) are what is printed, cellSize the cell width
 * the crop edges are measured in (from originX/top/bottom/right reference values, shifted by the
 * base offsets / edges).
 */
public class CydaVanImageCell extends ImageView {

    public PageImage image;
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public float width;
    public float height;
    public int rotation;
    public float minX, minY, maxX, maxY;
    public float originX;
    public float cellSize = 1f;
    public float baseOffsetX;
    public float topValue, topEdge;
    public float bottomValue, bottomEdge;
    public float rightValue, rightEdge;
    /** The width of the photo slot the cell shows, in the case's units (0: not known). */
    public float slotWidth;

    public CydaVanImageCell(Context context, PageImage image) {
        super(context);
        this.image = image;
        this.rotation = image.rotation;
        setScaleType(ScaleType.MATRIX);
    }

    /** Loads the photo (at most maxSide pixels) and fits it to fill a cellWidth x cellHeight cell. */
    public void load(int maxSide, int cellWidth, int cellHeight) {
        Bitmap bitmap = image.path == null ? null : FileDownloader.decodeSampledBitmap(image.path, maxSide, rotation);
        if (bitmap == null) return;
        setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        minX = 0;
        minY = 0;
        maxX = cellWidth;
        maxY = cellHeight;
        // View pixels per unit of the case's photo slot, the unit of the crop edges (one pixel when no slot is known).
        cellSize = slotWidth > 0 ? cellWidth / slotWidth : 1;
        rightValue = cellWidth;
        rightEdge = cellWidth / cellSize;
        bottomValue = cellHeight;
        bottomEdge = cellHeight / cellSize;
        float scale = Math.max(cellWidth / width, cellHeight / height);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((cellWidth - width * scale) / 2, (cellHeight - height * scale) / 2);
        applyMatrix(matrix);
        setImageMatrix(matrix);
        savedMatrix.set(matrix);
    }

    /** Keeps m covering the cell: a photo smaller than the cell is not moved past its edges. */
    public void applyMatrix(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        float shownWidth = width * v[Matrix.MSCALE_X];
        float shownHeight = height * v[Matrix.MSCALE_Y];
        float dx = 0;
        float dy = 0;
        if (v[Matrix.MTRANS_X] > minX) dx = minX - v[Matrix.MTRANS_X];
        else if (v[Matrix.MTRANS_X] + shownWidth < maxX) dx = maxX - (v[Matrix.MTRANS_X] + shownWidth);
        if (v[Matrix.MTRANS_Y] > minY) dy = minY - v[Matrix.MTRANS_Y];
        else if (v[Matrix.MTRANS_Y] + shownHeight < maxY) dy = maxY - (v[Matrix.MTRANS_Y] + shownHeight);
        m.postTranslate(dx, dy);
    }

    /** Back to the photo's own rotation, fitted anew. */
    public void clearRotation() {
        rotation = image.rotation;
        load(1024, (int) maxX, (int) maxY);
    }
}
