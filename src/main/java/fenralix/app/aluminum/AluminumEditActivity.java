package fenralix.app.aluminum;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import app.aluminum.util.AluminumEditDismissListener;
import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.upload.ResultDialog;
import common.AluminumFrame;
import frame.FramePreviewBase;

/**
 * The aluminum frame editor: the frame ("AluminumFrame") with its photos; its page
 * (currentDesign, set by the picker before this starts) gives the picture and the description.
 * The cart button stores the frame (cart type 24; the row of cartItem when it came from the cart)
 * and then opens the cart (AluminumEditDismissListener).
 */
public class AluminumEditActivity extends FramePreviewBase {

    public static final String KIND = "aluminum";

    public static PageLayout currentDesign;
    public static CartItem2 cartItem;

    public AluminumFrame aluminumFrame;

    @Override
    public void readExtras() {
        aluminumFrame = (AluminumFrame) getIntent().getSerializableExtra("AluminumFrame");
        if (aluminumFrame == null) aluminumFrame = new AluminumFrame();
    }

    @Override
    public String getTitleText() {
        return "알루미늄 액자 편집";
    }

    @Override
    public String getDescription() {
        String size = currentDesign != null && currentDesign.getWidth() > 0
                ? "  (" + (int) currentDesign.getWidth() + " x " + (int) currentDesign.getHeight() + ")" : "";
        return aluminumFrame.name + " " + aluminumFrame.label + size;
    }

    /** The page as its layout lays it out (as the picker's preview draws it). */
    @Override
    public Bitmap renderPicture() {
        return currentDesign == null ? super.renderPicture() : currentDesign.render(getImages(), null, 1024);
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return aluminumFrame.pageImages;
    }

    @Override
    public int getSlotCount() {
        return aluminumFrame.pageCount;
    }

    @Override
    public Serializable getProduct() {
        return aluminumFrame;
    }

    @Override
    public int getCartType() {
        return 24;
    }

    @Override
    public String getKind() {
        return KIND;
    }

    @Override
    public int getPrice() {
        return aluminumFrame.price;
    }

    @Override
    public long getCartIdx() {
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void onAddedToCart() {
        cartItem = null;
        ResultDialog dialog = new ResultDialog(this, "장바구니에 담았습니다.");
        dialog.setOnDismissListener(new AluminumEditDismissListener(this));
        dialog.show();
    }
}
