package fenralix.app.diagonal;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import design.BasketInfo;
import frame.FramePreviewBase;

/**
 * The diagonal frame editor: the frame ("DiagonalFrame") with its photos on its page (frameDocument,
 * is set by the picker before this starts, or read here when it came from the cart), and the cart
 * button (cart type 28; the row of cartItem when it came from the cart).
 */
public class DiagonalEditActivity extends FramePreviewBase {

    public static final String KIND = "diagonal";

    public static DiagonalDocument frameDocument;
    public static CartItem2 cartItem;

    public BasketInfo frame;

    @Override
    public void readExtras() {
        frame = (BasketInfo) getIntent().getSerializableExtra("DiagonalFrame");
        if (frame == null) frame = new BasketInfo();
        if (frameDocument == null || cartItem != null) frameDocument = frame.createDocument(this);
    }

    @Override
    public String getTitleText() {
        return "사선 액자 편집";
    }

    @Override
    public String getDescription() {
        String size = frameDocument.width > 0 ? "  (" + (int) frameDocument.containerWidth(frame.orientation) + " x "
                + (int) frameDocument.containerHeight(frame.orientation) + ")" : "";
        return frame.name + " " + frame.sizeName + size;
    }

    /** The page as its frame document lays it out, as the frame hangs (as the picker's preview draws it). */
    @Override
    public Bitmap renderPicture() {
        return frameDocument.root == null ? super.renderPicture() : frameDocument.render(getImages(), null, frame.orientation, 1024);
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return frame.images;
    }

    @Override
    public int getSlotCount() {
        return frame.photoCount;
    }

    @Override
    public Serializable getProduct() {
        return frame;
    }

    @Override
    public int getCartType() {
        return 28;
    }

    @Override
    public String getKind() {
        return KIND;
    }

    @Override
    public int getPrice() {
        return frame.price;
    }

    @Override
    public long getCartIdx() {
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void addToCart() {
        super.addToCart();
        cartItem = null;
        frameDocument = null;
    }
}
