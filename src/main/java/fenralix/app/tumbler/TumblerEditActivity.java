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

    /**
     * The tumbler drawn with its photo fitted to its frame (SinglePageSelectImageActivity.drawTumblerPreview): the cart row's
     * picture, the preview its upload finds in the row's work folder (as the mug cup editor writes it) and its delegate.
     */
    @Override
    public void onSaved(long idx) {
        android.graphics.Bitmap picture = picture();
        if (picture == null) return;
        savePicture(picture, app.storage.ImageUtils.getCartImagePath(idx));
        savePicture(picture, app.storage.StoragePaths.uploadTempDir + idx + "/01_preview.jpg");
        savePicture(picture, app.storage.ImageUtils.getDelegatePath(idx));
    }

    /** The tumbler drawn with its photo fitted to its frame. */
    @Override
    public android.graphics.Bitmap picture() {
        if (!(product instanceof app.book.model.TumblerLayout)) return null;
        app.book.model.TumblerLayout tumbler = (app.book.model.TumblerLayout) product;
        return fenralix.app.general.SinglePageSelectImageActivity.drawTumblerPreview(tumbler, tumbler.overlays, true);
    }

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

    /** The price its design list gives the tumbler's design. */
    @Override
    public int price() {
        return ((app.book.model.TumblerLayout) product).bookState.price;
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
