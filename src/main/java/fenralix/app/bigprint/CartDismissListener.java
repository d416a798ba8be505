/*
 * Handles the dismissal of the cart result dialog. When the user confirmed it, the editing
 * activity held by the host is replaced by the cart screen with no transition animation.
 */
package fenralix.app.bigprint;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CartDismissListener implements DialogInterface.OnDismissListener {
    public final BigPrintEditActivity.EditCartHost editHost;

    public CartDismissListener(BigPrintEditActivity.EditCartHost host) {
        this.editHost = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog must be a ResultDialog; any other dialog fails this cast.
        ResultDialog resultDialog = (ResultDialog) dialog;
        if (resultDialog.confirmed) {
            Intent intent = new Intent(editHost.activity, CartActivity.class);
            editHost.activity.startActivity(intent);
            editHost.activity.finish();
            editHost.activity.overridePendingTransition(0, 0);
        }
    }
}
