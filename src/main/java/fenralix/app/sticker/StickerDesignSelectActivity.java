package fenralix.app.sticker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.stickercatalog.StickerCatalog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;

/**
 * Design choice of a sticker product. The "Product" extra is the sticker type (1..8, 12, 13); its
 * designs come from the type's design list (StickerCatalog). Choosing one starts the sticker with
 * that design on each of its sheets and opens the design update, which fetches its files.
 */
public class StickerDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    public int productType;
    public ListView listView;
    public TextView titleText;
    public ArrayList<String> choices = new ArrayList<String>();
    public StickerCatalog catalog;
    public ArrayAdapter<String> choiceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        productType = getIntent().getIntExtra("Product", 1);
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(title());
        listView = (ListView) findViewById(R.id.listDesign);
        choiceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices);
        listView.setAdapter(choiceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDesignChosen(position);
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(this);
        loadChoices();
    }

    /** Fills the choices: the designs of the sticker type's design list. */
    public void loadChoices() {
        new CatalogTask().execute();
    }

    /** A single choice, for products whose design is chosen on a later screen. */
    public void showSingleChoice() {
        choices.add(getString(R.string.goods_choose));
        choiceAdapter.notifyDataSetChanged();
    }

    /** Lists the designs of the type's design list; the empty text shows when there are none. */
    public class CatalogTask extends AsyncTask<Void, Void, StickerCatalog> {
        @Override
        protected StickerCatalog doInBackground(Void... params) {
            return new StickerCatalog(productType, StickerDesignSelectActivity.this);
        }

        @Override
        protected void onPostExecute(StickerCatalog result) {
            catalog = result;
            choices.clear();
            for (BookItem design : catalog.designs) {
                choices.add(design.name.isEmpty() ? design.code : design.name);
            }
            choiceAdapter.notifyDataSetChanged();
            TextView emptyText = (TextView) findViewById(R.id.txtEmpty);
            emptyText.setText(R.string.goods_no_design);
            emptyText.setVisibility(choices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public int layoutId() {
        return R.layout.activity_sticker_design_select;
    }

    public String title() {
        return "스티커 디자인 선택";
    }

    /** The sticker made from the choice: the chosen design on each sheet of the type's first size, that size its option. */
    public StickerItem2 makeSticker(int position) {
        StickerItem2 sticker = new StickerItem2();
        sticker.productType = productType;
        sticker.selectImageMode = 1;
        if (catalog != null && position < catalog.designs.size()) {
            BookItem design = catalog.designs.get(position);
            sticker.sheetCount = catalog.sizes.isEmpty() ? 1 : catalog.sizes.get(0).count;
            for (int i = 0; i < sticker.sheetCount; i++) {
                sticker.designs.add(design);
            }
            sticker.designCodes.add(design.code);
            if (!catalog.sizes.isEmpty()) { // the size it is made in, as the order form reads its option
                StickerItem2.Option option = new StickerItem2.Option();
                option.name = catalog.sizes.get(0).name;
                option.size = catalog.sizes.get(0).code;
                sticker.options.add(option);
            }
        }
        return sticker;
    }

    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        StickerItem2 sticker = makeSticker(position);
        Intent intent = new Intent(this, StickerDesignUpdateActivity.class);
        intent.putExtra("Sticker", sticker);
        StickerDesignUpdateActivity.currentSticker = sticker;
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }
}
