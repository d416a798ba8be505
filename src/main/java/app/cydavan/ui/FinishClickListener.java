/*
 * Click handler that finishes the given edit activity; it sets no result itself before closing.
 */
package app.cydavan.ui;

import android.view.View;

import fenralix.app.cydavan.CydaVanEditActivity;

public class FinishClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public FinishClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      activity.finish();
   }
}
