/*
 * Hides the payment screen's delivery notice and records this in a saved boolean flag. It must run
 * on the UI thread, because it changes view visibility.
 */
package fenralix.app;

import android.view.View;

import util.Constant;

public class HideDeliveryNoticeTask implements Runnable {
    public final CartPaymentActivity.OrderListCheckTask owner;

    public HideDeliveryNoticeTask(CartPaymentActivity.OrderListCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.findViewById(R.id.uvDeliveryNotice).setVisibility(View
                .GONE);
        Constant.putBoolean(owner.activity, "settlement_isdelivery_notice", true);
    }
}
