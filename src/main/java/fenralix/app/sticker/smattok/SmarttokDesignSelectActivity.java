/*
 * Opens the sticker design choice for smart toks, with its own layout and title and product type
 * 12 by default.
 */
package fenralix.app.sticker.smattok;

import android.os.Bundle;

import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;

/** Design choice of a smart tok (sticker type 12). */
public class SmarttokDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; a Product the caller gave is kept, otherwise 12 is set.
        getIntent().putExtra("Product", getIntent().getIntExtra("Product", 12));
        super.onCreate(savedInstanceState);
    }

    @Override
    public int layoutId() {
        return R.layout.activity_smarttok_design_select;
    }

    @Override
    public String title() {
        return "스마트톡 디자인 선택";
    }
}
