/*
 * When a ConfirmDialog over the theme main activity is dismissed, cancels that activity's
 * downloads and closes it, but only if the user confirmed.
 */
package app.mivavex.page;

import android.content.DialogInterface;

import app.upload.ConfirmDialog;

import fenralix.app.mivavex.MivaVexThemeMainActivity;

public class ThemeDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final MivaVexThemeMainActivity activity;

    public ThemeDialogDismissListener(MivaVexThemeMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast requires that this listener be attached to a ConfirmDialog. Any other dialog
        // type throws ClassCastException here.
        if (((ConfirmDialog) dialog).confirmed) {
            MivaVexThemeMainActivity.cancelDownloads(activity);
            activity.finish();
        }
    }
}
