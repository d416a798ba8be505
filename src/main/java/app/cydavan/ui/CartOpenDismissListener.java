/*
 * Dismiss listener that, whenever its dialog closes, opens CartActivity from the given photo
 * setting activity, finishes that activity, and then passes 0, 0 to overridePendingTransition so
 * neither transition is animated.
 */
package app.cydavan.ui;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.cydavan.CydaVanPhotoSettingActivity;

public class CartOpenDismissListener implements DialogInterface.OnDismissListener {
   public final CydaVanPhotoSettingActivity activity;

   public CartOpenDismissListener(CydaVanPhotoSettingActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      Intent intent = new Intent(activity, CartActivity.class);
      activity.startActivity(intent);
      activity.finish();
      activity.overridePendingTransition(0, 0);
   }
}
