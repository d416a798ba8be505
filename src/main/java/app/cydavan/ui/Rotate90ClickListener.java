/*
 * Click handler that asks the edit activity to rotate the selected image cell by 90; clicks with
 * no cell selected are ignored.
 */
package app.cydavan.ui;

import android.view.View;

import fenralix.app.cydavan.CydaVanEditActivity;

public class Rotate90ClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public Rotate90ClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      if (activity.selectedCell != null) {
         activity.rotateSelected(90);
      }
   }
}
