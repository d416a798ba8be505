/*
 * Dialog dismiss hook for the cart screen that starts order submission, but only while the
 * activity's isRefreshing flag is set.
 */
package app.callbacks;

import android.content.DialogInterface;

import fenralix.app.CartActivity;

public class CartDismissListener implements DialogInterface.OnDismissListener {
    public final CartActivity cartActivity;

    public CartDismissListener(final CartActivity activity) {
        cartActivity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If the flag is false, dismissing the dialog does nothing.
        if (cartActivity.isRefreshing)
            cartActivity.startOrderSubmission();
    }
}
