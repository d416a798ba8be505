/*
 * Tests DividerDecoration.findHeaderPosition against a BaseHeaderAdapter whose list mixes header
 * rows with other rows. Going by the expected results, positions 1 and 3 are headers. A decoration
 * built for the header view type should report the closest header at or above any position, or
 * none at all.
 */
package decoration;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.photoframe.model.SelectableItem;
import fenralix.app.gallery.BaseHeaderAdapter;

@RunWith(RobolectricTestRunner.class)
public class DividerDecorationTest {

    @Test
    public void thePinnedHeaderIsTheLastHeaderAtOrBeforeThePosition() {
        List<SelectableItem<Integer>> items = new ArrayList<>();
        items.add(new SelectableItem<>(1, 2, ""));
        items.add(new SelectableItem<>(0, 1, "오늘"));
        items.add(new SelectableItem<>(2, 2, "오늘", 1));
        items.add(new SelectableItem<>(0, 1, "어제"));
        items.add(new SelectableItem<>(3, 2, "어제", 3));
        // convert is left empty because only the adapter's item types are consulted, not bound
        // views.
        BaseHeaderAdapter<SelectableItem<Integer>> adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
            @Override
            public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
            }
        };
        // The builder is given the view type that marks a row as a header.
        DividerDecoration.Builder builder = new DividerDecoration.Builder(BaseHeaderAdapter.TYPE_HEADER);
        DividerDecoration decoration = builder.build();

        // No header sits at or before position 0, so NO_POSITION is returned.
        assertEquals(RecyclerView.NO_POSITION, decoration.findHeaderPosition(adapter, 0));
        assertEquals(1, decoration.findHeaderPosition(adapter, 1));
        // A row below a header maps to that header, here position 1.
        assertEquals(1, decoration.findHeaderPosition(adapter, 2));
        assertEquals(3, decoration.findHeaderPosition(adapter, 4));
        // A position past the end of the list still resolves to the last header, 3.
        assertEquals(3, decoration.findHeaderPosition(adapter, 40));
    }
}
