package fenralix.app.transparentphotocard;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import card.UploadPlan;
import frame.FramePreviewBase;

/**
 * Makes transparent photo cards ("card", also in the static card) with their photos and puts
 * them in the cart (cart type 25; the row of cartItem when it came from the cart).
 */
public class CardMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "transparentcard";
    public static final String DOWNLOAD_URL = "https://app100.service.example//download/transparency_card_s1/";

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

    /** The card pages' layout files and backgrounds, which its upload reads, fetched as the cart's edit fetches them. */
    @Override
    public void prepare() {
        FileDownloader.setContext(this);
        for (callback.CalendarData page : plan.templates) {
            FileDownloader.download(DOWNLOAD_URL + "xml/" + page.xmlFileName, StoragePaths.transPhotocardXmlDir + page.xmlFileName);
        }
        for (PageLayoutParser page : plan.loadPages(this)) {
            FileDownloader.download(new StringBuilder(StoragePaths.transPhotocardBackgroundDir), page.backgroundFileName,
                    DOWNLOAD_URL + "background/" + page.backgroundFileName);
        }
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
    public int getPrice() {
        return plan.price;
    }

    @Override
    public long getCartIdx() {
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void addToCart() {
        if (cartItem == null) plan.id = String.valueOf(System.currentTimeMillis()); // a new set: its own id, which names its picture
        super.addToCart();
        // the order form's line finds the card's picture by its id
        android.graphics.Bitmap picture = preview != null ? preview : renderPicture();
        if (picture != null) FileDownloader.saveBitmap(picture, StoragePaths.clearCardThumbDir + plan.id + ".png", android.graphics.Bitmap.CompressFormat.PNG);
        card = null;
        cartItem = null;
    }
}
