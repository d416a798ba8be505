package ui;

import android.content.DialogInterface;

import app.upload.ConfirmDialog;
import fenralix.app.photopack.PhotoPackPhotoSettingActivity;

/**
 * Back on the photo pack setting screen: once the "cancel the edit and go back?" dialog is
 * confirmed, the screen closes without a transition; declining keeps the editor open.
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoPackPhotoSettingActivity activity;

    public DialogDismissListener(PhotoPackPhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((ConfirmDialog) dialog).confirmed) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }
}
