package app.diagonal.util;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

/**
 * The diagonal frame service's lists (diagonal_s1), kept as XML in the diagonal folder the way
 * CatalogXmlParser keeps the aluminium ones: config.asp lists the products
 * (fenralix_product_list / product / item), frame.asp the frames (frame elements: code, file).
 */
public class DiagonalCatalog {
    public static final String CONFIG_URL = "https://app.pelredor.example/download/diagonal_s1/config.asp";
    public static final String FRAME_URL = "https://app.pelredor.example/download/diagonal_s1/frame.asp";

    /** Where the list downloaded from url is kept: the diagonal folder, its file name, ".xml". */
    public static String getConfigPath(String url) {
        return StoragePaths.diagonalDir + FileDownloader.getFileName(url) + ".xml";
    }

    /**
     * One BookItem per item of each product of config.asp (fetched again when forceUpdate), with the
     * product's book_type, book_size, size, direction, name and book_content and the item's files as
     * its background item. Empty when the list cannot be read.
     */
    public static ArrayList<BookItem> loadBookProducts(Context context, boolean forceUpdate) {
        ArrayList<BookItem> products = new ArrayList<>();
        String path = getConfigPath(CONFIG_URL);
        if (forceUpdate) {
            FileDownloader.setContext(context);
            FileDownloader.download(CONFIG_URL, path);
        }
        try (InputStream in = new FileInputStream(path)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("product");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element product = (Element) nodes.item(i);
                NodeList items = product.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    BookItem book = new BookItem();
                    book.bookType = text(product, "book_type");
                    book.bookSize = text(product, "book_size");
                    String size = text(product, "size");
                    book.size = size.isEmpty() ? 0 : Float.parseFloat(size);
                    book.direction = text(product, "direction");
                    book.name = text(product, "name");
                    book.bookContent = text(product, "book_content");
                    BookItem.BackgroundItem files = new BookItem.BackgroundItem();
                    files.type = item.getAttribute("type");
                    files.backgroundFile = item.getAttribute("background_xml");
                    files.layoutFile = item.getAttribute("layout_xml");
                    files.decoFile = item.getAttribute("deco_xml");
                    files.thumb = item.getAttribute("thumb");
                    book.backgroundItems.add(files);
                    products.add(book);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * The frame pictures of the frame list by frame code: its "frame" elements' code and file
     * attributes (the file is kept under StoragePaths.diagonalFrameDir), as loadFrames last read it.
     */
    public static java.util.LinkedHashMap<String, String> frameFileMap = new java.util.LinkedHashMap<String, String>();

    /**
     * Brings the local copy of the frame list (frame.asp) up to date when update is true, then reads
     * it into frameFileMap (empty when it cannot be read).
     */
    public static void loadFrames(Context context, boolean update) {
        if (update) {
            FileDownloader.setContext(context);
            FileDownloader.download(FRAME_URL, getConfigPath(FRAME_URL));
        }
        java.util.LinkedHashMap<String, String> frames = new java.util.LinkedHashMap<String, String>();
        try (InputStream in = new FileInputStream(getConfigPath(FRAME_URL))) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("frame");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element frame = (Element) nodes.item(i);
                frames.put(frame.getAttribute("code"), frame.getAttribute("file"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameFileMap = frames;
    }

    /** Brings the local copy of the product list (config.asp) up to date when update is true. */
    public static void init(Context context, boolean update) {
        if (update) {
            FileDownloader.setContext(context);
            FileDownloader.download(CONFIG_URL, getConfigPath(CONFIG_URL));
        }
    }

    /** The frame list, as UploadDialog names loadFrames. */
    public static void initFrames(Context context, boolean update) {
        loadFrames(context, update);
    }

    /** The products, as UploadDialog names loadBookProducts. */
    public static ArrayList<BookItem> getDesigns(Context context, boolean update) {
        return loadBookProducts(context, update);
    }

    public static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
