/*
 * Opens the cart screen after the exit-confirm dialog shown by the card-sleeve save task closes,
 * but only if the user confirmed it. A cancelled dialog leaves the current screen as it is.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ExitConfirmDialog;

public class CartActivityDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.CardSleeveSaveTask owner;

    public CartActivityDismissListener(MainHomeActivity.CardSleeveSaveTask owner) {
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
