package sync;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fenralix.app.worker.SendCartInfoWorker;
import model.OrderRequest;

/**
 * Sends a cart change to the shop's server. The items are already saved with their sync state,
 * so sending queues the worker that reports the cart.
 */
public class OrderUploader {
    public static void send(OrderRequest request) {
        WorkManager.getInstance(request.context.getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build());
    }
}
