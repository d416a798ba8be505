package app.callbacks;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import fenralix.app.CartActivity;

/**
 * Shows the cart's cover view while the keyboard is open, so a tap outside the text fields can
 * close it; hides it again once the keyboard is gone.
 */
public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CartActivity cartActivity;

    public LayoutChangeListener(CartActivity cartActivity) {
        this.cartActivity = cartActivity;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        cartActivity.contentContainer.getWindowVisibleDisplayFrame(r);
        int screenHeight = cartActivity.contentContainer.getRootView().getHeight();
        // The keyboard counts as open when it covers more than 15% of the screen
        if (screenHeight - r.bottom > screenHeight * 0.15) {
            cartActivity.dividerView.setVisibility(View.VISIBLE);
        } else {
            cartActivity.dividerView.setVisibility(View.GONE);
        }
    }
}
