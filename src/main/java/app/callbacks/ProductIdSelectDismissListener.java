/*
 * After the ID photo download dialog closes with completed set, replaces the login screen with
 * ProductIDSelectActivity and empties the static PhotoStore.selectedIds set.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.printid.IdPhotoDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.ProductIDSelectActivity;

public final class ProductIdSelectDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public ProductIdSelectDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // The cast requires an IdPhotoDownloadDialog; any other dialog type throws
        // ClassCastException.
        if (((IdPhotoDownloadDialog) dialog).completed) {
            Intent intent = new Intent(owner.loginActivity, ProductIDSelectActivity.class);
            owner.loginActivity.startActivity(intent);
            owner.loginActivity.finish();
            // Cleared after finish(); a dismiss without completion leaves the selection untouched.
            PhotoStore.selectedIds.clear();
        }
    }
}
