package fenralix.app.gallery;

import android.util.SparseIntArray;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

import fenralix.app.R;

/**
 * The adapter of the photo grids with date headers: each item names its view type
 * (MultiItemEntity), 1 for a header row that spans the whole grid and 2 for a photo cell.
 * Subclasses bind rows in convert() and may register other layouts in addItemTypes().
 */
public abstract class BaseHeaderAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_DATA = 2;

    private final SparseIntArray layouts = new SparseIntArray();

    public BaseHeaderAdapter(List<T> data) {
        super(data);
        addItemTypes();
    }

    /** The layouts of the two view types; called once from the constructor. */
    public void addItemTypes() {
        addItemType(TYPE_HEADER, R.layout.item_pinned_header);
        addItemType(TYPE_DATA, R.layout.item_data);
    }

    public void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof MultiItemEntity ? ((MultiItemEntity) item).getItemType() : TYPE_DATA;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return layouts.get(viewType, layouts.get(TYPE_DATA));
    }

    /** In a grid, a header row takes the full width. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_HEADER ? grid.getSpanCount() : 1;
                }
            });
        }
    }
}
