package fenralix.app;

import android.view.View;

/**
 * Shows the first-order delivery notice when the order list check finds no earlier order. Touches
 * a view, so it must run on the UI thread (the counterpart of HideDeliveryNoticeTask).
 */
public class OrderListRunnable implements Runnable {
    public final CartPaymentActivity.OrderListCheckTask owner;

    public OrderListRunnable(CartPaymentActivity.OrderListCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.findViewById(R.id.uvDeliveryNotice).setVisibility(View.VISIBLE);
    }
}
