package fenralix.app.photocard;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import callback.CalendarData;
import frame.FramePreviewBase;
import photocard.PhotoCardSet;

/**
 * Makes photo cards ("card") with their photos and puts them in the cart (cart type 26; the row of
 * cartItem when it came from the cart).
 */
public class PhotoCardMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "photocard";
    public static final String DOWNLOAD_URL = "https://app100.service.example//download/photocard_s2/";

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

    /** The cards' layout files, backgrounds and icons, which its upload reads, fetched as the cart's edit fetches them. */
    @Override
    public void prepare() {
        FileDownloader.setContext(this);
        for (CalendarData template : cards.templates) {
            FileDownloader.download(DOWNLOAD_URL + "xml/" + template.xmlFileName, StoragePaths.photocardXmlDir + template.xmlFileName);
        }
        for (PhotoCard card : cards.loadCards(this)) {
            if (card.backgroundFileName != null && !card.backgroundFileName.isEmpty()) {
                FileDownloader.download(new StringBuilder(StoragePaths.photocardBackgroundDir), card.backgroundFileName,
                        DOWNLOAD_URL + "background/" + card.backgroundFileName);
            }
            for (PhotoCard.CardOverlay overlay : card.overlays) {
                FileDownloader.download(DOWNLOAD_URL + "icon/" + overlay.iconName, StoragePaths.photocardIconDir + overlay.iconName);
            }
        }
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
    public int getPrice() {
        return cards.price;
    }

    @Override
    public long getCartIdx() {
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void addToCart() {
        if (cartItem == null) cards.id = String.valueOf(System.currentTimeMillis()); // a new set: its own id, which names its picture
        super.addToCart();
        // the order form's line finds the card's picture by its id
        android.graphics.Bitmap picture = preview != null ? preview : renderPicture();
        if (picture != null) FileDownloader.saveBitmap(picture, StoragePaths.photoCardThumbDir + cards.id + ".png", android.graphics.Bitmap.CompressFormat.PNG);
        cartItem = null;
    }
}
