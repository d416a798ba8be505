package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;

/**
 * A one-design product made from a design file (coupon book, mini banner, X banner): its product
 * config (config.sizeCode is matched against coupon sizes), the design XML it was made from, the
 * photos placed in the design's image frames in document order, the rendered pages uploaded as
 * previews, and its print mode ("출력만" = print only).
 */
public class CouponBook implements Serializable {

    private static final long serialVersionUID = 1L;

    public BookItem config = new BookItem();
    public String designPath = "";
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    public ArrayList<ImageItem> pages = new ArrayList<ImageItem>();
    public String printMode = "";

    /** An image frame of the design, in design units from its top left. */
    public static class Frame implements Serializable {
        private static final long serialVersionUID = 1L;
        public float left;
        public float top;
        public float width;
        public float height;
    }

    /** The design's page size (design units), its image frames in document order and the number of photos it takes. */
    public float width;
    public float height;
    public ArrayList<Frame> frames = new ArrayList<Frame>();
    public int photoCount;
}
