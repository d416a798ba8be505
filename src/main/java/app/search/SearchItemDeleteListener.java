/*
 * Delete button handler for a search history row: reports the item to the adapter's callback with
 * FALSE, then removes it from the adapter's items and redraws the list.
 */
package app.search;

import android.view.View;

import app.book.model.SearchHistory;

public final class SearchItemDeleteListener implements View.OnClickListener {

    public final SearchHistoryAdapter adapter;
    public final SearchHistory searchItem;

    public SearchItemDeleteListener(SearchHistoryAdapter searchHistoryAdapter, SearchHistory searchHistory) {
        this.adapter = searchHistoryAdapter;
        this.searchItem = searchHistory;
    }

    @Override
    public final void onClick(View view) {
        SearchHistoryAdapter searchHistoryAdapter = this.adapter;
        SearchHistory searchHistory = this.searchItem;
        // The callback runs before the removal, so at that point the item is still in the list.
        searchHistoryAdapter.callback.invoke(searchHistory, Boolean.FALSE);
        // Removes the first element equal to this item; if it is not there, the list is unchanged
        // but the redraw still happens.
        searchHistoryAdapter.items.remove(searchHistory);
        searchHistoryAdapter.notifyDataSetChanged();
    }
}
