/*
 * Runnable that makes a single reloadCartList call on the activity of its CartSendCallback owner.
 */
package app.callbacks;

public final class CartRefreshRunnable implements Runnable {
    public final CartSendCallback owner;

    public CartRefreshRunnable(final CartSendCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.cartActivity.reloadCartList();
    }
}
