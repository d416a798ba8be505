/*
 * Runs after a cart item is copied, in a fixed order: refresh the visible cart according to the
 * filter checkbox, cancel the activity's cart task, refresh the cart, then enqueue one
 * SendCartInfoWorker job.
 */
package app.callbacks;

import fenralix.app.CartActivity;
import fenralix.app.worker.SendCartInfoWorker;

public final class CartSubmitTask implements Runnable {
    public final CartHolder owner;

    public CartSubmitTask(final CartHolder holder) {
        this.owner = holder;
    }

    @Override
    public final void run() {
        // Checked filter uses refreshCartItems; unchecked falls back to a full reloadCartList.
        if (owner.cartActivity.filterCartCheckBox.isChecked())
            owner.cartActivity.refreshCartItems();
        else {
            owner.cartActivity.reloadCartList();
        }
        // Skipped when cartTask is null; otherwise cancelled with interruption allowed.
        if (owner.cartActivity.cartTask != null)
            owner.cartActivity.cartTask.cancel(true);
        CartActivity.refreshCart(owner.cartActivity);
        androidx.work.WorkManager.getInstance(owner.cartActivity.getApplicationContext())
                .enqueue(new androidx.work.OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build());
    }
}
