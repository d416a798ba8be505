/*
 * Handles BookCartTask's cart-sent callback in four steps: stop the activity's book-cart task,
 * reload the list on the UI thread, refresh the cart, then queue a SendCartInfoWorker run.
 */
package app.callbacks;

import app.storage.BookCartTask;
import fenralix.app.CartActivity;
import fenralix.app.worker.SendCartInfoWorker;

public class CartSendCallback implements BookCartTask.Listener {
    public final CartActivity cartActivity;

    public CartSendCallback(final CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    public void onCartSent() {
        // Skipped when the task field is null; cancel(true) allows interrupting a running task.
        if (cartActivity.bookCartTask != null)
            cartActivity.bookCartTask.cancel(true);
        // runOnUiThread runs the reload at once if already on the main thread, otherwise posts it.
        cartActivity.runOnUiThread(new CartReloadRunnable(this));
        CartActivity.refreshCart(cartActivity);
        // Each call enqueues a new one-time request, so repeated sends queue repeated worker runs.
        androidx.work.WorkManager.getInstance(cartActivity.getApplicationContext())
                .enqueue(new androidx.work.OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build());
    }
}
