/*
 * Keeps a product partition screen in step with its selector: it stores the chosen index, shows
 * that product's name and hides the page buttons at either end of the list.
 */
package app.elbetia.download;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.pelredor.partition.ProductPartitionSelectActivity;

public class PartitionSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final ProductPartitionSelectActivity activity;

    public PartitionSelectListener(ProductPartitionSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A position past the end of productNames falls back to index 0, so the array read below
        // stays in range.
        activity.productIndex = position;
        if (position >= activity.productNames.length) {
            activity.productIndex = 0;
        }
        activity.productText.setText(activity.productNames[activity.productIndex]);
        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();
        // Both buttons are shown first, then hidden at the ends. With 3 names, position 0 hides
        // previous and position 2 hides next. With a single name, both are hidden.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
        // These checks use the raw position, not the clamped index. Position 5 with 3 names shows
        // the first name but keeps both buttons visible.
        if (position == 0) {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }
        if (position == activity.productNames.length - 1) {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
