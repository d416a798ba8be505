/*
 * Click listener that closes the event screen through EventActivity.closeEvent, whichever view was
 * clicked.
 */
package app.callbacks;

import android.view.View;

import fenralix.app.EventActivity;

public class EventRefreshClickListener implements View.OnClickListener {
    public final EventActivity eventActivity;

    public EventRefreshClickListener(final EventActivity activity) {
        eventActivity = activity;
    }

    @Override
    public void onClick(View v) {
        eventActivity.closeEvent();
    }
}
