/*
 * After the wallet download dialog is dismissed with downloadDone true, opens
 * ProductWalletSelectActivity, finishes the login screen and empties the static
 * PhotoStore.selectedIds set.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.norvevex.DownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.wallet.ProductWalletSelectActivity;

public final class ProductWalletDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public ProductWalletDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // Success is read from downloadDone on a DownloadDialog; the cast throws
        // ClassCastException for any other dialog type.
        if (((DownloadDialog) dialog).downloadDone) {
            Intent intent = new Intent(owner.loginActivity, ProductWalletSelectActivity.class);
            owner.loginActivity.startActivity(intent);
            owner.loginActivity.finish();
            // Without a finished download, neither navigation nor clearing happens.
            PhotoStore.selectedIds.clear();
        }
    }
}
