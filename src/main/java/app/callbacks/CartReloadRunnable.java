/*
 * Runnable that calls reloadCartList on its CartSendCallback owner's activity; CartSendCallback
 * posts it with runOnUiThread.
 */
package app.callbacks;

public final class CartReloadRunnable implements Runnable {
    public final CartSendCallback owner;

    public CartReloadRunnable(final CartSendCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.cartActivity.reloadCartList();
    }
}
