package app.storage;

import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import app.book.model.CartItem2;

/**
 * Copies a cart item (the cart's copy button): adds count new CART_INFO rows with every column
 * of the item's row but its idx, then tells the listener.
 */
public class CartItemTask extends AsyncTask<Void, Void, Void> {
    /** Told on the UI thread once the copies are saved. */
    public interface Listener {
        default void onItemCopied() {
        }
    }

    public final Listener listener;
    public final Context activity;
    public final int count;
    public final CartItem2 item;

    public CartItemTask(Listener listener, Context activity, int count, CartItem2 item) {
        this.listener = listener;
        this.activity = activity;
        this.count = count;
        this.item = item;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        copyRows(activity, item, count);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onItemCopied();
    }

    /** Adds count copies of the item's CART_INFO row; returns how many were added. */
    static int copyRows(Context context, CartItem2 item, int count) {
        photo.db.UploadSession session = new photo.db.UploadSession(context);
        session.open();
        int added = 0;
        try {
            Cursor cursor = session.database.query("CART_INFO", null, "idx = ?",
                    new String[]{String.valueOf(item.idx)}, null, null, null);
            ContentValues values = new ContentValues();
            try {
                if (!cursor.moveToFirst()) {
                    return 0;
                }
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            } finally {
                cursor.close();
            }
            values.remove("idx");
            for (int i = 0; i < count; i++) {
                if (session.database.insert("CART_INFO", null, values) != -1) {
                    added++;
                }
            }
        } finally {
            session.close();
        }
        return added;
    }
}
