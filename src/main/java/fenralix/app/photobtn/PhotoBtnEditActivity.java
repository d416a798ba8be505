package fenralix.app.photobtn;

import android.os.Bundle;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

import app.book.model.IxriTraLayout;
import fenralix.app.dicabook.BookItem;

/**
 * 포토버튼 편집: shows the product of the "photoBtn" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class PhotoBtnEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /** The design of the photo button being edited. */
    public static BookItem currentDesign = new BookItem();

    /** Holds the editor for the cart dialog's dismiss listener. */
    public class EditListener {
        public final PhotoBtnEditActivity activity = PhotoBtnEditActivity.this;
    }

    /**
     * The button drawn with its photo refitted to its frame (SinglePageSelectImageActivity.drawPhotoBtnPreview,
     * as the picker's preview draws it): the cart row's picture and the delegate its upload sends.
     */
    @Override
    public void onSaved(long idx) {
        android.graphics.Bitmap picture = picture();
        if (picture == null) return;
        savePicture(picture, app.storage.ImageUtils.getCartImagePath(idx));
        savePicture(picture, app.storage.ImageUtils.getDelegatePath(idx));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (product instanceof IxriTraLayout && ((IxriTraLayout) product).bookState != null) {
            currentDesign = ((IxriTraLayout) product).bookState;
        }
    }

    /** The button drawn with its photo refitted to its frame. */
    @Override
    public android.graphics.Bitmap picture() {
        if (!(product instanceof IxriTraLayout)) return null;
        IxriTraLayout button = (IxriTraLayout) product;
        return fenralix.app.general.SinglePageSelectImageActivity.drawPhotoBtnPreview(button, button.overlays, true);
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 15;
    }

    @Override
    public String cartKind() {
        return "photobutton";
    }

    /** The price of the button's design and option, as its option screen took it. */
    @Override
    public int price() {
        return ((IxriTraLayout) product).bookState.price;
    }

    @Override
    public int layoutId() {
        return R.layout.activity_photobtn_edit;
    }

    @Override
    public String productExtra() {
        return "photoBtn";
    }

    @Override
    public String title() {
        return "포토버튼 편집";
    }
}
