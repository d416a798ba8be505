package frame;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import themes.Category;

/**
 * The designs of one photo frame product. The frame list (design.xml of the lineframe service, or
 * of the cpframe service for product codes 41 and up) has "category" elements (code, name, normal,
 * selected: the tab images) and "design" elements with the attributes product (the product code
 * they belong to), code, name, category, size, img_count, price, sale_price, xml and thumb (a
 * photo card's design also back_xml, the layout of its back).
 */
public class BookCollection {

    public static final String LINE_FRAME_URL = "https://app100.service.example//download/lineframe_s1/design.xml";
    public static final String CP_FRAME_URL = "https://app100.service.example//download/cpframe_s1/design.xml";

    public ArrayList<BookItem> items = new ArrayList<>();
    public ArrayList<Category> categories = new ArrayList<>();
    /** The category code of each item, by index of items. */
    public ArrayList<String> itemCategories = new ArrayList<>();

    public BookCollection() {
    }

    public BookCollection(Context context, int productCode) {
        String url = productCode >= 41 ? CP_FRAME_URL : LINE_FRAME_URL;
        // Both lists are named design.xml: each is kept in a folder of its own service.
        String dir = StoragePaths.frameXmlDir + (productCode >= 41 ? "cpframe_s1/" : "lineframe_s1/");
        parse(PrintCatalog.readXml(PrintCatalog.fetch(context, dir, url)), productCode);
        // The tabs' pictures are named bare in the list: each is fetched once from the service's icon folder.
        String icons = url.substring(0, url.lastIndexOf('/') + 1) + "icon/";
        for (Category category : categories) {
            category.normalImage = "file://" + PrintCatalog.fetch(context, dir + "icon/", icons + category.normalImage);
            category.selectedImage = "file://" + PrintCatalog.fetch(context, dir + "icon/", icons + category.selectedImage);
        }
    }

    /** All designs of the list at url (kept in dir), whatever their product. */
    public BookCollection(Context context, String dir, String url) {
        parse(PrintCatalog.readXml(PrintCatalog.fetch(context, dir, url)), -1);
    }

    /**
     * Reads the categories and the designs of productCode (every design when productCode is
     * negative) from the list's root element.
     */
    public void parse(Element root, int productCode) {
        if (root == null) return;
        NodeList nodes = root.getElementsByTagName("category");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Category category = new Category();
            category.code = e.getAttribute("code");
            category.name = e.getAttribute("name");
            category.normalImage = e.getAttribute("normal");
            category.selectedImage = e.getAttribute("selected");
            categories.add(category);
        }
        nodes = root.getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (productCode >= 0 && (int) PrintCatalog.number(e.getAttribute("product")) != productCode) continue;
            BookItem item = new BookItem();
            item.code = e.getAttribute("code");
            item.name = e.getAttribute("name");
            item.bookSize = e.getAttribute("size");
            item.needImg = e.getAttribute("img_count");
            item.bookType = e.getAttribute("paper");
            item.originPrice = e.getAttribute("price");
            item.salePrice = e.getAttribute("sale_price");
            BookItem.BackgroundItem background = new BookItem.BackgroundItem();
            background.xml = e.getAttribute("xml");
            background.thumb = e.getAttribute("thumb");
            item.backgroundItems.add(background);
            if (e.hasAttribute("back_xml")) { // a photo card's back, after its front
                BookItem.BackgroundItem back = new BookItem.BackgroundItem();
                back.xml = e.getAttribute("back_xml");
                item.backgroundItems.add(back);
            }
            items.add(item);
            itemCategories.add(e.getAttribute("category"));
        }
    }

    /** The items of the category at index (all items when there are no categories). */
    public ArrayList<BookItem> inCategory(int index) {
        if (index < 0 || index >= categories.size()) return new ArrayList<>(items);
        String code = categories.get(index).code;
        ArrayList<BookItem> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (code.equals(itemCategories.get(i))) result.add(items.get(i));
        }
        return result;
    }
}
