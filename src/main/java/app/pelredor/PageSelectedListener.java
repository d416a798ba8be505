/*
 * When the gallery's selection changes, updates the shown title, stops any running gallery
 * animation and shows the previous and next page buttons except at the two ends of the product
 * list.
 */
package app.pelredor;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.pelredor.polaroid.ProductPolaroidSelectActivity;

public class PageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final ProductPolaroidSelectActivity activity;

    public PageSelectedListener(ProductPolaroidSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        activity.showTitle(i);
        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();
        // Both buttons are shown first and then hidden at the ends, so no state from the previous
        // page remains. With three products, position 0 hides previous, position 2 hides next, and
        // with one product both are hidden.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
        if (i == 0) {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }
        if (i == activity.productNames.length - 1) {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
