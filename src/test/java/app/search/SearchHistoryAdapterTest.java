/*
 * Drives SearchHistoryAdapter without a RecyclerView by creating and binding a holder by hand,
 * then clicking its views. The adapter's two-argument callback records each call as keyword and
 * flag. This shows which history item was handed over and whether the row was tapped or its delete
 * control was clicked. The tests also check whether the adapter's items list keeps or drops the
 * row afterwards.
 */
package app.search;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.book.model.SearchHistory;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryAdapterTest {

    /**
     * Each callback call appends one "keyword:flag" entry in call order, so tests can check both
     * how many calls were made and their arguments.
     */
    private final List<String> calls = new ArrayList<>();

    private SearchHistoryAdapter adapter() {
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(new Function2<SearchHistory, Boolean, Unit>() {
            @Override
            public Unit invoke(SearchHistory history, Boolean tapped) {
                calls.add(history.keyword + ":" + tapped);
                return Unit.INSTANCE;
            }
        });
        // Items are added straight to the adapter's public list with no notify call; only
        // getItemCount and binding read them here.
        adapter.items.add(new SearchHistory(1, "포토북"));
        adapter.items.add(new SearchHistory(2, "달력"));
        return adapter;
    }

    private SearchHistoryAdapter.ViewHolder bind(SearchHistoryAdapter adapter, int position) {
        SearchHistoryAdapter.ViewHolder holder = (SearchHistoryAdapter.ViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void tappingARowSearchesItAndKeepsTheList() {
        SearchHistoryAdapter adapter = adapter();
        RecyclerView.ViewHolder holder = bind(adapter, 1);

        assertEquals("달력", ((SearchHistoryAdapter.ViewHolder) holder).keywordView.getText().toString());
        holder.itemView.performClick();

        assertEquals(1, calls.size());
        // A row tap hands the item with true and leaves both rows in place.
        assertEquals("달력:true", calls.get(0));
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void deletingARowTellsTheCallbackThenDropsIt() {
        SearchHistoryAdapter adapter = adapter();
        SearchHistoryAdapter.ViewHolder holder = bind(adapter, 0);

        // Deleting calls back with false before the row is removed. That is why the callback still
        // sees the first keyword while the list shrinks to the one item that follows it.
        holder.deleteView.performClick();

        assertEquals("포토북:false", calls.get(0));
        assertEquals(1, adapter.getItemCount());
        assertEquals("달력", adapter.items.get(0).keyword);
    }
}
