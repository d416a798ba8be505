package items;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

/**
 * After the message that a saved print can no longer be used (its photos are gone): opens the cart,
 * where the item can be deleted, and closes the settings screen.
 */
public class OrderErrorListener implements DialogInterface.OnDismissListener {

    public final Activity activity;

    public OrderErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.startActivity(new Intent(activity, CartActivity.class));
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
