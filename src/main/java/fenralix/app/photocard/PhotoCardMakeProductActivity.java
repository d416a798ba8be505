package fenralix.app.photocard;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import frame.FramePreviewBase;
import photocard.PhotoCardSet;

/**
 * Makes photo cards ("card") with their photos and puts them in the cart (cart type 26; the row of
 * cartItem when it came from the cart).
 */
public class PhotoCardMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "photocard";

    public static CartItem2 cartItem;

    public PhotoCardSet cards;

    @Override
    public void readExtras() {
        cards = (PhotoCardSet) getIntent().getSerializableExtra("card");
        if (cards == null) cards = new PhotoCardSet();
    }

    @Override
    public String getTitleText() {
        return "포토카드 만들기";
    }

    @Override
    public String getDescription() {
        return cards.name;
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return cards.images;
    }

    @Override
    public int getSlotCount() {
        return cards.imageCount;
    }

    @Override
    public Serializable getProduct() {
        return cards;
    }

    @Override
    public int getCartType() {
        return 26;
    }

    @Override
    public String getKind() {
        return KIND;
    }

    @Override
    public long getCartIdx() {
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void addToCart() {
        super.addToCart();
        cartItem = null;
    }
}
