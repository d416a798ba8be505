package fenralix.app.mugcup;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import app.book.model.BookData;
import app.book.model.SelectedPhotos;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Design choice of a mug cup. Choosing opens the one-page photo selection with the mug cup
 * ("product_name" mugCup).
 */
public class MugCupDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productType = getIntent().getIntExtra("selected_category", 0);
    }

    @Override
    public void loadChoices() {
        showSingleChoice();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_mugcup_design_select;
    }

    @Override
    public String title() {
        return "머그컵 디자인 선택";
    }

    /** The product handed to photo selection. */
    public Serializable makeProduct(int position) {
        return new BookData();
    }

    /** The product name photo selection knows it by. */
    public String productName() {
        return "mugCup";
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, SinglePageSelectImageActivity.class);
        intent.putExtra("product_name", productName());
        intent.putExtra(productName(), makeProduct(position));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
