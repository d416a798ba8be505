/*
 * When the square download dialog closes with its finished flag set, starts
 * ProductSquareSelectActivity, finishes the login activity and clears PhotoStore.selectedIds.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.printsquare.ProductDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.square.ProductSquareSelectActivity;

public final class ProductSquareDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public ProductSquareDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // This dialog type reports success through finished rather than completed; the cast fails
        // for any other dialog class.
        if (((ProductDownloadDialog) dialog).finished) {
            Intent intent = new Intent(owner.loginActivity, ProductSquareSelectActivity.class);
            owner.loginActivity.startActivity(intent);
            owner.loginActivity.finish();
            // The static selection is cleared only on success; a dismiss before finishing keeps it
            // intact.
            PhotoStore.selectedIds.clear();
        }
    }
}
