/*
 * Closing the polaroid download dialog with completed set leads from the login screen to
 * ProductPolaroidSelectActivity, finishes the login screen, and empties the shared
 * PhotoStore.selectedIds.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.pelredor.ProductDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.polaroid.ProductPolaroidSelectActivity;

public final class ProductPolaroidDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public ProductPolaroidDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // Cast to this package's ProductDownloadDialog; attaching the listener to another dialog
        // class fails with ClassCastException.
        if (((ProductDownloadDialog) dialog).completed) {
            Intent intent = new Intent(owner.loginActivity, ProductPolaroidSelectActivity.class);
            owner.loginActivity.startActivity(intent);
            owner.loginActivity.finish();
            // Runs after finish(); if the download did not complete, the previous selection stays
            // as it was.
            PhotoStore.selectedIds.clear();
        }
    }
}
