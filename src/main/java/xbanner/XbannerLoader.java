package xbanner;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

/**
 * The X banner designs. Their list (design.xml of the server's xbanner folder, kept in
 * StoragePaths.xBannerDir) has one "design" element per design with the attributes code, name,
 * version and size (the size code it is made in), and "background" children whose "layout" attribute is the full address of a layout
 * XML of the design and "thumb" its picture. The mug cup and photo button lists have the same form.
 */
public class XbannerLoader {

    public static final String LIST_URL = "https://files.example//download/xbanner/design.xml";

    /** The designs of the list, fetched again; empty when it cannot be read. */
    public static ArrayList<BookItem> loadDesigns(Context context) {
        return readDesigns(PrintCatalog.readList(context, StoragePaths.xBannerDir, LIST_URL));
    }

    /** Where the layout file at address url is kept: the X banner folder plus its file name. */
    public static String localPath(String url) {
        return PrintCatalog.localPath(StoragePaths.xBannerDir, url);
    }

    /** The designs below root (a design list of the form above); empty for null. */
    public static ArrayList<BookItem> readDesigns(Element root) {
        ArrayList<BookItem> designs = new ArrayList<BookItem>();
        if (root == null) return designs;
        NodeList nodes = root.getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            BookItem design = new BookItem();
            design.code = e.getAttribute("code");
            design.name = e.getAttribute("name");
            design.version = (int) PrintCatalog.number(e.getAttribute("version"));
            design.sizeCode = e.getAttribute("size");
            NodeList backgrounds = e.getElementsByTagName("background");
            for (int b = 0; b < backgrounds.getLength(); b++) {
                Element bg = (Element) backgrounds.item(b);
                BookItem.BackgroundItem item = new BookItem.BackgroundItem();
                item.layoutFile = bg.getAttribute("layout");
                item.thumb = bg.getAttribute("thumb");
                design.backgroundItems.add(item);
            }
            designs.add(design);
        }
        return designs;
    }
}
