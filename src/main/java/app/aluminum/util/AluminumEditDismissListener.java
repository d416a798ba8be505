/*
 * Dialog dismiss listener bound to one edit activity: on dismissal it starts the cart activity
 * from that activity, finishes the activity and sets no transition animation.
 */
package app.aluminum.util;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.aluminum.AluminumEditActivity;

/**
 * When the dialog is dismissed, leaves {@link AluminumEditActivity} and opens the cart
 */
public class AluminumEditDismissListener implements DialogInterface.OnDismissListener {

    public final AluminumEditActivity editActivity;

    public AluminumEditDismissListener(AluminumEditActivity activity){
        editActivity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(editActivity, CartActivity.class);
        editActivity.startActivity(intent);
        editActivity.finish();
        // Runs after startActivity and finish, so the zero arguments apply to the switch those two
        // calls trigger.
        editActivity.overridePendingTransition(0,0); // disable animation
    }
}
