package fenralix.app.canvas;

import android.content.Intent;

import java.util.ArrayList;

import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;
import frame.PickedPhotos;
import product.PhotoFrameProduct;

/**
 * Design choice of a canvas frame: the designs of the canvas list (design.xml of the canvas
 * service). A chosen design opens the photo picker for its photo count; the picked photos and the
 * design go to CanvasFrameMakeProductActivity as "CanvasFrame".
 */
public class CanvasFrameDesignSelectActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/canvas/design.xml";
    /** The canvas frame's cart type, also its product code here. */
    public static final int PRODUCT_CODE = 20;

    public PhotoFrameProduct canvasFrame;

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
        canvasFrame = new PhotoFrameProduct(PRODUCT_CODE, designs.get(position));
        pickPhotos(canvasFrame.imageCount, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10 || resultCode != RESULT_OK || canvasFrame == null) return;
        canvasFrame.images = PickedPhotos.toImages();
        CanvasFrameMakeProductActivity.cartItem = null;
        Intent intent = new Intent(this, CanvasFrameMakeProductActivity.class);
        intent.putExtra("CanvasFrame", canvasFrame);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
