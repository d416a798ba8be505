package fenralix.app.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import app.book.model.CartItem2;
import photo.db.UploadSession;

/**
 * Reports the cart to the shop's server in the background. The cart screen, its copy/send
 * callbacks and OrderUploader queue it after each change; the cart rows already carry their
 * sync state. The tree names no address for this report, so the worker reads the cart and
 * sends nothing.
 */
public class SendCartInfoWorker extends Worker {
    public SendCartInfoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UploadSession session = new UploadSession(getApplicationContext());
        session.open();
        try {
            ArrayList<CartItem2> items = session.loadCartItems();
            return items == null ? Result.failure() : Result.success();
        } finally {
            session.close();
        }
    }
}
