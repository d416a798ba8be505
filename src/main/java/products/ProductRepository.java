/*
 * Downloads the design list into the S8 folder, then parses the local copy, if the file exists,
 * into product matches and calendar designs. The Context constructor catches any read error, so
 * the lists keep whatever was added before the failure. The stream constructor throws instead.
 */
package products;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.newcalendar.CalendarDesign;

/**
 * The S8 calendar list on the server: {@code <calendars>} with {@code <product keys option/>}
 * elements and {@code <design>} elements (see CalendarDesign). Fetched into the S8 folder and read
 * from there, so the last list read stays usable offline. Runs off the main thread.
 */
public class ProductRepository {

    public static final String LIST_URL = "https://app100.ixritra.example/download/calendar_s9/design_list.xml";
    public static final String LIST_FILE = "design_list.xml";

    public ArrayList<CalendarDesign> templates = new ArrayList<>();
    public ArrayList<ProductMatch> products = new ArrayList<>();

    public ProductRepository(Context context) {
        FileDownloader.setContext(context);
        ImageUtils.ensureDirectory(StoragePaths.calendarS8Dir);
        // The download's outcome is not checked here; only whether the file exists decides if
        // anything is read.
        FileDownloader.download(LIST_URL, StoragePaths.calendarS8Dir + LIST_FILE);
        File file = new File(StoragePaths.calendarS8Dir + LIST_FILE);
        // With no local file, both lists stay empty.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                read(in);
            } catch (Exception e) {
                // A parse that fails partway leaves the products already added in the list.
                e.printStackTrace();
            }
        }
    }

    public ProductRepository(InputStream in) throws Exception {
        read(in);
    }

    /**
     * Appends to products and templates rather than replacing them, so reading twice doubles every
     * entry.
     */
    public void read(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        // getElementsByTagName matches product elements at any depth, in document order.
        NodeList nodes = root.getElementsByTagName("product");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            ProductMatch match = new ProductMatch();
            // A missing attribute yields an empty string, so keys and option default to "".
            match.productKeys = e.getAttribute("keys");
            match.productOption = e.getAttribute("option");
            products.add(match);
        }
        nodes = root.getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            templates.add(CalendarDesign.parse((Element) nodes.item(i)));
        }
    }
}
