package fenralix.app.drag;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

import app.book.model.PhotoItem;

/**
 * One photo slot of an ixritra page: the photo drawn through the slot's mask, with its own
 * rotation and image matrix.
 */
public class IxriTraImageCell extends ImageView {

    /** The photo shown in the slot. */
    public PhotoItem imageInfo;
    /** Rotation applied by the user, in degrees (0, 90, 180, 270). */
    public int rotation = 0;
    /** 1 shows the slot's mask, 2 hides it. */
    public int maskMode = 1;
    /** Index of the mask shape; 0 is the plain rectangle. */
    public int maskIndex = 0;
    /** The matrix the photo was first fitted with, and the one currently applied. */
    public Matrix initialMatrix = new Matrix();
    public Matrix currentMatrix = new Matrix();

    public IxriTraImageCell(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaskId(int id) {
        maskIndex = id;
        invalidate();
    }

    /** Lays the cell out again after its matrix was replaced. */
    public void resetLayout() {
        rotation = 0;
        requestLayout();
    }

    /** Applies currentMatrix and redraws. */
    public void refreshBounds() {
        setImageMatrix(currentMatrix);
        invalidate();
    }
}
