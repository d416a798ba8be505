/*
 * After the photo frame download dialog closes, moves from the login screen to
 * PhotoFrameMainActivity and finishes the login screen. This happens only when the dialog reports
 * a finished download and PhotoFrameLoader no longer flags one as needed.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.cydavan.PhotoFrameLoader;
import app.photoframe.ui.PhotoFrameDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;

public final class PhotoFrameDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.LoginHandler owner;

    public PhotoFrameDismissListener(final LoginActivity.LoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Objects.requireNonNull(owner);
        // Both conditions must hold; a finished dialog with needsDownload still true leaves the
        // login screen in place.
        if (((PhotoFrameDownloadDialog) dialog).downloaded && !PhotoFrameLoader.needsDownload) {
            Intent intent = new Intent(owner.loginActivity, PhotoFrameMainActivity.class);
            owner.loginActivity.startActivity(intent);
            owner.loginActivity.finish();
        }
    }
}
