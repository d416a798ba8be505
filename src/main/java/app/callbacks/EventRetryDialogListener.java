/*
 * Dialog button listener that calls closeEvent on its EventActivity; the which argument is not
 * examined, so every button closes it.
 */
package app.callbacks;

import android.content.DialogInterface;

import fenralix.app.EventActivity;

public class EventRetryDialogListener implements DialogInterface.OnClickListener {
    public final EventActivity eventActivity;

    public EventRetryDialogListener(final EventActivity activity) {
        eventActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        eventActivity.closeEvent();
    }
}
