package fenralix.app.tumbler;

import android.os.Bundle;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

/**
 * 텀블러 편집: shows the product of the "tumbler" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class TumblerEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 22;
    }

    @Override
    public String cartKind() {
        return "tumbler";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_tumbler_edit;
    }

    @Override
    public String productExtra() {
        return "tumbler";
    }

    @Override
    public String title() {
        return "텀블러 편집";
    }
}
