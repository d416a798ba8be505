/*
 * When a product download dialog closes, opens the metal frame design screen if the dialog reports
 * completion; the login activity stays open and no selection is cleared.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import product.download.ProductDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;

public final class MetalFrameDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public MetalFrameDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // The cast assumes this listener is attached only to that ProductDownloadDialog type; any
        // other dialog throws ClassCastException.
        if (((ProductDownloadDialog) dialog).completed) {
            Intent intent = new Intent(owner.loginActivity, MetalFrameDesignSelectActivity.class);
            owner.loginActivity.startActivity(intent);
        }
    }
}
