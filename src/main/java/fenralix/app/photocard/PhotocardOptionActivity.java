package fenralix.app.photocard;

import android.content.Intent;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import callback.CalendarData;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;
import frame.PickedPhotos;
import photocard.PhotoCardSet;

/**
 * Option choice of photo cards: the card designs (design.xml of the photocard_s2 service). A
 * chosen design opens the photo picker for its photo count; the card set and the photos go to
 * PhotoCardMakeProductActivity as "card".
 */
public class PhotocardOptionActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/photocard_s2/design.xml";

    public PhotoCardSet card;

    @Override
    public String getTitleText() {
        return "포토카드 옵션 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        return new BookCollection(this, StoragePaths.photocardXmlDir, LIST_URL).items;
    }

    /**
     * The card set of design: one face (copies 1) per layout file it names, in the order the upload
     * pairs them: front, back.
     */
    public static PhotoCardSet toCards(BookItem design) {
        PhotoCardSet set = new PhotoCardSet();
        set.id = design.code;
        set.name = design.name;
        set.price = (int) PrintCatalog.number(design.salePrice);
        set.imageCount = count(design.needImg, 1);
        for (BookItem.BackgroundItem background : design.backgroundItems) {
            set.xmlNames.add(background.xml);
            CalendarData page = new CalendarData();
            page.code = design.code;
            page.xmlFileName = background.xml;
            set.templates.add(page);
        }
        return set;
    }

    @Override
    public void onDesignSelected(int position) {
        card = toCards(designs.get(position));
        pickPhotos(card.imageCount, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10 || resultCode != RESULT_OK || card == null) return;
        card.images = PickedPhotos.toImages();
        PhotoCardMakeProductActivity.cartItem = null;
        Intent intent = new Intent(this, PhotoCardMakeProductActivity.class);
        intent.putExtra("card", card);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
