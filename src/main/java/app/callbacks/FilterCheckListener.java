package app.callbacks;

import android.widget.CompoundButton;

import fenralix.app.CartActivity;

/**
 * The multi-shipping box of the cart: the list is rebuilt the way the box now asks, as every other
 * reload in the cart does.
 */
public class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CartActivity cartActivity;

    public FilterCheckListener(CartActivity cartActivity) {
        this.cartActivity = cartActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (cartActivity.cartDatabase == null) {
            return;
        }
        if (isChecked) {
            cartActivity.refreshCartItems();
        } else {
            cartActivity.reloadCartList();
        }
    }
}
