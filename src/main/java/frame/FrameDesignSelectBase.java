package frame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.pelredor.id.SelectMainActivity;

/**
 * The plain design list the frame and card lines share (layout frames_design_select): a title, an
 * optional row of option buttons (sizes, orientations, ...) and the designs read off the main
 * thread by loadDesigns(), one row each with its name and price. A tap calls onDesignSelected.
 */
public abstract class FrameDesignSelectBase extends PhotoActivity implements View.OnClickListener {

    public ArrayList<BookItem> designs = new ArrayList<>();
    public ListView designListView;
    public LinearLayout optionLayout;
    public TextView emptyText;
    public final BaseAdapter designAdapter = new BaseAdapter() {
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
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(FrameDesignSelectBase.this);
            BookItem design = designs.get(position);
            view.setPadding(24, 24, 24, 24);
            view.setTextColor(0xFF222222);
            view.setText(priceText(design));
            return view;
        }
    };

    /** "name  size  price원" of a design, leaving out what it does not give. */
    public static String priceText(BookItem design) {
        StringBuilder sb = new StringBuilder(design.name.isEmpty() ? design.code : design.name);
        if (!design.bookSize.isEmpty()) sb.append("  ").append(design.bookSize);
        if (!design.salePrice.isEmpty()) sb.append("  ").append(design.salePrice).append("원");
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_design_select);
        ((TextView) findViewById(R.id.txtTitle)).setText(getTitleText());
        findViewById(R.id.btnBack).setOnClickListener(this);
        optionLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        designListView = (ListView) findViewById(R.id.listDesign);
        designListView.setAdapter(designAdapter);
        designListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDesignSelected(position);
            }
        });
        reload();
    }

    /** Reads the designs again in the background and shows them. */
    public void reload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BookItem> loaded = loadDesigns();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        designs = loaded;
                        emptyText.setVisibility(designs.isEmpty() ? View.VISIBLE : View.GONE);
                        designAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /** Adds an option button (tagged with its index) to the row above the list. */
    public Button addOption(String text, int index) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(index);
        button.setOnClickListener(this);
        optionLayout.addView(button);
        return button;
    }

    /** Marks the option button at index as chosen. */
    public void selectOption(int index) {
        for (int i = 0; i < optionLayout.getChildCount(); i++) {
            optionLayout.getChildAt(i).setSelected(i == index);
        }
    }

    /** Opens the photo picker for count photos; its result comes back under requestCode. */
    public void pickPhotos(int count, int requestCode) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, SelectMainActivity.class);
        intent.putExtra("IMG_COUNT", count);
        intent.putExtra("CHANGE_PHOTO", false);
        startActivityForResult(intent, requestCode);
    }

    /** The number in text, or fallback when it is not one. */
    public static int count(String text, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public abstract String getTitleText();

    /** Runs off the main thread. */
    public abstract ArrayList<BookItem> loadDesigns();

    public abstract void onDesignSelected(int position);

    /** An option button was tapped. */
    public void onOptionSelected(int index) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (view.getTag() instanceof Integer) {
            selectOption((Integer) view.getTag());
            onOptionSelected((Integer) view.getTag());
        }
    }

    @Override
    public void onBackPressed() {
        returnToHome();
    }
}
