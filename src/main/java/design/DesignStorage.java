package design;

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
 * The tumbler designs kept on the device: the design list (design.xml of the tumbler folder,
 * fetched from the server's tumbler folder) and the design archives next to it.
 */
public class DesignStorage {

    public static final String LIST_URL = "https://files.example//download/tumbler/design.xml";
    /** The tumbler's mask, drawn over every tumbler preview (StoragePaths.maskPath). */
    public static final String MASK_URL = "https://files.example//download/tumbler/mask.png";

    /** Where the archive of a design file URL is kept: the tumbler folder plus the URL's file name. */
    public static String getArchivePath(String archiveUrl) {
        return StoragePaths.tumblerDir + archiveUrl.substring(archiveUrl.lastIndexOf('/') + 1);
    }

    /**
     * The tumbler designs of the server's list, the tumbler's mask fetched beside it; empty when the
     * list cannot be fetched or read.
     */
    public static ArrayList<BookItem> loadDesigns(Context context) {
        String path = StoragePaths.tumblerDir + "design.xml";
        FileDownloader.setContext(context);
        FileDownloader.download(LIST_URL, path);
        FileDownloader.download(MASK_URL, StoragePaths.maskPath);
        try (InputStream in = new FileInputStream(path)) {
            return readDesigns(in);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<BookItem>();
        }
    }

    /** The price (won) of tumbler design code in the design list kept on the device; 0 when it is not listed. */
    public static int getPrice(Context context, String code) {
        try (InputStream in = new FileInputStream(StoragePaths.tumblerDir + "design.xml")) {
            for (BookItem design : readDesigns(in)) {
                if (design.code.equals(code)) return design.price;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads a design list: one &lt;design code title size content price thumbnail archive/&gt; element per
     * design; size is the tumbler size code the design serves, content its product content code
     * (book_content), price its price in won.
     */
    public static ArrayList<BookItem> readDesigns(InputStream in) throws Exception {
        ArrayList<BookItem> designs = new ArrayList<BookItem>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            BookItem design = new BookItem();
            design.code = element.getAttribute("code");
            design.name = design.title = element.getAttribute("title");
            design.bookSize = element.getAttribute("size");
            design.bookContent = element.getAttribute("content");
            design.price = Integer.parseInt(element.getAttribute("price"));
            BookItem.DesignFile file = new BookItem.DesignFile();
            file.thumbnailUrl = element.getAttribute("thumbnail");
            file.archiveUrl = element.getAttribute("archive");
            design.designFiles.add(file);
            designs.add(design);
        }
        return designs;
    }
}
