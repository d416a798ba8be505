package app.fourcut;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

/**
 * The four-cut photo designs. Their list (design.xml of the 4cut_fancy service) has a root
 * attribute "update", the version of the whole list, and one "design" element per design with
 * the attributes code, name, version and size (the product's size, its option), and "background" children with the attributes xml
 * (its layout) and thumb (its picture).
 */
public class FourCutCatalog {

    public static final String FOLDER = "https://app100.service.example//download/4cut_fancy/";
    public static final String LIST_URL = FOLDER + "design.xml";

    /** The version of the whole list as last read (its "update" attribute); 0 before a read. */
    public static int updateVersion = 0;

    /**
     * The designs of the list: fetched again when refresh is true, otherwise read from the local
     * copy (fetched only when missing). Empty when the list cannot be read.
     */
    public static ArrayList<BookItem> loadDesigns(Context context, boolean refresh) {
        String dir = StoragePaths.fourCutDir;
        Element root = refresh ? PrintCatalog.readList(context, dir, LIST_URL)
                : PrintCatalog.readXml(PrintCatalog.fetch(context, dir, LIST_URL));
        return parse(root);
    }

    static ArrayList<BookItem> parse(Element root) {
        ArrayList<BookItem> designs = new ArrayList<>();
        if (root == null) return designs;
        updateVersion = (int) PrintCatalog.number(root.getAttribute("update"));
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
                item.layoutFile = bg.getAttribute("xml"); // the name the cart's edit and the upload's export read it under
                item.xml = FOLDER + "xml/" + item.layoutFile; // the addresses the update and the design grid fetch
                item.thumb = FOLDER + "icon/" + bg.getAttribute("thumb");
                design.backgroundItems.add(item);
            }
            designs.add(design);
        }
        return designs;
    }
}
