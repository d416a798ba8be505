package fenralix.app.namesticker;

import android.content.Intent;

import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Layout choice of a name sticker of the size in the "size" extra ("30x10" or "39x13"). Choosing
 * opens the name sticker editor with that size.
 */
public class NameStickerSizeLayoutActivity extends StickerDesignSelectActivity {

    @Override
    public void loadChoices() {
        showSingleChoice();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_name_sticker_size_layout;
    }

    @Override
    public String title() {
        String size = getIntent().getStringExtra("size");
        return "네임스티커 레이아웃 선택" + (size == null ? "" : " (" + size + ")");
    }

    @Override
    public void onDesignChosen(int position) {
        Intent intent = new Intent(this, NameStickerEditActivity.class);
        intent.putExtra("size", getIntent().getStringExtra("size"));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
