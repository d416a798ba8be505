/*
 * On a click, undoes the selected cell's rotation back to the file's own turn. With no rotation
 * set, it reapplies and recentres the current matrix and saves it.
 */
package app.mivavex.page;

import android.view.View;

import app.storage.FileDownloader;

import fenralix.app.mivavex.MivaVexPageFragment;

public class RotateClickListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public RotateClickListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            int orientation = this.page.selectedCell.imageRotation;
            if (orientation != 0) {
                // imageRotation 90 on a file that FileDownloader reads as 0 passes 270;
                // imageRotation 270 on a file read as 90 passes 180.
                this.page.rotateSelected(360 - orientation + FileDownloader.getRotation(this.page.selectedCell.photo.path));
            } else {
                this.page.selectedCell.setImageMatrix(this.page.selectedCell.matrix);
                this.page.selectedCell.centerImage();
                // Copies the centred matrix into savedMatrix, the matrix the zoom listeners start
                // from.
                this.page.selectedCell.savedMatrix.set(this.page.selectedCell.matrix);
                this.page.selectedCell.saveState();
            }
        }
    }
}
