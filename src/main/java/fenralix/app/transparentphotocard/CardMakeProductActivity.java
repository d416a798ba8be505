package fenralix.app.transparentphotocard;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import card.UploadPlan;
import frame.FramePreviewBase;

/**
 * Makes transparent photo cards ("card", also in the static card) with their photos and puts
 * them in the cart (cart type 25; the row of cartItem when it came from the cart).
 */
public class CardMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "transparentcard";

    public static UploadPlan card;
    public static CartItem2 cartItem;

    public UploadPlan plan;

    @Override
    public void readExtras() {
        UploadPlan extra = (UploadPlan) getIntent().getSerializableExtra("card");
        plan = extra != null ? extra : card;
        if (plan == null) plan = new UploadPlan();
    }

    @Override
    public String getTitleText() {
        return "투명 포토카드 만들기";
    }

    @Override
    public String getDescription() {
        return plan.name;
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return plan.images;
    }

    @Override
    public int getSlotCount() {
        return plan.imageCount;
    }

    @Override
    public Serializable getProduct() {
        return plan;
    }

    @Override
    public int getCartType() {
        return 25;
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
        card = null;
        cartItem = null;
    }
}
