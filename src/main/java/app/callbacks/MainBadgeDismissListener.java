/*
 * When a dialog closes, re-reads the message count from the database and updates the notification
 * badge, hiding it at zero and setting its text to the count in every case.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import fenralix.app.MainHomeActivity;

public final class MainBadgeDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity mainActivity;

    public MainBadgeDismissListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (mainActivity.database.getMessageCount() == 0)
            mainActivity.notificationCount.setVisibility(View.GONE);
        // The text is set even when the badge was just hidden, and the count is queried again here
        // rather than reused.
        mainActivity.notificationCount.setText(mainActivity.database.getMessageCount() + "");
    }
}
