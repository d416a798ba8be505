package fenralix.app.longsticker;

import android.content.Intent;

import app.book.model.SelectedPhotos;
import app.config.LongStickerData;
import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Design choice of a long sticker (Product 5). Choosing starts the long sticker and opens its
 * photo selection ("LongSticker").
 */
public class LongStickerDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void loadChoices() {
        showSingleChoice();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_long_sticker_design_select;
    }

    @Override
    public String title() {
        return "롱스티커 디자인 선택";
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, LongStickerSelectImageActivity.class);
        intent.putExtra("LongSticker", new LongStickerData());
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
