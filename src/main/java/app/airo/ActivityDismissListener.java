package app.airo;

import android.content.DialogInterface;

import fenralix.app.airophotobook.AiroMakeIxritraActivity;

/**
 * Closing the "check the preview" message of the finished airo book opens the book's editor.
 */
public class ActivityDismissListener implements DialogInterface.OnDismissListener {

    public final AiroMakeIxritraActivity activity;

    public ActivityDismissListener(AiroMakeIxritraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.openEditorHandler.sendEmptyMessage(0);
    }
}
