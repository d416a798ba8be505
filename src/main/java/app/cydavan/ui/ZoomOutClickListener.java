/*
 * Click handler that shrinks the selected cell by 0.8 about its centre, starting from and writing
 * back to savedMatrix. Factors multiply, so one zoom in followed by one zoom out gives 1.2 × 0.8 =
 * 0.96, not 1.
 */
package app.cydavan.ui;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class ZoomOutClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public ZoomOutClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      CydaVanImageCell cell = activity.selectedCell;

      if (cell != null) {
         cell.matrix.set(cell.savedMatrix);
         // The pivot uses integer division, e.g. height 301 gives 150.
         cell.matrix.postScale(0.8f, 0.8f, cell.getWidth() / 2, cell.getHeight() / 2);
         cell.applyMatrix(cell.matrix);
         cell.setImageMatrix(cell.matrix);
         cell.savedMatrix.set(cell.matrix);
      }
   }
}
