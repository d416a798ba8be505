package product;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;
import fenralix.app.newphotoframe.PhotoFrameData;

/**
 * A photo frame being made, handed from the design screen to the photo picker, the make screen and
 * the edit screen as the extra "PhotoFrame": the product code the main menu chose ("Product"),
 * the chosen design of that product's collection, its layout file, how many photos it takes, the
 * paper it is printed on and the photos picked for it.
 */
public class PhotoFrameProduct implements Serializable {

    /** The print paper of the frame; sizeName is its size ("8x10", "a4", ...). */
    public static class Paper implements Serializable {
        public String sizeName = "";
    }

    /** The frame product code (1 simple, 11 jumbo, 21 mat, 31, 41 cp solid, ...). */
    public int productCode;
    /** The code of the chosen design (BookItem.code). */
    public String itemCode = "";
    public BookItem selectedItem;
    /** The layout XML file of the design, under StoragePaths.frameXmlDir. */
    public String xmlName = "";
    public int frameType;
    public int imageCount = 1;
    public Paper paper = new Paper();
    /** The picked photos, one per frame slot in slot order. */
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The frame's price as the cart takes it from the stored frame: the design's sale price in its list. */
    public int price;
    /** The print paper's index in StoragePaths.paperTypeCodes, sent as the frame's paper_info (the editor sets none yet: 0). */
    public int paperType;

    public PhotoFrameProduct() {
    }

    /** The frame of product code productCode made with design item. */
    public PhotoFrameProduct(int productCode, BookItem item) {
        this.productCode = productCode;
        this.frameType = productCode;
        this.selectedItem = item;
        this.itemCode = item.code;
        if (!item.backgroundItems.isEmpty()) {
            this.xmlName = item.backgroundItems.get(0).xml;
        }
        try {
            this.imageCount = Math.max(1, Integer.parseInt(item.needImg.trim()));
        } catch (NumberFormatException e) {
            this.imageCount = 1;
        }
        this.paper.sizeName = item.bookSize;
        this.price = (int) app.pelredor.PrintCatalog.number(item.salePrice);
    }

    /** Parses the design's layout file. */
    public PhotoFrameData loadFrameData(Context context) {
        return new PhotoFrameData(context, frameType, xmlName);
    }

    /** The frame's design (loadFrameData) with this frame's photos in its slots, as the upload exports it. */
    public PhotoFrameData loadFrame(Context context) {
        PhotoFrameData frame = loadFrameData(context);
        frame.images.addAll(images);
        return frame;
    }
}
