package app.elbetia.download;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.book.model.BookInfo;
import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import model.IconInfo;

/**
 * Files of the partition (split) photo print service: the local copies of its downloads, its
 * product list (partition.xml; category_no is the size key such as "T4x6"), its frames
 * (frame.xml), option icons, prices and layout icons.
 * <p>
 * frame.xml has one element per frame with the attributes id, name, size_type, code, label,
 * option, img (its picture) and price (added to the product's price); an option icon element of
 * icon.xml has an img attribute.
 */
public class FileHelper {

    public static final String LIST_URL = "https://files.pelredor.example//download/partition/partition.xml";
    public static final String FRAME_URL = "https://downloads.ixritra.example//download/partition/frame.xml";
    public static final String ICON_URL = "https://downloads.ixritra.example//download/partition/icon/icon.xml";

    static String dir() {
        return StoragePaths.partitionPhotoDir + "list/";
    }

    /** Where a partition file downloaded from url is kept. */
    public static String getLocalPath(String url) {
        return PrintCatalog.localPath(dir(), url);
    }

    public static String localPath(String url) {
        return getLocalPath(url);
    }

    public static String localXmlPath(String url) {
        return getLocalPath(url);
    }

    public static String getXmlPath(String url) {
        return getLocalPath(url);
    }

    public static String getPartitionPath(String url) {
        return getLocalPath(url);
    }

    /** Where a downloaded picture with this file name is kept. */
    public static String getImagePath(String fileName) {
        return dir() + fileName;
    }

    public static String thumbnailPath(String fileName) {
        return getImagePath(fileName);
    }

    public static String getCachedPath(String fileName) {
        return getImagePath(fileName);
    }

    /** The products of the service's list (its local copy, fetched when missing). */
    public static ArrayList<ContentItem2> loadProducts(Context context) {
        return PrintCatalog.products(PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), LIST_URL)), 2);
    }

    /** The version of the service's list, fetched again. */
    public static String getProductVersion(Context context) {
        return PrintCatalog.version(PrintCatalog.readList(context, dir(), LIST_URL));
    }

    /** The frames of frame.xml (its local copy, fetched when missing). */
    public static ArrayList<BookInfo> loadFrames(Context context) {
        ArrayList<BookInfo> frames = new ArrayList<>();
        Element root = PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), FRAME_URL));
        if (root == null) return frames;
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!e.hasAttribute("size_type")) continue;
            BookInfo frame = new BookInfo();
            frame.id = e.getAttribute("id");
            frame.coverName = e.getAttribute("name");
            frame.sizeType = e.getAttribute("size_type");
            frame.code = e.getAttribute("code");
            frame.label = e.getAttribute("label");
            frame.option = e.getAttribute("option");
            frame.path = e.getAttribute("img");
            frame.score = PrintCatalog.number(e.getAttribute("price"));
            frames.add(frame);
        }
        return frames;
    }

    /** The option icons of icon.xml whose picture is given (img), with their addresses as path. */
    public static ArrayList<BookInfo> loadIcons(Context context) {
        ArrayList<BookInfo> icons = new ArrayList<>();
        Element root = PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), ICON_URL));
        if (root == null) return icons;
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!e.hasAttribute("img")) continue;
            BookInfo icon = new BookInfo();
            icon.id = e.getAttribute("filename");
            icon.path = e.getAttribute("img");
            icons.add(icon);
        }
        return icons;
    }

    /** The layout icons of icon.xml (file name and prefix). */
    public static ArrayList<IconInfo> loadIconEntries(Context context) {
        return PrintCatalog.icons(PrintCatalog.fetch(context, dir(), ICON_URL));
    }

    /** The prices of a size key such as "T4x6", or null when the list has none. */
    public static PriceInfo2 getPrice(Context context, String sizeKey) {
        return PrintCatalog.price(PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), LIST_URL)), sizeKey);
    }

    public static PriceInfo2 findPriceInfo(Context context, String sizeKey) {
        return getPrice(context, sizeKey);
    }
}
