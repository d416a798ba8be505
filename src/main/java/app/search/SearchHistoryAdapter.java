/*
 * Lists search history keywords in a RecyclerView. Each bound row gets two listeners holding that
 * row's item: a row click reports the item to the callback with TRUE, and a delete click reports
 * it with FALSE and then removes it from items. The adapter never adds entries; callers fill items
 * and notify it.
 */
package app.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.book.model.SearchHistory;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

import fenralix.app.R;

public final class SearchHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Receives the chosen item and a flag: TRUE for selecting a keyword, FALSE for deleting it.
     */
    public final Function2<SearchHistory, Boolean, Unit> callback;
    /**
     * Backing list read by getItemCount and onBindViewHolder; it changes only from outside or
     * through a delete click.
     */
    public final List<SearchHistory> items = new ArrayList();

    public final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView keywordView;
        public final ImageView deleteView;

        public ViewHolder(View view) {
            super(view);
            TextView textView = (TextView) view.findViewById(R.id.tv_key_word);
            this.keywordView = textView;
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_delete);
            this.deleteView = imageView;
        }
    }

    public SearchHistoryAdapter(Function2<? super SearchHistory, ? super Boolean, Unit> callback) {
        // The cast only narrows the wildcard types; the listeners always pass a SearchHistory and
        // a Boolean.
        this.callback = (Function2<SearchHistory, Boolean, Unit>) callback;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchHistoryAdapter.ViewHolder viewHolder = (SearchHistoryAdapter.ViewHolder) holder;
        SearchHistory itemAt = this.items.get(position);
        viewHolder.keywordView.setText(itemAt.keyword);
        // New listeners are made on every bind, so a recycled holder always acts on the item now
        // at its position.
        viewHolder.itemView.setOnClickListener(new SearchItemClickListener(this, itemAt));
        viewHolder.deleteView.setOnClickListener(new SearchItemDeleteListener(this, itemAt));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_history, viewGroup, false);
        return new ViewHolder(inflate);
    }
}
