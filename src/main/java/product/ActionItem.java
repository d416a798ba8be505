package product;

import java.io.Serializable;
import java.util.ArrayList;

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

    public int productType;
    public int imageCount;
    public boolean singleSided;
    public Design design = new Design();
    /** The page layout files, one per page. */
    public ArrayList<String> pages = new ArrayList<String>();
    /** Per page, the photo of each frame (null for an empty frame). */
    public ArrayList<ArrayList<?>> photoPages = new ArrayList<ArrayList<?>>();
    /** The files of the page being edited (design ID: its layout file names the size). */
    public common.BookState state = new common.BookState();

    // Read by the cart, coupon and payment screens (cart2).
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
