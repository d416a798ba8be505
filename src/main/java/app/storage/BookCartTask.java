package app.storage;

import android.content.Context;
import android.os.AsyncTask;

import app.book.model.CartItem2;

/**
 * Copies a cart item made on the shop's web pages (type 36; its cart data, order number and
 * picture name stand in its CART_INFO row): count copies of the row, then the listener is told.
 */
public class BookCartTask extends AsyncTask<Void, Void, Void> {
    public interface Listener {
        void onCartSent();
    }

    public final Listener listener;
    public final Context activity;
    public final int count;
    public final CartItem2 item;

    public BookCartTask(Listener listener, Context activity, int count, CartItem2 item) {
        this.listener = listener;
        this.activity = activity;
        this.count = count;
        this.item = item;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        CartItemTask.copyRows(activity, item, count);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onCartSent();
    }
}
