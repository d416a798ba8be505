/*
 * Reacts to CartItemTask's item-copied callback by building a CartSubmitTask with this holder as
 * owner and running it at once.
 */
package app.callbacks;

import app.storage.CartItemTask;
import fenralix.app.CartActivity;

public class CartHolder implements CartItemTask.Listener {
    public final CartActivity cartActivity;

    public CartHolder(final CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    public void onItemCopied() {
        // Called directly, not posted, so the submit work runs on whatever thread delivered the
        // callback.
        new CartSubmitTask(this).run();
    }
}
