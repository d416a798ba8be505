package fenralix.app.newcalendar;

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

/**
 * The calendar designs on the shop's server: the list XML (a {@code <designs>} element holding
 * {@code <design>} elements, see CalendarDesign) is fetched into the calendar folder and read from
 * there, so the last list read stays usable offline. Runs off the main thread.
 */
public class DesignList {

    public static final String LIST_URL = "https://files.photoapp.example/download/2018_carlendar_s2/design_list.xml";
    public static final String LIST_FILE = "design_list.xml";

    public ArrayList<CalendarDesign> designs = new ArrayList<>();

    public DesignList(Context context) {
        FileDownloader.setContext(context);
        ImageUtils.ensureDirectory(StoragePaths.calendarDir);
        FileDownloader.download(LIST_URL, StoragePaths.calendarDir + LIST_FILE);
        File file = new File(StoragePaths.calendarDir + LIST_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                read(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DesignList(InputStream in) throws Exception {
        read(in);
    }

    public void read(InputStream in) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            designs.add(CalendarDesign.parse((Element) nodes.item(i)));
        }
    }

    /** The designs that serve the product of the given size key, in list order. */
    public ArrayList<CalendarDesign> forProduct(String productKey) {
        ArrayList<CalendarDesign> result = new ArrayList<>();
        for (CalendarDesign design : designs) {
            if (design.serves(productKey)) {
                result.add(design);
            }
        }
        return result;
    }
}
