/*
 * On every dismissal of the payment-type dialog, sets the cart's delivery method from the
 * activity's lightning type and then rebuilds the delivery options.
 */
package fenralix.app;

import android.content.DialogInterface;

public class PaymentTypeDismissListener implements DialogInterface.OnDismissListener {
    public final CartPaymentActivity.DeliveryPolicyTask owner;

    public PaymentTypeDismissListener(CartPaymentActivity.DeliveryPolicyTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Type 2 picks method 1 and clears showLightningDialog. Every other type, for example 0 or
        // 3, picks method 11 and sets the flag.
        if (owner.activity.lightningType == 2) {
            owner.activity.cart.deliveryMethod = 1;
            owner.activity.showLightningDialog = false;
        } else {
            owner.activity.cart.deliveryMethod = 11;
            owner.activity.showLightningDialog = true;
        }

        owner.activity.refreshDeliveryOptions();
    }
}
