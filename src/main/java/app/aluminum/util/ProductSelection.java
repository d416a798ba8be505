/*
 * Serializable record of one product choice (sizes, codes, picked images and book info) that can
 * build its page layout. buildDesign creates a PageLayout from sizeCode and directionCode, resizes
 * pageImages to the layout's frame count, and copies the non-null images into the layout as page
 * items.
 */
package app.aluminum.util;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.aluminum.PageLayout;
import fenralix.app.dicabook.BookItem;

public class ProductSelection implements Serializable {
    public String title;
    public String bookSize;
    public String label;
    public String sizeCode;
    public String extraName;
    public String directionCode;
    public String extraCode;
    public ArrayList<ImageItem> pageImages;
    public BookItem bookInfo;
    public int pageCount;
    public int thumbIndex;
    public String layoutPath;
    public long sequence;
    /** The design code, the orientation ("width"/"height"), the paper as the aluminum catalog names it ("frame", or a mat paper) and the price (the catalog's discount price), as the cart and the order form read them. */
    public String code = "";
    public String orientation = "width";
    public String kind = "frame";
    public int price;

    public ProductSelection() {
        // Both start non-null, so buildDesign can use them without checks.
        bookInfo = new BookItem();
        pageImages = new ArrayList<>();
    }

    public PageLayout buildDesign(Context context) {
        PageLayout design = new PageLayout(context, sizeCode, directionCode, true);
        // pageCount is overwritten with the layout's frame count on every call.
        pageCount = design.frames.size();
        // An empty pageImages is left as it is, so a fresh selection produces a layout with no
        // page items.
        if (!pageImages.isEmpty()) {
            // For example 2 images and 4 frames append two nulls, which keeps each image in the
            // slot of its position.
            if (pageCount > pageImages.size()) {
                for (int i = pageImages.size(); i < pageCount; i++) {
                    pageImages.add(null);
                }
            } else if (pageCount < pageImages.size()) {
                // Removes from the end so the remaining indexes stay valid. 5 images and 3 frames
                // remove indexes 4 and 3.
                for (int i = pageImages.size() - 1; i >= pageCount; i--) {
                    pageImages.remove(i);
                }
            }
        }
        for (ImageItem pageImage : pageImages) {
            // Null slots stay in pageImages but add no page item.
            if (pageImage != null) {
                design.pageItems.add(pageImage.toPageItem());
            }
        }
        return design;
    }
}
