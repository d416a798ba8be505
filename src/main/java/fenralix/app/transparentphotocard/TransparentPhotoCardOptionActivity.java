package fenralix.app.transparentphotocard;

import android.content.Intent;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import callback.CalendarData;
import card.UploadPlan;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;
import frame.PickedPhotos;

/**
 * Option choice of transparent photo cards: the card designs (design.xml of the
 * transparency_card_s1 service). A chosen design opens the photo picker for its photo count; the
 * card set (one page per layout of the design) and the photos go to CardMakeProductActivity as
 * "card".
 */
public class TransparentPhotoCardOptionActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/transparency_card_s1/design.xml";

    public UploadPlan card;

    @Override
    public String getTitleText() {
        return "투명 포토카드 옵션 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        return new BookCollection(this, StoragePaths.transPhotocardXmlDir, LIST_URL).items;
    }

    /** The card set of design: one page (copies 1) per layout file it names. */
    public static UploadPlan toCard(BookItem design) {
        UploadPlan plan = new UploadPlan();
        plan.id = design.code;
        plan.name = design.name;
        plan.price = (int) PrintCatalog.number(design.salePrice);
        plan.paperType = design.bookType;
        plan.imageCount = count(design.needImg, 1);
        for (BookItem.BackgroundItem background : design.backgroundItems) {
            plan.xmlNames.add(background.xml);
            CalendarData page = new CalendarData();
            page.code = design.code;
            page.xmlFileName = background.xml;
            plan.templates.add(page);
        }
        return plan;
    }

    @Override
    public void onDesignSelected(int position) {
        card = toCard(designs.get(position));
        pickPhotos(card.imageCount, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10 || resultCode != RESULT_OK || card == null) return;
        card.images = PickedPhotos.toImages();
        CardMakeProductActivity.card = card;
        CardMakeProductActivity.cartItem = null;
        Intent intent = new Intent(this, CardMakeProductActivity.class);
        intent.putExtra("card", card);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
