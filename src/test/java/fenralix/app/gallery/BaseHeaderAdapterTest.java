package fenralix.app.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.photoframe.model.SelectableItem;

@RunWith(RobolectricTestRunner.class)
public class BaseHeaderAdapterTest {

    static List<SelectableItem<Integer>> dateGroups() {
        List<SelectableItem<Integer>> items = new ArrayList<>();
        items.add(new SelectableItem<>(0, 1, "오늘"));
        items.add(new SelectableItem<>(10, 2, "오늘", 0));
        items.add(new SelectableItem<>(11, 2, "오늘", 0));
        items.add(new SelectableItem<>(0, 1, "어제"));
        items.add(new SelectableItem<>(12, 2, "어제", 3));
        return items;
    }

    static BaseHeaderAdapter<SelectableItem<Integer>> adapter(List<SelectableItem<Integer>> items) {
        return new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
            @Override
            public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
            }
        };
    }

    @Test
    public void eachItemNamesItsViewType() {
        BaseHeaderAdapter<SelectableItem<Integer>> adapter = adapter(dateGroups());
        assertEquals(5, adapter.getItemCount());
        assertEquals(BaseHeaderAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals(BaseHeaderAdapter.TYPE_DATA, adapter.getItemViewType(2));
        assertEquals(BaseHeaderAdapter.TYPE_HEADER, adapter.getItemViewType(3));
    }

    @Test
    public void aHeaderTakesTheWholeRowOfAGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        GridLayoutManager grid = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(grid);
        recycler.setAdapter(adapter(dateGroups()));
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
    }

    @Test
    public void bothLayoutsAreInflatedForTheirTypes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new GridLayoutManager(activity, 3));
        BaseHeaderAdapter<SelectableItem<Integer>> adapter = adapter(dateGroups());
        BaseViewHolder header = adapter.onCreateViewHolder(recycler, BaseHeaderAdapter.TYPE_HEADER);
        BaseViewHolder photo = adapter.onCreateViewHolder(recycler, BaseHeaderAdapter.TYPE_DATA);
        header.setText(fenralix.app.R.id.txt_header, "오늘");
        photo.setVisible(fenralix.app.R.id.iv_close, true);
        assertEquals("오늘", ((android.widget.TextView) header.getView(fenralix.app.R.id.txt_header)).getText().toString());
        assertEquals(android.view.View.VISIBLE, photo.getView(fenralix.app.R.id.iv_close).getVisibility());
    }
}
