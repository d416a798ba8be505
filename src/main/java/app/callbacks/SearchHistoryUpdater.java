/*
 * Two-argument callback for a search-history entry: true re-runs its keyword as a search and hides
 * the box, while false deletes the entry's row from SEARCH_HISTORY by id.
 */
package app.callbacks;

import app.book.model.SearchHistory;
import photo.db.UploadSession;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class SearchHistoryUpdater implements kotlin.jvm.functions.Function2 {
    public final MainHomeActivity mainActivity;

    public SearchHistoryUpdater(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        SearchHistory p1 = (SearchHistory) o;
        // The flag is unboxed in the if below, so a null Boolean throws NullPointerException.
        Boolean p2 = (Boolean) o1;
        Objects.requireNonNull(mainActivity);

        if (p2) {
            // Cleared before search() runs, so MainScrollTouchListener keeps the bottom navigation
            // hidden.
            mainActivity.bottomNavVisible = false;
            mainActivity.searchEdit.setText(p1.keyword);
            mainActivity.search();
            mainActivity.hideSearchBox();
        } else {
            UploadSession database = mainActivity.database;
            Objects.requireNonNull(database);
            try {
                // Bound by historyId; a failure is printed and swallowed, so the callback still
                // returns null.
                database.database.execSQL("DELETE FROM SEARCH_HISTORY WHERE id=?", new Object[]{p1.historyId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
