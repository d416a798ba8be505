/*
 * Shows or hides the bottom navigation while the user drags on the attached view, based on drag
 * direction measured from where the finger went down.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class MainScrollTouchListener implements View.OnTouchListener {
    public final MainHomeActivity mainActivity;

    public MainScrollTouchListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Objects.requireNonNull(mainActivity);
        boolean limitReached = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Start Y of the gesture, stored on the activity so later MOVE events compare against
            // it.
            mainActivity.dragOffset = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // True once the finger is above its start: start 500 and current 450 give 50 > 0, so
            // the bar hides; otherwise it shows only if bottomNavVisible is set.
            limitReached = (mainActivity.dragOffset - event.getY()) > 0;
            if (!limitReached && mainActivity.bottomNavVisible)
                mainActivity.bottomNavigation.setVisibility(View.VISIBLE);
            else
                mainActivity.bottomNavigation.setVisibility(View.GONE);
        }

        // Returning false leaves the touch unconsumed, so the view keeps its normal touch
        // handling.
        return false;
    }
}
