package fenralix.app.xbanner;

import android.os.Bundle;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

/**
 * X배너 편집: shows the product of the "Xbanner" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class XbannerEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 14;
    }

    @Override
    public String cartKind() {
        return "xbanner";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_xbanner_edit;
    }

    @Override
    public String productExtra() {
        return "Xbanner";
    }

    @Override
    public String title() {
        return "X배너 편집";
    }
}
