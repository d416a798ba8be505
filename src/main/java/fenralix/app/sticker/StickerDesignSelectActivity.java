package fenralix.app.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Design choice of a sticker product. The "Product" extra is the sticker type (1..8, 12, 13);
 * choosing starts the sticker and opens the design update, which fetches its files.
 */
public class StickerDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    public int productType;
    public ListView listView;
    public TextView titleText;
    public ArrayList<String> choices = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        productType = getIntent().getIntExtra("Product", 1);
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(title());
        listView = (ListView) findViewById(R.id.listDesign);
        choices.add(getString(R.string.goods_choose));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDesignChosen(position);
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    public int layoutId() {
        return R.layout.activity_sticker_design_select;
    }

    public String title() {
        return "스티커 디자인 선택";
    }

    /** The sticker made from the choice; the design update fills in its designs. */
    public StickerItem2 makeSticker(int position) {
        StickerItem2 sticker = new StickerItem2();
        sticker.productType = productType;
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
