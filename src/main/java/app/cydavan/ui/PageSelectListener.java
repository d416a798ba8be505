/*
 * Item-selection listener that shows the chosen page in the activity's pager, clears the pager's
 * leftover animations and updates the page arrows.
 */
package app.cydavan.ui;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.cydavan.CydaVan9SelectActivity;

public class PageSelectListener implements AdapterView.OnItemSelectedListener {
   public final CydaVan9SelectActivity activity;

   public PageSelectListener(CydaVan9SelectActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      activity.showPage(position);
      activity.pager.clearDisappearingChildren();
      activity.pager.clearAnimation();
      // Both arrows are shown first and then hidden at the ends, prev on page 0 and next on the
      // last page; with a single page both end up hidden.
      activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
      activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

      if (position == 0) {
         activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
      }

      if (position == activity.pages.length - 1) {
         activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }
}
