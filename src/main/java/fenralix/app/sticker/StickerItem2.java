package fenralix.app.sticker;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;

/**
 * A sticker product being made (stickers, tin cases, smart toks, magnets; productType 1..13):
 * the chosen designs, their sheets and the photos placed on each sheet.
 */
public class StickerItem2 implements Serializable {
    public int productType;
    /** 1 = a single design was chosen on the design list. */
    public int mode;
    public int sheetCount;
    public int photoCount;
    /** Non-zero: photos are chosen before the product is made. */
    public int selectImageMode;
    public ArrayList<BookItem> items = new ArrayList<BookItem>();
    public ArrayList<String> itemCodes = new ArrayList<String>();
    public ArrayList<BookItem> bookItems = items;
    public ArrayList<BookItem> designs = new ArrayList<BookItem>();
    public ArrayList<String> designCodes = new ArrayList<String>();
    public Vector<StickerItem> pages = new Vector<StickerItem>();
    /** Per sheet, the photo of each frame (null for an empty frame). */
    public ArrayList<ArrayList<ImageItem>> imageItems = new ArrayList<ArrayList<ImageItem>>();

    /** The sheets the photo selection shows, one per page. */
    public Vector<StickerItem> loadGalleryPages(Context context) {
        return pages;
    }

    // Read by the cart, coupon and payment screens (cart2).
    public int id;
    /** The chosen options (name, size in cm, colour code such as "svr"). */
    public ArrayList<Option> options = new ArrayList<Option>();

    public static class Option implements Serializable {
        public String name = "";
        public String size = "";
        public String colorCode = "";
    }
}
