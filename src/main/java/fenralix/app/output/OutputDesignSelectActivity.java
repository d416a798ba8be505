package fenralix.app.output;

import android.content.Intent;

import app.book.model.SelectedPhotos;
import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;
import product.ActionItem;

/**
 * Design choice of a stationery output (the "Product" extra: slogan 1..3, poster 11..13, post card
 * 21). Choosing starts the output and opens its photo selection.
 */
public class OutputDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void loadChoices() {
        showSingleChoice();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_output_design_select;
    }

    @Override
    public String title() {
        return "출력물 디자인 선택";
    }

    /** The output made from the choice. */
    public ActionItem makeOutput(int position) {
        ActionItem output = new ActionItem();
        output.productType = productType;
        return output;
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, OutputSelectDuplicationImageActivity.class);
        intent.putExtra("Output", makeOutput(position));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
