/*
 * On a click, zooms the selected cell's image out by 0.8 about the cell's centre. It acts only
 * while the image, at the current matrix's scale, is wider and taller than the cell. Like the
 * zoom-in listener, it starts from savedMatrix, passes the result through fitMatrix, shows it and
 * saves it to savedMatrix and saveState.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ZoomOutClickListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            float[] values = new float[9];
            this.page.selectedCell.matrix.getValues(values);
            // values[0] and values[4] are the matrix's x and y scale; the products are truncated
            // to whole pixels, so a 1000-pixel-wide image at scale 0.5 gives 500.
            float scale_x = (float) ((int) (this.page.selectedCell.imageWidth * values[0]));
            float scale_y = (float) ((int) (this.page.selectedCell.imageHeight * values[4]));
            // Only zoom out while the scaled image is still larger than the cell
            if (!(scale_x <= ((float) this.page.selectedCell.getWidth())) && !(scale_y <= ((float) this.page.selectedCell.getHeight()))) {
                // The size check above reads the current matrix, but the new scale starts from
                // savedMatrix.
                this.page.selectedCell.matrix.set(this.page.selectedCell.savedMatrix);
                this.page.selectedCell.matrix.postScale(0.8f, 0.8f, (float) (this.page.selectedCell.getWidth() / 2), (float) (this.page.selectedCell.getHeight() / 2));
                this.page.selectedCell.fitMatrix(this.page.selectedCell.matrix);
                this.page.selectedCell.setImageMatrix(this.page.selectedCell.matrix);
                this.page.selectedCell.savedMatrix.set(this.page.selectedCell.matrix);
                this.page.selectedCell.saveState();
            }
        }
    }

    public ZoomOutClickListener(MivaVexPageFragment page) {
        this.page = page;
    }
}
