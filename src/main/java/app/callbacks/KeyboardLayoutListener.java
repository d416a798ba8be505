/*
 * On every global layout pass, estimates from the visible window frame whether the soft keyboard
 * is open. The search-history layout is shown only while the keyboard is open, history is
 * non-empty and the search field has focus.
 */
package app.callbacks;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainHomeActivity mainActivity;

    public KeyboardLayoutListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        Objects.requireNonNull(mainActivity);
        Rect r = new Rect();
        mainActivity.contentLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = mainActivity.contentLayout.getRootView().getHeight();

        // Height hidden below the visible frame: a 2000 px screen with frame bottom at 1200 gives
        // 800, above the 300 px threshold.
        double diff = (double) (screenHeight - r.bottom);

        // The keyboard counts as open when it covers more than 15% of the screen
        if (diff > screenHeight * 0.15 && mainActivity.database.getSearchHistory().size() != 0
                && mainActivity.searchEdit.isFocused()) {
            mainActivity.searchLayout.setVisibility(View.VISIBLE);
        } else {
            // Any failed condition hides the layout, so closing the keyboard or moving focus away
            // collapses it.
            mainActivity.searchLayout.setVisibility(View.GONE);
        }
    }
}
