package fenralix.app.photobtn;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.IxriTraLayout;
import fenralix.app.R;
import fenralix.app.mugcup.MugCupDesignSelectActivity;
import themes.Category;

/**
 * Design choice of a photo button ("selected_category" picks the category tab). Choosing opens the
 * one-page photo selection with the button ("product_name" photobtn).
 */
public class PhotoBtnDesignSelectActivity extends MugCupDesignSelectActivity {

    public LinearLayout container;
    public ArrayList<Category> categories = new ArrayList<Category>();
    public int selectedIndex;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions placeholder = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    public ThemeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedIndex = productType;
        container = (LinearLayout) findViewById(R.id.layoutCategoryContainer);
        adapter = new ThemeAdapter();
        listView.setAdapter(adapter);
        new ThemeListRefresher(adapter).run();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_photobtn_design_select;
    }

    @Override
    public String title() {
        return "포토버튼 디자인 선택";
    }

    @Override
    public Serializable makeProduct(int position) {
        return new IxriTraLayout();
    }

    @Override
    public String productName() {
        return "photobtn";
    }

    /** The design choices of the selected category tab. */
    public class ThemeAdapter extends BaseAdapter {
        public final PhotoBtnDesignSelectActivity activity = PhotoBtnDesignSelectActivity.this;

        @Override
        public int getCount() {
            return choices.size();
        }

        @Override
        public Object getItem(int position) {
            return choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) View.inflate(activity, android.R.layout.simple_list_item_1, null);
            view.setText(choices.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDesignChosen(position);
                }
            });
            return view;
        }
    }
}
