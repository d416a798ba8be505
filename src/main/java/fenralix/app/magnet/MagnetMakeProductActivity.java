package fenralix.app.magnet;

import android.content.Intent;

import java.io.Serializable;

import fenralix.app.R;
import fenralix.app.sticker.StickerMakeProductActivity;

import app.book.model.CartItem2;
import fenralix.app.sticker.StickerItem2;

/**
 * Makes a product of the "Sticker" extra ready: the photos of "Url_List" are fetched to the paths of
 * "File_Path", then the magnet editor opens.
 */
public class MagnetMakeProductActivity extends StickerMakeProductActivity {

    /** The cart row being edited, set by the cart; null for a new magnet. */
    public static CartItem2 cartItem;
    /** The magnet being made, set by the screen that opens this one. */
    public static StickerItem2 sticker;

    @Override
    public int layoutId() {
        return R.layout.activity_magnet_make_product;
    }

    @Override
    public String productExtra() {
        return "Sticker";
    }

    @Override
    public String statusTitle() {
        return "자석 만드는 중";
    }

    @Override
    public void setProduct(Serializable product) {
        sticker = (StickerItem2) product;
    }

    @Override
    public Intent editIntent() {
        Intent intent = new Intent(this, MagnetEditActivity.class);
        intent.putExtra("Sticker", sticker);
        return intent;
    }
}
