package app.pelredor;

import android.content.Context;

import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.storage.FileDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import model.IconInfo;

/**
 * The files of one print service (ID, wallet, polaroid, square, partition photos): where its
 * downloads are kept, its product list, prices and icons.
 * <p>
 * The service's list (for example polaroid.xml) is an XML document whose root carries a "version"
 * attribute. Every element with an "xml" attribute is a product, its attributes named as the keys
 * of the saved product info (category_no, category_name, id, name, path, size, version, hot, desc,
 * img, xml, book_size, book_type). Every "price" element gives the prices of one size code:
 * code, selling_price, discount_price and event_price. An icon list (icon.xml) has one element
 * per icon with the attributes filename and prefix.
 */
public class PrintCatalog {

    /** Where a file downloaded from url is kept: dir + its file name. */
    public static String localPath(String dir, String url) {
        return dir + FileDownloader.getFileName(url);
    }

    /** Fetches url to its place in dir when it is not there yet, and returns that path. */
    public static String fetch(Context context, String dir, String url) {
        String path = localPath(dir, url);
        if (!FileDownloader.fileExists(path)) {
            FileDownloader.setContext(context);
            FileDownloader.download(url, path);
        }
        return path;
    }

    /** The root element of the XML file at path, or null when it cannot be read. */
    public static Element readXml(String path) {
        if (!new File(path).exists()) return null;
        try (InputStream in = new FileInputStream(path)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The service's list, fetched again. */
    public static Element readList(Context context, String dir, String listUrl) {
        FileDownloader.setContext(context);
        String path = localPath(dir, listUrl);
        FileDownloader.download(listUrl, path);
        return readXml(path);
    }

    /** The products of a list, read as ContentItem2 of the given JSON type. */
    public static ArrayList<ContentItem2> products(Element root, int type) {
        ArrayList<ContentItem2> items = new ArrayList<>();
        if (root == null) return items;
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.hasAttribute("xml")) items.add(new ContentItem2(attributes(e), type));
        }
        return items;
    }

    /** The "version" attribute of a list, "" without one. */
    public static String version(Element root) {
        return root == null ? "" : root.getAttribute("version");
    }

    /** The products saved after the last update under the preference key. */
    public static ArrayList<ContentItem2> savedProducts(Context context, String key, int type) {
        ArrayList<ContentItem2> items = new ArrayList<>();
        String saved = FileDownloader.getPreference(context, key);
        if (saved == null || saved.length() == 0) return items;
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) items.add(new ContentItem2(array.getJSONObject(i), type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /** The prices of a size code in a list, or null when the list has none for it. */
    public static PriceInfo2 price(Element root, String code) {
        if (root == null || code == null) return null;
        NodeList nodes = root.getElementsByTagName("price");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (code.equals(e.getAttribute("code"))) {
                JSONObject json = new JSONObject();
                try {
                    // PriceInfo2 reads these keys before the prices.
                    json.put("book_type", "").put("size", code).put("cover", "")
                            .put("page_price", 0).put("print_type", "");
                    json.put("selling_price", number(e.getAttribute("selling_price")));
                    json.put("discount_price", number(e.getAttribute("discount_price")));
                    if (e.hasAttribute("event_price")) {
                        json.put("event_price", number(e.getAttribute("event_price")));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return new PriceInfo2(json);
            }
        }
        return null;
    }

    /** The icons of an icon list file: file name and prefix of each. */
    public static ArrayList<IconInfo> icons(String path) {
        ArrayList<IconInfo> icons = new ArrayList<>();
        Element root = readXml(path);
        if (root == null) return icons;
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!e.hasAttribute("filename")) continue;
            IconInfo icon = new IconInfo();
            icon.fileName = e.getAttribute("filename");
            icon.prefix = e.hasAttribute("prefix") ? e.getAttribute("prefix") : null;
            icons.add(icon);
        }
        return icons;
    }

    static JSONObject attributes(Element e) {
        JSONObject json = new JSONObject();
        NamedNodeMap attrs = e.getAttributes();
        try {
            for (int a = 0; a < attrs.getLength(); a++) {
                json.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
