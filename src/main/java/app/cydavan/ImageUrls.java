package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.book.model.ItemRecord;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;

/**
 * The photo frame library: pictures the shop offers to frame instead of an own photo. Its list
 * (library.xml under baseUrl) has "category" elements (index, name) and "image" elements with
 * the attributes index (the library id, "flid"), file (its file name under baseUrl), category
 * (a category index), price (added to the frame's price), width and height.
 */
public class ImageUrls {

    public static String baseUrl = "https://app100.service.example//download/printframe_library/";

    public static ArrayList<ItemRecord> items = new ArrayList<>();
    /** Category names by category index. */
    public static ArrayList<String> categoryNames = new ArrayList<>();

    /** Fetches the list again and reads it. */
    public ImageUrls(Context context) {
        parse(PrintCatalog.readList(context, StoragePaths.printFrameLibraryDir, baseUrl + "library.xml"));
    }

    public static void parse(Element root) {
        items = new ArrayList<>();
        categoryNames = new ArrayList<>();
        if (root == null) return;
        NodeList nodes = root.getElementsByTagName("category");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            int index = (int) PrintCatalog.number(e.getAttribute("index"));
            while (categoryNames.size() <= index) categoryNames.add("");
            categoryNames.set(index, e.getAttribute("name"));
        }
        nodes = root.getElementsByTagName("image");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            ItemRecord item = new ItemRecord();
            item.index = (int) PrintCatalog.number(e.getAttribute("index"));
            item.title = e.getAttribute("file");
            item.category = (int) PrintCatalog.number(e.getAttribute("category"));
            item.scale = (int) PrintCatalog.number(e.getAttribute("price"));
            item.width = (int) PrintCatalog.number(e.getAttribute("width"));
            item.height = (int) PrintCatalog.number(e.getAttribute("height"));
            item.sortOrder = i;
            items.add(item);
        }
    }

    /** The library image with this id, or null. */
    public static ItemRecord findItem(int index) {
        for (ItemRecord item : items) {
            if (item.index == index) return item;
        }
        return null;
    }

    /** The images of the category named name. */
    public static ArrayList<ItemRecord> inCategory(String name) {
        ArrayList<ItemRecord> result = new ArrayList<>();
        for (ItemRecord item : items) {
            if (item.category >= 0 && item.category < categoryNames.size() && categoryNames.get(item.category).equals(name)) {
                result.add(item);
            }
        }
        return result;
    }
}
