package ui;

import fenralix.app.CartActivity;

/**
 * Runs a cart view update on the UI thread. Mode 1 ends the wait that a copy or send task
 * started: the cart's progress dialog is closed.
 */
public class CartUiRunnable implements Runnable {
    public final CartActivity cartActivity;
    public final int mode;

    public CartUiRunnable(CartActivity cartActivity, int mode) {
        this.cartActivity = cartActivity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1 && cartActivity.progressDialog != null && cartActivity.progressDialog.isShowing()
                && !cartActivity.isFinishing()) {
            cartActivity.progressDialog.dismiss();
        }
    }
}
