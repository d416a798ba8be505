/*
 * When the gallery selects a position, this tells the activity to select that product and clears
 * the gallery's leftover child views and animation. It then shows the previous and next buttons,
 * hiding previous at the first position and next at the last, as measured by productNames.
 */
package app.printsquare;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.pelredor.square.ProductSquareSelectActivity;

public class ProductSquareSelectListener implements AdapterView.OnItemSelectedListener
{
    public final ProductSquareSelectActivity activity;

    public ProductSquareSelectListener(ProductSquareSelectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View itemView, int pos, long id)
    {
        //// Select Product
        activity.selectProduct(pos);

        //// Clear Disappearing Children
        activity.gallery.clearDisappearingChildren();
        //// Clear Animation
        activity.gallery.clearAnimation();

        // Both buttons are shown first, so a button hidden at one end reappears once the selection
        // moves away from that end.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

        if(pos == 0)
        {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }

        // With 5 names, position 4 hides next; with a single name, position 0 hides both buttons.
        if(pos == activity.productNames.length - 1)
        {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }
}
