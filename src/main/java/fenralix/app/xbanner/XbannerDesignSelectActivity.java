package fenralix.app.xbanner;


import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CouponBook;
import app.pelredor.PrintCatalog;
import app.storage.FileDownloader;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.mugcup.MugCupDesignSelectActivity;
import model.XbannerLayout;
import xbanner.XbannerLoader;

/**
 * Design choice of an X banner ("selected_category" 0 = 6x13, 1 = 7.5x16.5): the designs of the
 * shop's X banner list (XbannerLoader). Choosing one fetches its layout and pictures, makes the
 * banner from the layout and opens the one-page photo selection with it ("product_name" xbanner).
 */
public class XbannerDesignSelectActivity extends MugCupDesignSelectActivity {

    @Override
    public int layoutId() {
        return R.layout.activity_xbanner_design_select;
    }

    @Override
    public String title() {
        return "X배너 디자인 선택";
    }

    /** The banner's size code by "selected_category", as the menu names it. */
    public static final String[] SIZES = {"6x13", "7.5x16.5"};

    /** The designs of the shop's X banner list made in the size of "selected_category". */
    @Override
    public ArrayList<BookItem> fetchDesigns() {
        String size = SIZES[getIntent().getIntExtra("selected_category", 0)];
        ArrayList<BookItem> designs = new ArrayList<BookItem>();
        for (BookItem design : XbannerLoader.loadDesigns(this)) {
            if (design.sizeCode.equals(size)) designs.add(design);
        }
        return designs;
    }

    /**
     * The banner of the chosen design, from its first layout (book &gt; page with width and height,
     * its imageFrame elements with x, y, width and height in document order); the layout and the
     * pictures it names are fetched first. A banner without a layout has no frames.
     */
    @Override
    public Serializable makeProduct(int position) {
        CouponBook banner = new CouponBook();
        banner.config = designs.get(position);
        if (banner.config.backgroundItems.isEmpty()) {
            return banner;
        }
        String url = banner.config.backgroundItems.get(0).layoutFile;
        banner.designPath = XbannerLoader.localPath(url);
        FileDownloader.setContext(this);
        FileDownloader.download(url, banner.designPath);
        new XbannerLayout(banner.designPath, this);
        Element root = PrintCatalog.readXml(banner.designPath);
        if (root == null) {
            return banner;
        }
        NodeList pages = root.getElementsByTagName("page");
        if (pages.getLength() > 0) {
            banner.width = (float) PrintCatalog.number(((Element) pages.item(0)).getAttribute("width"));
            banner.height = (float) PrintCatalog.number(((Element) pages.item(0)).getAttribute("height"));
        }
        NodeList frames = root.getElementsByTagName("imageFrame");
        for (int i = 0; i < frames.getLength(); i++) {
            Element e = (Element) frames.item(i);
            CouponBook.Frame frame = new CouponBook.Frame();
            frame.left = (float) PrintCatalog.number(e.getAttribute("x"));
            frame.top = (float) PrintCatalog.number(e.getAttribute("y"));
            frame.width = (float) PrintCatalog.number(e.getAttribute("width"));
            frame.height = (float) PrintCatalog.number(e.getAttribute("height"));
            banner.frames.add(frame);
        }
        banner.photoCount = banner.frames.size();
        return banner;
    }

    @Override
    public String productName() {
        return "xbanner";
    }
}
