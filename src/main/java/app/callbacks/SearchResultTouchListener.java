/*
 * On each touch of the attached view, reloads search history from the database and, if any exists,
 * shows the history layout and replaces the adapter's items with the fresh list.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import app.book.model.SearchHistory;

import java.util.List;
import java.util.Objects;

import app.search.SearchHistoryAdapter;
import fenralix.app.MainHomeActivity;

public final class SearchResultTouchListener implements View.OnTouchListener {
    public final MainHomeActivity mainActivity;

    public SearchResultTouchListener(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        List<SearchHistory> result = mainActivity.database.getSearchHistory();

        // With no history nothing changes, and the layout keeps whatever visibility it had.
        if (result.size() > 0) {
            mainActivity.searchLayout.setVisibility(View.VISIBLE);
            SearchHistoryAdapter adapter = mainActivity.searchAdapter;
            Objects.requireNonNull(adapter);
            // Cleared before adding, so the adapter holds exactly the fresh list with no
            // duplicates from earlier touches.
            adapter.items.clear();
            adapter.items.addAll(result);
            adapter.notifyDataSetChanged();
        }
        // Returning false lets the view still receive its normal touch handling.
        return false;
    }
}
