package app.upload;

import android.content.DialogInterface;

/**
 * Starts the upload again once the network message has been closed.
 */
public class RetryListener implements DialogInterface.OnDismissListener {
    public final UploadDialog dialog;

    public RetryListener(UploadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dialog.startUpload();
    }
}
