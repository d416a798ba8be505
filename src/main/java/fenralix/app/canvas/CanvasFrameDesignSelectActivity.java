package fenralix.app.canvas;

import android.content.Intent;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import canvas.AnimalBookInfo;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;
import frame.PickedPhotos;

/**
 * Design choice of a canvas frame: the designs of the canvas list (design.xml of the canvas
 * service). A chosen design opens the photo picker for its photo count; the picked photos and the
 * design go to CanvasFrameMakeProductActivity as "CanvasFrame".
 */
public class CanvasFrameDesignSelectActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/canvas/design.xml";
    /** The canvas frame's cart type, also its product code here. */
    public static final int PRODUCT_CODE = 20;

    public AnimalBookInfo canvasFrame;

    @Override
    public String getTitleText() {
        return "캔버스 액자 디자인 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        return new BookCollection(this, StoragePaths.canvasXmlDir, LIST_URL).items;
    }

    @Override
    public void onDesignSelected(int position) {
        BookItem design = designs.get(position);
        canvasFrame = new AnimalBookInfo();
        canvasFrame.category = String.valueOf(PRODUCT_CODE);
        canvasFrame.title = design.name;
        canvasFrame.size = design.bookSize;
        canvasFrame.sizeCode = design.bookSize;
        canvasFrame.option = new AnimalBookInfo.Option();
        canvasFrame.option.name = design.bookType;
        canvasFrame.price = (int) PrintCatalog.number(design.salePrice);
        canvasFrame.pageCount = 1;
        canvasFrame.themeCode = design.code;
        canvasFrame.frameType = PRODUCT_CODE;
        canvasFrame.xmlName = design.backgroundItems.isEmpty() ? "" : design.backgroundItems.get(0).xml;
        pickPhotos(Math.max(1, (int) PrintCatalog.number(design.needImg)), 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10 || resultCode != RESULT_OK || canvasFrame == null) return;
        canvasFrame.photos = PickedPhotos.toImages();
        CanvasFrameMakeProductActivity.cartItem = null;
        Intent intent = new Intent(this, CanvasFrameMakeProductActivity.class);
        intent.putExtra("CanvasFrame", canvasFrame);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
