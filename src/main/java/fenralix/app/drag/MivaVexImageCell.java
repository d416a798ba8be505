package fenralix.app.drag;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.mivavex.page.ImageItem;

/**
 * A photo cell of the MivaVex editor page. The photo is panned and zoomed through matrix;
 * savedMatrix is the last accepted state and saveState() writes it into photo.matrix.
 * editable says whether a tap may change the photo, imageState is not 0 while the cell is
 * selected, selectionMode is the page's edit mode for it.
 */
public class MivaVexImageCell extends ImageView {

    public boolean editable = true;
    public int imageState;
    public int selectionMode;
    public int maskId;
    public ImageItem photo;
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public int imageWidth;
    public int imageHeight;
    public int imageRotation;

    public MivaVexImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
        if (photo != null) {
            photo.maskId = maskId;
        }
        invalidate();
    }

    /** Keeps m so that the image covers the whole cell: at least cover scale, no gap at any edge. */
    public void fitMatrix(Matrix m) {
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float[] v = new float[9];
        m.getValues(v);
        float minScale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        if (v[Matrix.MSCALE_X] < minScale) {
            v[Matrix.MSCALE_X] = minScale;
            v[Matrix.MSCALE_Y] = minScale;
        }
        float w = imageWidth * v[Matrix.MSCALE_X];
        float h = imageHeight * v[Matrix.MSCALE_Y];
        v[Matrix.MTRANS_X] = Math.min(0f, Math.max(getWidth() - w, v[Matrix.MTRANS_X]));
        v[Matrix.MTRANS_Y] = Math.min(0f, Math.max(getHeight() - h, v[Matrix.MTRANS_Y]));
        m.setValues(v);
    }

    /** Centres the image in the cell at the matrix's current scale. */
    public void centerImage() {
        float[] v = new float[9];
        matrix.getValues(v);
        v[Matrix.MTRANS_X] = (getWidth() - imageWidth * v[Matrix.MSCALE_X]) / 2f;
        v[Matrix.MTRANS_Y] = (getHeight() - imageHeight * v[Matrix.MSCALE_Y]) / 2f;
        matrix.setValues(v);
        setImageMatrix(matrix);
    }

    /** Writes the current matrix into the photo's saved state. */
    public void saveState() {
        if (photo != null) {
            if (photo.matrix == null) {
                photo.matrix = new float[9];
            }
            matrix.getValues(photo.matrix);
        }
    }
}
