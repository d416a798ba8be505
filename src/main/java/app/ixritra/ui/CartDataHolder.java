package app.ixritra.ui;

import android.widget.LinearLayout;

/**
 * The category bar and item list of a design select screen, as CategoryClickListener drives
 * them: a click highlights its row in categoryContainer, empties itemContainer and calls
 * selectCategory with the row's index.
 */
public class CartDataHolder {

    public LinearLayout categoryContainer;
    public LinearLayout itemContainer;

    public CartDataHolder(LinearLayout categoryContainer, LinearLayout itemContainer) {
        this.categoryContainer = categoryContainer;
        this.itemContainer = itemContainer;
    }

    /** Fills itemContainer with the designs of category pos; the screen overrides it. */
    public void selectCategory(int pos) {
    }
}
