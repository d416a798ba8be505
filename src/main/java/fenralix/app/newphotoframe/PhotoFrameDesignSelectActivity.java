/*
 * Lets the user choose a design for a photo frame product whose code comes from the "Product"
 * extra. A worker thread builds the product's collection, then the UI thread stores it and its
 * categories and runs the tab refresher. The adapter's notifyDataSetChanged re-reads the designs
 * of selectedCategory from the collection. Tapping a row builds the frame and, off the main
 * thread, fetches its layout file if it is absent. It then stores the parsed frame data in the
 * picker's static field, and only after that starts the picker and closes this screen.
 */
package fenralix.app.newphotoframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import images.ImageLoadHelper;
import product.PhotoFrameProduct;
import themes.Category;

/**
 * Design choice of a photo frame product ("Product": 1 simple, 11 jumbo, 21 mat, 41 cp solid, ...).
 * The product's collection (frame.BookCollection) is read in the background; its categories become
 * the tab strip (ThemeListRefresher, ThemeClickListener) and the designs of the chosen category
 * the list. Tapping a design opens the photo picker (PhotoFrameSelectImageActivity) with the frame
 * as "PhotoFrame".
 */
public class PhotoFrameDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    /** Reads the collection off the main thread, then refreshes the tabs and the list. */
    public static class CategoryLoader implements Runnable {
        public final PhotoFrameDesignSelectActivity activity;

        public CategoryLoader(PhotoFrameDesignSelectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The collection is built on the worker thread, but the activity's fields are only
            // assigned inside the runnable posted to the UI thread, where the adapter also reads
            // them.
            final BookCollection collection = new BookCollection(activity, activity.productCode);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.collection = collection;
                    activity.categories = collection.categories;
                    new ThemeListRefresher(CategoryLoader.this).run();
                }
            });
        }
    }

    /** The designs of the chosen category, one name and price per row. */
    public class DesignAdapter extends BaseAdapter {
        public ArrayList<BookItem> designs = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            // Each refresh re-queries the collection for selectedCategory, so changing the tab
            // only needs selectedCategory set and a notify; the empty text shows when that
            // category has no designs.
            designs = collection.inCategory(selectedCategory);
            emptyText.setVisibility(designs.isEmpty() ? View.VISIBLE : View.GONE);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return designs.size();
        }

        @Override
        public Object getItem(int position) {
            return designs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are plain TextViews: a recycled view is reused only when it is a TextView,
            // otherwise a new one is made.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(PhotoFrameDesignSelectActivity.this);
            BookItem design = designs.get(position);
            view.setPadding(24, 24, 24, 24);
            view.setTextColor(0xFF222222);
            // An empty salePrice shows the name alone; a design named "Oak" with salePrice "15000"
            // shows "Oak  15000원", with two spaces.
            view.setText(design.salePrice.isEmpty() ? design.name : design.name + "  " + design.salePrice + "원");
            return view;
        }
    }

    public int productCode;
    public int selectedCategory;
    /**
     * An empty collection until the loader replaces it, so the adapter has something to query
     * before loading ends.
     */
    public BookCollection collection = new BookCollection();
    public ArrayList<Category> categories = new ArrayList<>();
    public LinearLayout categoryLayout;
    public ListView designListView;
    public TextView emptyText;
    public DesignAdapter designAdapter;
    public ImageLoadHelper imageLoader = new ImageLoadHelper();
    public DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_design_select);
        // Falls back to product 1 when the extra is missing.
        productCode = getIntent().getIntExtra("Product", 1);
        ((TextView) findViewById(R.id.txtTitle)).setText("액자 디자인 선택");
        findViewById(R.id.btnBack).setOnClickListener(this);
        categoryLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        designListView = (ListView) findViewById(R.id.listDesign);
        designAdapter = new DesignAdapter();
        designListView.setAdapter(designAdapter);
        designListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // designs is the list from the adapter's last refresh, so position matches the
                // rows on screen.
                onDesignSelected(designAdapter.designs.get(position));
            }
        });
        new Thread(new CategoryLoader(this)).start();
    }

    /**
     * Fetches the design's layout file (lineframe or, for codes 41 and up, cpframe service) when it
     * is not there yet, reads it as the picker's frame (PhotoFrameSelectImageActivity.frameInfo)
     * and opens the photo picker for the frame made with design.
     */
    public void onDesignSelected(BookItem design) {
        // Built on the UI thread and captured as final by the worker thread below.
        final PhotoFrameProduct frame = new PhotoFrameProduct(productCode, design);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Codes 41 and above use the cp frame service, lower codes the line frame service;
                // for example 21 gives "lineframe_s1" and 41 gives "cpframe_s1".
                String service = productCode >= 41 ? "cpframe_s1" : "lineframe_s1";
                // The download is skipped when the frame has no xml name or its file already
                // exists in frameXmlDir.
                if (!frame.xmlName.isEmpty() && !new File(StoragePaths.frameXmlDir + frame.xmlName).isFile()) {
                    FileDownloader.setContext(PhotoFrameDesignSelectActivity.this);
                    FileDownloader.download("https://app100.service.example//download/" + service + "/xml/" + frame.xmlName,
                            StoragePaths.frameXmlDir + frame.xmlName);
                }
                // This runs after the download on the same thread, so the layout file is in place
                // if it was fetched. The field is set before the picker starts, so the picker
                // finds the frame data waiting.
                PhotoFrameSelectImageActivity.frameInfo = frame.loadFrameData(PhotoFrameDesignSelectActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PhotoFrameDesignSelectActivity.this, PhotoFrameSelectImageActivity.class);
                        intent.putExtra("PhotoFrame", frame);
                        startActivity(intent);
                        // Finishing right after starting the picker keeps this screen off the back
                        // stack; overridePendingTransition(0, 0) turns off the switch animation.
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen rather than to the previous screen.
        returnToHome();
    }
}
