/*
 * Row click handler for the search history list: reports the row's history item to the adapter's
 * callback with TRUE, leaving the list unchanged.
 */
package app.search;

import android.view.View;

import app.book.model.SearchHistory;

public final class SearchItemClickListener implements View.OnClickListener {

    public final SearchHistoryAdapter adapter;
    public final SearchHistory searchItem;

    public SearchItemClickListener(SearchHistoryAdapter searchHistoryAdapter, SearchHistory searchHistory) {
        this.adapter = searchHistoryAdapter;
        this.searchItem = searchHistory;
    }

    @Override
    public final void onClick(View view) {
        SearchHistoryAdapter searchHistoryAdapter = this.adapter;
        SearchHistory searchHistory = this.searchItem;
        searchHistoryAdapter.callback.invoke(searchHistory, Boolean.TRUE);
    }
}
