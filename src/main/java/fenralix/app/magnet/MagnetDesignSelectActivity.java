package fenralix.app.magnet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.stickercatalog.StickerCatalog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.sticker.StickerItem2;

/**
 * Design choice of a magnet (sticker type 13) of the size "selcategorycode": the designs of the
 * magnet design list (StickerCatalog). Tapping a design opens the design update with the magnet
 * reduced to that design.
 */
public class MagnetDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    /** Dots per inch of the magnet's print, handed on as "DPI". */
    public static class PrintInfo {
        public int dpi = 150;
    }

    public StickerItem2 sticker = new StickerItem2();
    public String bookSize;
    public PrintInfo bookInfo = new PrintInfo();
    public ArrayList<BookItem> designs = new ArrayList<BookItem>();
    public StickerCatalog catalog;
    public ListView listView;
    public SelectAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnet_design_select);
        bookSize = getIntent().getStringExtra("selcategorycode");
        sticker.productType = 13;
        sticker.sheetCount = 1; // one sheet, of the design tapped, as its editor shows it
        StickerItem2.Option size = new StickerItem2.Option(); // its size, as the order form reads it ("7x7" cm)
        size.size = bookSize == null ? "" : bookSize;
        sticker.options.add(size);
        ((TextView) findViewById(R.id.txtTitle)).setText("자석 디자인 선택");
        listView = (ListView) findViewById(R.id.listDesign);
        adapter = new SelectAdapter();
        listView.setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(this);
        final SelectRefresher refresher = new SelectRefresher();
        new Thread(new Runnable() {
            @Override
            public void run() {
                catalog = new StickerCatalog(sticker.productType, MagnetDesignSelectActivity.this);
                runOnUiThread(new RefreshAdapterRunnable(refresher));
            }
        }).start();
    }

    /** The designs of the magnet design list, once it has been read. */
    public static void loadDesigns(MagnetDesignSelectActivity activity) {
        activity.designs = activity.catalog == null ? new ArrayList<BookItem>() : activity.catalog.designs;
    }

    /** Holds this screen for the refresh runnable. */
    public class SelectRefresher {
        public final MagnetDesignSelectActivity activity = MagnetDesignSelectActivity.this;
    }

    public class SelectAdapter extends BaseAdapter {
        public final MagnetDesignSelectActivity activity = MagnetDesignSelectActivity.this;
        public ArrayList<BookItem> items = new ArrayList<BookItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) View.inflate(activity, android.R.layout.simple_list_item_1, null);
            BookItem item = items.get(position);
            view.setText(item.name.isEmpty() ? item.code : item.name);
            view.setTag(position);
            view.setOnClickListener(new DesignItemClickListener(this, item));
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }
}
