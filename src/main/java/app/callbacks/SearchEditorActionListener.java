/*
 * When the keyboard's search action fires on the attached text field, runs the search and then
 * hides the search box; other action ids are ignored.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final MainHomeActivity mainActivity;

    public SearchEditorActionListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Objects.requireNonNull(mainActivity);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            mainActivity.search();
            mainActivity.hideSearchBox();
        }
        // Returns false even after a search, so the action is not reported as consumed and default
        // handling still applies.
        return false;
    }
}
