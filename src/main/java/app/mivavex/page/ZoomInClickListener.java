/*
 * On a click, zooms the selected cell's image by 1.2 about the cell's centre. It starts from
 * savedMatrix, then passes the result through fitMatrix, shows it, and stores it back into
 * savedMatrix and saveState, so each click builds on the last saved zoom.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ZoomInClickListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            this.page.selectedCell.matrix.set(this.page.selectedCell.savedMatrix);
            // The centre uses integer division: a 301-pixel-wide cell scales about x = 150.
            this.page.selectedCell.matrix.postScale(1.2f, 1.2f, (float) (this.page.selectedCell.getWidth() / 2), (float) (this.page.selectedCell.getHeight() / 2));
            this.page.selectedCell.fitMatrix(this.page.selectedCell.matrix);
            this.page.selectedCell.setImageMatrix(this.page.selectedCell.matrix);
            this.page.selectedCell.savedMatrix.set(this.page.selectedCell.matrix);
            this.page.selectedCell.saveState();
        }
    }

    public ZoomInClickListener(MivaVexPageFragment page) {
        this.page = page;
    }
}
