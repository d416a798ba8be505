/*
 * Opens the cart and closes the mask editor when the result dialog is dismissed with a confirmed
 * choice. Any other dismissal does nothing.
 */
package fenralix.app.mask;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CartDismissListener implements DialogInterface.OnDismissListener {
    public final MaskEditActivity.CartDialogOwner editor;

    public CartDismissListener(final MaskEditActivity.CartDialogOwner editor) {
        this.editor = editor;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final ResultDialog resultDialog = (ResultDialog) dialog;
        if (resultDialog.confirmed) {
            final Intent intent = new Intent(editor.activity, CartActivity.class);
            editor.activity.startActivity(intent);
            editor.activity.finish();
            // Zero animation resources suppress the transition, so the cart appears without
            // animation.
            editor.activity.overridePendingTransition(0, 0);
        }
    }
}
