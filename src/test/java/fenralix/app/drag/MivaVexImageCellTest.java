/*
 * Tests how MivaVexImageCell fits a pan-and-zoom matrix to its own size and how saveState copies
 * the cell's mask and matrix into its photo. The cell helper lays the cell out directly and sets
 * the image size fields by hand, so no real bitmap is needed.
 */
package fenralix.app.drag;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mivavex.page.ImageItem;

@RunWith(RobolectricTestRunner.class)
public class MivaVexImageCellTest {

    private static MivaVexImageCell cell(int width, int height, int imageWidth, int imageHeight) {
        MivaVexImageCell cell = new MivaVexImageCell(RuntimeEnvironment.getApplication(), null);
        cell.layout(0, 0, width, height);
        cell.imageWidth = imageWidth;
        cell.imageHeight = imageHeight;
        return cell;
    }

    @Test
    public void fittingScalesUpToCoverTheCellAndLeavesNoGap() {
        // A 400 x 400 image at 0.25 is only 100 x 100, which leaves gaps in a 200 x 100 cell, so
        // the expected scale is 0.5, the larger of 200/400 and 100/400.
        MivaVexImageCell cell = cell(200, 100, 400, 400);
        Matrix m = new Matrix();
        m.setScale(0.25f, 0.25f);
        m.postTranslate(30, 40);
        cell.fitMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        // 400 px at 0.5 covers the 200 px width; the image then spans 200 x 200.
        assertEquals(0.5f, v[Matrix.MSCALE_X], 0.0001f);
        assertEquals(0f, v[Matrix.MTRANS_X], 0.0001f);
        assertEquals(0f, v[Matrix.MTRANS_Y], 0.0001f);
    }

    @Test
    public void aPanPastTheFarEdgeIsPulledBack() {
        MivaVexImageCell cell = cell(200, 100, 400, 400);
        Matrix m = new Matrix();
        m.setScale(1f, 1f);
        // At scale 1 the image is 400 px wide, so an x offset of -500 puts its right edge at -100;
        // the expected -200 brings that edge back to the cell's 200 px edge. The y offset of -20
        // lies within the allowed range from -300 to 0 and stays.
        m.postTranslate(-500, -20);
        cell.fitMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        assertEquals(1f, v[Matrix.MSCALE_X], 0.0001f);
        assertEquals(-200f, v[Matrix.MTRANS_X], 0.0001f);
        assertEquals(-20f, v[Matrix.MTRANS_Y], 0.0001f);
    }

    @Test
    public void theMaskAndTheSavedMatrixGoToThePhoto() {
        MivaVexImageCell cell = cell(200, 100, 400, 400);
        cell.photo = new ImageItem();
        cell.setMaskId(2);
        // The matrix is set after setMaskId and before saveState, so both values reach the photo
        // in a single save.
        cell.matrix.setTranslate(7, 9);
        cell.saveState();
        assertEquals(2, cell.photo.maskId);
        assertEquals(7f, cell.photo.matrix[Matrix.MTRANS_X], 0f);
        assertEquals(9f, cell.photo.matrix[Matrix.MTRANS_Y], 0f);
    }
}
