package app.bigprint;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * The big prints' design list on the server ("design_list.xml", the file design.DesignCatalog
 * reads from the big print XML folder): its version (the root's "update") and the files of its
 * designs — each design's thumb and each page's layout, background and overlay — as {url, local
 * path} pairs.
 */
public class BigPrintCatalog {
    public static final String BASE_URL = "https://app.pelredor.example//download/bigprint_s2/";
    public static final String LIST_FILE = "design_list.xml";

    public static int serverVersion = 0;
    public static ArrayList<String[]> products = new ArrayList<>();

    /** Fetches the list again and reads it; without it the version is 0 and there are no files. */
    public static void load(Context context) {
        String path = StoragePaths.bigPrintXmlDir + LIST_FILE;
        FileDownloader.setContext(context);
        FileDownloader.download(BASE_URL + LIST_FILE, path);
        serverVersion = 0;
        products = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            read(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void read(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        String update = root.getAttribute("update");
        serverVersion = update.isEmpty() ? 0 : Integer.parseInt(update.trim());
        NodeList designs = root.getElementsByTagName("design");
        for (int i = 0; i < designs.getLength(); i++) {
            Element design = (Element) designs.item(i);
            add("icon/", StoragePaths.bigPrintIconDir, design.getAttribute("thumb"));
            NodeList pages = design.getElementsByTagName("page");
            for (int p = 0; p < pages.getLength(); p++) {
                Element page = (Element) pages.item(p);
                add("layout/", StoragePaths.bigPrintLayoutDir, page.getAttribute("layout"));
                add("background/", StoragePaths.bigPrintBackgroundDir, page.getAttribute("background"));
                add("icon/", StoragePaths.bigPrintIconDir, page.getAttribute("overlay"));
            }
        }
    }

    static void add(String folder, String dir, String file) {
        if (!file.isEmpty()) {
            products.add(new String[]{BASE_URL + folder + file, dir + file});
        }
    }
}
