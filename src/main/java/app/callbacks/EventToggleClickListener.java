/*
 * On each click, flips the event screen's dontShowAgain flag and swaps the ivNoSee image between
 * checked and unchecked to match.
 */
package app.callbacks;

import android.view.View;
import android.widget.ImageView;

import fenralix.app.EventActivity;
import fenralix.app.R;

public class EventToggleClickListener implements View.OnClickListener {
    public final EventActivity eventActivity;

    public EventToggleClickListener(final EventActivity activity) {
        eventActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // Flag and image change together, so after any click the icon mirrors the flag: true
        // becomes false with the unchecked image, and false becomes true with the checked one.
        if (eventActivity.dontShowAgain) {
            ((ImageView) eventActivity.findViewById(R.id.ivNoSee))
                    .setImageResource(R.drawable.btn_event_unchecked);
            eventActivity.dontShowAgain = false;
        } else {
            ((ImageView) eventActivity.findViewById(R.id.ivNoSee))
                    .setImageResource(R.drawable.btn_event_checked);
            eventActivity.dontShowAgain = true;
        }
    }
}
