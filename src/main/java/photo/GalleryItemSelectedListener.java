package photo;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.pelredor.id.ProductIDSelectActivity;

/**
 * The ID photo design gallery: the shown design becomes the current one, its name is shown and its
 * prices; the page arrows are hidden at either end of the list.
 */
public class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final ProductIDSelectActivity activity;

    public GalleryItemSelectedListener(ProductIDSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.currentIndex = position;
        if (activity.productNames != null && position < activity.productNames.length) {
            activity.selectButton.setText(activity.productNames[position]);
        }
        activity.updatePrices();
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        boolean last = activity.productNames == null || position >= activity.productNames.length - 1;
        activity.findViewById(R.id.btnGoNextPage).setVisibility(last ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
