/*
 * When a dialog closes, opens the cart screen and finishes the photo setting screen, so that
 * screen is not left in the back stack behind the cart.
 */
package app.pelredor;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.polaroid.PhotoSettingActivity;

public class CartOpenOnDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoSettingActivity activity;

    public CartOpenOnDismissListener(PhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Start CartActivity, finish current activity and apply transition
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // Zero for both animation resources means neither the entering nor the leaving screen
        // animates.
        activity.overridePendingTransition(0, 0);
    }
}
