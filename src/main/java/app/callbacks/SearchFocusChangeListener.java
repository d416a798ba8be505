/*
 * Clears the search field hint while it has focus and, when focus leaves, restores it from the
 * ads_banner preference, which is empty if missing.
 */
package app.callbacks;

import android.view.View;

import fenralix.app.MainHomeActivity;

public class SearchFocusChangeListener implements View.OnFocusChangeListener {
    public final MainHomeActivity mainActivity;

    public SearchFocusChangeListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            mainActivity.searchEdit.setHint("");
        else
            mainActivity.searchEdit.setHint(mainActivity.prefs.getString("ads_banner", ""));
    }
}
