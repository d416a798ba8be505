/*
 * Returns to the cart when a result dialog closes without being cancelled: it starts CartActivity
 * from the host activity, finishes that activity and turns off the transition animation. The
 * dialog must be a DialogResult2, because onDismiss casts it.
 */
package fenralix.app.output;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.DialogResult2;

import fenralix.app.CartActivity;

public class DismissToCartListener implements DialogInterface.OnDismissListener {

    public final OutputEditActivity.DialogHost owner;

    public DismissToCartListener(OutputEditActivity.DialogHost owner) { this.owner = owner; }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((DialogResult2) dialog).cancelled) {
            return;
        }
        Intent intent = new Intent(owner.activity,CartActivity.class);
        owner.activity.startActivity(intent);
        owner.activity.finish();
        owner.activity.overridePendingTransition(0, 0);
    }
}
