/*
 * Handles spinner selection for `ProductWalletSelectActivity`. It stores the chosen index, shows
 * that item's name and clears the gallery's running animations, then hides the previous or next
 * page button at the first or last position.
 */
package app.norvevex;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.pelredor.wallet.ProductWalletSelectActivity;

public class ProductWalletSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final ProductWalletSelectActivity activity;

    public ProductWalletSpinnerListener(ProductWalletSelectActivity mActivity) {
        activity = mActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.selectedIndex = position;
        // An out-of-range position resets the index to 0. For example, with 3 names, position 5
        // shows the first name.
        if (position >= activity.itemNames.length) {
            activity.selectedIndex = 0;
        }

        activity.selectionLabel.setText(activity.itemNames[activity.selectedIndex]);

        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();

        // Both buttons are shown first, then hidden as needed, so each selection starts from the
        // same state.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

        // The button checks use the raw position, not the clamped index. With a single name,
        // position 0 hides both buttons.
        if (position == 0) {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }
        if (position == activity.itemNames.length - 1) {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
