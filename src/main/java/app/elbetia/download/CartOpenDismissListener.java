/*
 * Opens the cart screen when a dialog shown over the photo settings activity is dismissed, then
 * closes that activity.
 */
package app.elbetia.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.partition.PhotoSettingActivity;

public class CartOpenDismissListener implements DialogInterface.OnDismissListener {
   public final PhotoSettingActivity activity;

   public CartOpenDismissListener(PhotoSettingActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Any dismissal starts the cart, because the dialog's outcome is never checked.
      Intent cartIntent = new Intent(activity, CartActivity.class);
      activity.startActivity(cartIntent);
      activity.finish();
      // Zero for both animations makes the switch to the cart happen without a transition
      // animation.
      activity.overridePendingTransition(0, 0);
   }
}
