/*
 * When the result dialog closes after the user confirmed it, opens the cart screen and finishes
 * the print preview activity without a transition animation.
 */
package app.pelredor.preview;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.ResultDialog;

public class CartOpenListener implements DialogInterface.OnDismissListener {
    public final PrintPreviewActivity activity;

    public CartOpenListener(PrintPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cast means this listener must only be attached to a ResultDialog; any other dialog
        // type throws ClassCastException.
        ResultDialog resultDialog = (ResultDialog)dialogInterface;
        if(resultDialog.confirmed) {
            Intent intent = new Intent(this.activity, CartActivity.class);
            this.activity.startActivity(intent);
            this.activity.finish();
            // Passing 0 for both animations suppresses the transition after finish().
            this.activity.overridePendingTransition(0, 0);
        }

    }
}
