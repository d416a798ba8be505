package fenralix.app.sticker.tincase;

import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Design choice of a tin case (Product 9 small, 10 middle, 11 large; "selcategorycode" names
 * the size).
 */
public class StickerTincaseDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public int layoutId() {
        return R.layout.activity_sticker_tincase_design_select;
    }

    @Override
    public String title() {
        String size = getIntent().getStringExtra("selcategorycode");
        return "틴케이스 디자인 선택" + (size == null ? "" : " (" + size + ")");
    }
}
