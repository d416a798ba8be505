/*
 * Shows the photo button designs of one category as a text list and sends the chosen design to its
 * option screen. onCreate hooks a ThemeAdapter to the inherited listView and refreshes it at once,
 * while loadChoices starts DesignListTask to fetch the designs. fetchDesigns also fills the shared
 * util.Constants.photoBtnOptions array from the list file. A tap on a row, through the adapter,
 * calls onDesignChosen. That method packs the design's first background into a design file and
 * opens PhotoBtnOptionSelectActivity, then closes this screen.
 */
package fenralix.app.photobtn;

import android.content.Intent;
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
import fenralix.app.dicabook.BookItem;
import fenralix.app.mugcup.MugCupDesignSelectActivity;
import photobutton.PathUtil;
import themes.Category;

/**
 * Design choice of a photo button ("selected_category" picks the category tab): the designs of the
 * shop's photo button list (photobutton.PathUtil). Choosing one opens its option screen
 * (PhotoBtnOptionSelectActivity, "designInfo"), which hands the button on to photo selection.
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
        // run() is called directly, so the refresher works on this thread before onCreate returns.
        new ThemeListRefresher(adapter).run();
    }

    @Override
    public void loadChoices() {
        new DesignListTask().execute();
    }

    /** The designs of the shop's photo button list; the list's option elements name the options (util.Constants.photoBtnOptions). */
    @Override
    public ArrayList<BookItem> fetchDesigns() {
        ArrayList<BookItem> designs = PathUtil.loadDesigns(this);
        // A missing or unreadable local list gives a null element, and then photoBtnOptions keep
        // their old names.
        org.w3c.dom.Element list = app.pelredor.PrintCatalog.readXml(PathUtil.localPath(PathUtil.LIST_URL));
        org.w3c.dom.NodeList options = list == null ? null : list.getElementsByTagName("option");
        // The loop stops at whichever is shorter: five option elements and an array of three fill
        // only slots 0 to 2.
        for (int i = 0; options != null && i < options.getLength() && i < util.Constants.photoBtnOptions.length; i++) {
            util.Constants.photoBtnOptions[i] = ((org.w3c.dom.Element) options.item(i)).getAttribute("name");
        }
        return designs;
    }

    /** The option screen reads the design's first file: its picture and its layout (the theme file). */
    @Override
    public void onDesignChosen(int position) {
        BookItem design = designs.get(position);
        BookItem.DesignFile file = new BookItem.DesignFile();
        // With no background items the file keeps its default urls and is still added below.
        if (!design.backgroundItems.isEmpty()) {
            file.thumbnailUrl = design.backgroundItems.get(0).thumb;
            file.archiveUrl = design.backgroundItems.get(0).layoutFile;
        }
        // The file is appended to whatever designFiles already holds.
        design.designFiles.add(file);
        design.designCode = design.code;
        Intent intent = new Intent(this, PhotoBtnOptionSelectActivity.class);
        intent.putExtra("designInfo", design);
        startActivity(intent);
        // Finishing drops this screen from the back stack, so back from the option screen does not
        // return here.
        finish();
        overridePendingTransition(0, 0);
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
        // position is not used; every call gives a new, empty IxriTraLayout.
        return new IxriTraLayout();
    }

    @Override
    public String productName() {
        return "photobtn";
    }

    /** The design choices of the selected category tab. */
    public class ThemeAdapter extends BaseAdapter {
        /**
         * The outer activity is kept so that row inflation has a Context.
         */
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
            // A recycled row is reused only when it is a TextView; otherwise the platform's
            // simple_list_item_1 row, itself a TextView, is inflated.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) View.inflate(activity, android.R.layout.simple_list_item_1, null);
            view.setText(choices.get(position));
            // The listener is set again on every bind, so a recycled row opens the position it now
            // shows rather than its earlier one.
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
