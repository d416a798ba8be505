package fenralix.app.canvas;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import frame.FramePreviewBase;
import product.PhotoFrameProduct;

/**
 * Makes a canvas frame ("CanvasFrame") with its photos and puts it in the cart (cart type 20; the
 * row of cartItem when it came from the cart).
 */
public class CanvasFrameMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "canvas";

    public static CartItem2 cartItem;

    public Serializable canvasFrame;
    public PhotoFrameProduct frame;

    @Override
    public void readExtras() {
        canvasFrame = getIntent().getSerializableExtra("CanvasFrame");
        frame = canvasFrame instanceof PhotoFrameProduct ? (PhotoFrameProduct) canvasFrame : new PhotoFrameProduct();
        if (canvasFrame == null) canvasFrame = frame;
    }

    @Override
    public String getTitleText() {
        return "캔버스 액자 만들기";
    }

    @Override
    public String getDescription() {
        return frame.selectedItem != null ? frame.selectedItem.name : "";
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return frame.images;
    }

    @Override
    public int getSlotCount() {
        return frame.imageCount;
    }

    @Override
    public Serializable getProduct() {
        return canvasFrame;
    }

    @Override
    public int getCartType() {
        return 20;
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
