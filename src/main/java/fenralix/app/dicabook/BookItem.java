package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One product of a product config: book type and size, prices, the image count it needs and its
 * background designs.
 */
public class BookItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One background design of a product: its type and the names of its XML and thumbnail files.
     */
    public static class BackgroundItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public String type = "";
        public String xml = "";
        public String thumb = "";
        /** Kids book page designs: the entry's id (covers), page number (pages) and its files. */
        public String id = "";
        public String pageNo = "0";
        public String pageFile = "";
        public String layoutFile = "";
        public String decoFile = "";
        public String backgroundFile = "";
        public String previewFile = "";
        /** The design file of the background (ixritra design update). */
        public String fileName = "";
        /** Ixritra / airo design pages: kind ("cover", "prolog", "page"...), page number and index as
         *  text, the page's key, layout, spec, size code and path, its title, author, note and memo,
         *  the design id, the preview file and the page size. */
        public String kind = "";
        public String pageNumber = "0";
        public String index = "0";
        public String key = "";
        public String layout = "";
        public String spec = "";
        public String sizeCode = "";
        public String path = "";
        public String title = "";
        public String author = "";
        public String note = "";
        public String memo = "";
        public String designId = "";
        public String preview = "";
        public float width;
        public float height;
        /** Ixritra S8 cover designs: a second background file of the entry (fetched with the background). */
        public String subBackground = "";
        /** Ixritra page-list books: where the page's background is placed, and the product name a cover shows. */
        public float left;
        public float top;
        public String productName = "";
    }

    public static class ProductExtra implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public String bookType = "";
    public String bookSize = "";
    public int version = 0;
    public float size = 0;
    public String name = "";
    public String bookContent = "";
    public String originPrice = "";
    public String salePrice = "";
    public String needImg = "";
    public String code = "";
    public String bookMm = "";
    public ArrayList<BackgroundItem> backgroundItems = new ArrayList<BackgroundItem>();
    public ArrayList<ProductExtra> productExtras = new ArrayList<ProductExtra>();
    /** Names of a theme page's XML file and its sample picture (Instagram theme book configs). */
    public String xmlName = "";
    public String thumbName = "";

    /**
     * A design sheet of a sticker product: the XML file of its page; for magnets also its base
     * (background) and overlay pictures, files of the design package.
     */
    public static class Picture implements Serializable {
        private static final long serialVersionUID = 1L;
        public String xmlFile = "";
        public String baseFile = "";
        public String overlayFile = "";
    }

    /** A downloadable design file of a goods design: its thumbnail and its archive. */
    public static class DesignFile implements Serializable {
        private static final long serialVersionUID = 1L;
        public String thumbnailUrl = "";
        public String archiveUrl = "";
    }

    /** Goods designs (stickers, magnets, tumblers, mug cups, photo buttons): names and files. */
    public String designCode = "";
    public String designId = "";
    public String categoryCode = "";
    public String categoryName = "";
    public String title = "";
    public int price = 0;
    /** Photo button designs: the size class ("대형" offers a third option) and the size shown with it. */
    public String sizeType = "";
    public String sizeLabel = "";
    public ArrayList<Picture> pictures = new ArrayList<Picture>();
    public ArrayList<DesignFile> designFiles = new ArrayList<DesignFile>();
    /** Output designs: the files of each page. */
    public ArrayList<common.BookState> states = new ArrayList<common.BookState>();

    /** Photo pack themes (a PHOTOPACK_THEME_INFO row): idx, folder, size type and cover, versions and flags. */
    public int index;
    public String path = "";
    public String type = "";
    public String cover = "";
    public int themeVersion;
    public int configVersion;
    public int hot;
    /** Number of photos the theme takes (extra IMG_COUNT of its photo picker). */
    public int page;
    public int icType;
    public int islocal;
    public int status;

    /** The size code of the product ("8x8", ...), as coupons and templates match it. */
    public String sizeCode = "";

    /** Ixritra book designs: a memo (the design's note), and the cover label box when the cover has one. */
    public String memo = "";
    public boolean hasCoverLabel;
    public CoverLabel coverLabel = new CoverLabel();

    /** The label box of a book cover: its type and size. */
    public static class CoverLabel implements Serializable {
        private static final long serialVersionUID = 1L;
        public int labelType = -1;
        public int labelWidth;
        public int labelHeight;
    }

    /** Ixritra / airo book designs: category (id, order, group), names, style, shape, theme and
     *  template codes, search keywords, and whether it matched the chosen category option. */
    public String categoryId = "";
    public int categoryOrder;
    public int groupIndex;
    public String displayName = "";
    public String productCode = "";
    public String kind = "";
    public String style = "";
    public String shape = "";
    public String theme = "";
    public String templateCode = "";
    public String keywords = "";
    public boolean matched;

    /** Aluminum frame designs: the orientation of the product ("width" or "height"). */
    public String direction = "";

    // card sleeve products: the pages of the product (previewFile of each) and its option data
    public ArrayList<BackgroundItem> pages = new ArrayList<BackgroundItem>();
    public String optionData = "";

    /** Ixritra design groups (IxriTraMakeProductActivity): the option of its category that matched
     *  the product, and the options of that category (catalog.Category.options). */
    public model.OptionPair selectedOption;
    public ArrayList<model.OptionPair> categoryOptions = new ArrayList<model.OptionPair>();

    /** Price options of a book: those of its category (app.catalog.Category.options), then its extra ones. */
    public ArrayList<app.book.model.BookOption> options = new ArrayList<app.book.model.BookOption>();
    public ArrayList<app.book.model.BookOption> extraOptions = new ArrayList<app.book.model.BookOption>();

    /** Photo pack themes: spreads of the theme's album (two pages each; the order's page count). */
    public int spreadCount;
}
