package product;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.mivavex.page.ImageItem;
import fenralix.app.output.BookPageModel;
import pages.PagePhoto;


/**
 * A stationery output product being made (slogan 1..3, poster 11..13, post card 21, design ID 22):
 * its design, page files and the photos placed on each page.
 */
public class ActionItem implements Serializable {

    /** A decoration of the design, in one size. */
    public static class Decoration implements Serializable {
        public String size = "";
        public String fileName = "";
    }

    public static class Design implements Serializable {
        public String code = "";
        public String name = "";
        public ArrayList<Decoration> decorations = new ArrayList<Decoration>();
    }

    /** Boxed, so that ImageUtils.getProductName names an output's kind, not a photobook's size. */
    public Integer productType = 0;
    public int imageCount;
    public boolean singleSided;
    public Design design = new Design();
    /** The page layout files, one per page. */
    public ArrayList<String> pages = new ArrayList<String>();
    /** Per page, the photo of each frame (null for an empty frame). */
    public ArrayList<ArrayList<?>> photoPages = new ArrayList<ArrayList<?>>();
    /** The files of the page being edited (design ID: its layout file names the size). */
    public common.BookState state = new common.BookState();

    /**
     * The pages read from their files: each is the design's page (state.pageFile, deco file
     * state.decoFile) with that page's layout file from pages and, in imageItems, the photo of each
     * frame (null for an empty one). With reset, the photos placed on the pages are dropped (one null
     * per frame of each page).
     */
    public Vector<BookPageModel> getPages(Context context, boolean reset) {
        Vector<BookPageModel> result = new Vector<BookPageModel>();
        if (reset) photoPages.clear();
        for (int i = 0; i < pages.size(); i++) {
            common.BookState page = new common.BookState();
            page.bookId = state.bookId;
            page.bookTitle = state.bookTitle;
            page.pageFile = state.pageFile;
            page.layoutFile = pages.get(i);
            page.decoFile = state.decoFile;
            page.pageWidthCode = state.pageWidthCode;
            page.pageHeightCode = state.pageHeightCode;
            page.coverCode = state.coverCode;
            BookPageModel model = new BookPageModel(context, page, productType, null, false, i);
            if (reset) {
                ArrayList<Object> empty = new ArrayList<Object>();
                for (int j = 0; j < model.frames.size(); j++) empty.add(null);
                photoPages.add(empty);
            } else if (i < photoPages.size()) {
                for (Object entry : photoPages.get(i)) model.imageItems.add(toImageItem(entry));
            }
            result.add(model);
        }
        return result;
    }

    /** The photos of all pages in page and frame order (null for an empty frame), as the upload sends them. */
    public ArrayList<ImageItem> getPhotos() {
        ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
        for (ArrayList<?> page : photoPages) {
            for (Object entry : page) {
                photos.add(toImageItem(entry));
            }
        }
        return photos;
    }

    /** The photo of a frame (a PagePhoto) as the upload sends it, named by its id; null for an empty frame. */
    static ImageItem toImageItem(Object entry) {
        if (entry == null) return null;
        PagePhoto photo = (PagePhoto) entry;
        ImageItem item = new ImageItem();
        item.id = photo.id;
        item.label = String.valueOf(photo.id); // the name the photo is stored under (id.ext)
        item.path = photo.path;
        item.rotation = photo.orientation;
        item.width = photo.width;
        item.height = photo.height;
        return item;
    }

    // Read by the cart, coupon and payment screens.
    public int id;
    public int sheetCount;
    public boolean waterproof;
    public app.book.model.ProductOption option = new app.book.model.ProductOption();
    public int glossType;
    public int correction;
    public String sizeCode = "";
    public String paperCode = "";
    public int pageCount;
    public int quantity;
    public String designId = "";
}
