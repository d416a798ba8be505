/*
 * When the dialog it is attached to is dismissed, this opens the cart screen from the held
 * photo-setting activity and finishes that activity, so the user cannot go back to it.
 */
package app.printsquare;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.square.PhotoSettingActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener
{
    public final PhotoSettingActivity activity;

    public CartRedirectListener(PhotoSettingActivity context)
    {
        this.activity = context;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        //// Go to CartActivity
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        //// Finish this activity
        activity.finish();

        //// No Animation
        activity.overridePendingTransition(0, 0);
    }
}
