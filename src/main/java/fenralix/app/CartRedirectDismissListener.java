/*
 * After the cart-add task's exit-confirm dialog closes, moves to the cart screen only when
 * confirmed is set; otherwise the dismissal has no effect.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ExitConfirmDialog;

public class CartRedirectDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.CartAddTask owner;

    public CartRedirectDismissListener(MainHomeActivity.CartAddTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((ExitConfirmDialog) dialog).confirmed) {
            Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
        }
    }
}
