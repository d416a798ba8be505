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
        if (cartActivity.bookCartTask != null)
            cartActivity.bookCartTask.cancel(true);
        cartActivity.runOnUiThread(new CartReloadRunnable(this));
        CartActivity.refreshCart(cartActivity);
        z1.k_2.b(cartActivity.getApplicationContext())
                .a(new y1.m_2.a_2(SendCartInfoWorker.class).a());
    }
}
