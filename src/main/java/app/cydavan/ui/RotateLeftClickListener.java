/*
 * Click handler for the selected image cell: a rotated cell is passed to rotateSelected with 360
 * minus its rotation plus its image's rotation, an unrotated one has clearRotation called.
 */
package app.cydavan.ui;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class RotateLeftClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public RotateLeftClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      CydaVanImageCell cell = activity.selectedCell;

      if (cell != null) {
         if (cell.rotation != 0) {
            // E.g. cell rotation 90 and image rotation 0 give 360 - 90 + 0 = 270.
            activity.rotateSelected(360 - cell.rotation + cell.image.rotation);
         } else {
            cell.clearRotation();
         }
      }
   }
}
