/*
 * Click handler that enlarges the selected cell by 1.2 about its centre, starting from savedMatrix
 * and writing the result back there, so repeated clicks compound, e.g. two clicks give 1.44.
 */
package app.cydavan.ui;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class ZoomInClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public ZoomInClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      CydaVanImageCell cell = activity.selectedCell;

      if (cell != null) {
         cell.matrix.set(cell.savedMatrix);
         // The pivot uses integer division, e.g. width 301 gives 150.
         cell.matrix.postScale(1.2f, 1.2f, cell.getWidth() / 2, cell.getHeight() / 2);
         cell.applyMatrix(cell.matrix);
         cell.setImageMatrix(cell.matrix);
         cell.savedMatrix.set(cell.matrix);
      }
   }
}
