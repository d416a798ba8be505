package fenralix.app.namesticker;

import android.os.Bundle;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

import java.io.Serializable;

/**
 * 네임스티커 편집: shows the product of the "namestickertemplate" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class NameStickerEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /** The name sticker being edited; null starts a new one. */
    public static Serializable editItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (product == null) {
            product = editItem;
        }
        if (product == null) {
            // A new name sticker of the size chosen on the layout screen ("size" extra).
            NameStickerItem item = new NameStickerItem();
            item.layoutType = "39x13".equals(getIntent().getStringExtra("size")) ? 1 : 0;
            product = item;
        }
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 27;
    }

    @Override
    public String cartKind() {
        return "namesticker";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_name_sticker_edit;
    }

    @Override
    public String productExtra() {
        return "namestickertemplate";
    }

    @Override
    public String title() {
        return "네임스티커 편집";
    }
}
