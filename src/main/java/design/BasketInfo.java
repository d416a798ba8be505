package design;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.diagonal.DiagonalDocument;
import fenralix.app.dicabook.BookItem;

/**
 * A diagonal frame being made, handed from the design screen to the photo picker as the extra
 * "DiagonalFrame": the design (code, name, layout file), its size ("8x10", ...), paper type and
 * option, orientation ("width" or "height"), how many photos it takes and the picked photos in
 * slot order (null for an empty slot).
 */
public class BasketInfo implements Serializable {
    public String code = "";
    public String name = "";
    public String sizeName = "";
    public String paperType = "";
    public String paperOption = "";
    public String orientation = "width";
    public String layoutFile = "";
    public int photoCount = 1;
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The catalog design the frame was made from (its backgrounds and layouts); null for a frame made without one. */
    public BookItem bookItem;
    /** "frame" for the plain wooden frame; any other kind is shown with a mat: the design's paper in its list. */
    public String kind = "frame";
    /** The frame's price as the cart shows it (won): the design's sale price in its list. */
    public int price;

    public BasketInfo() {
    }

    public BasketInfo(BookItem item, String orientation) {
        this.bookItem = item;
        this.code = item.code;
        this.name = item.name;
        this.sizeName = item.bookSize;
        this.paperType = item.bookType;
        this.kind = item.bookType;
        this.price = (int) app.pelredor.PrintCatalog.number(item.salePrice);
        this.orientation = orientation;
        if (!item.backgroundItems.isEmpty()) this.layoutFile = item.backgroundItems.get(0).xml;
        try {
            this.photoCount = Math.max(1, Integer.parseInt(item.needImg.trim()));
        } catch (NumberFormatException e) {
            this.photoCount = 1;
        }
    }

    /** The frame's page (its layout file read) with the picked photos, for the editor. */
    public DiagonalDocument createDocument(Context context) {
        return new DiagonalDocument(layoutFile, images);
    }
}
