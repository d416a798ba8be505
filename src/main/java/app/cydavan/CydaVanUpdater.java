package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * Version check of the phone case service (hard and bumper cases): the case list's version against
 * the one kept ("PHONE_CASE_VERSION") when its files were last downloaded.
 */
public class CydaVanUpdater {
    public static final String CASE_LIST_URL = "https://files.pelredor.example//download/mobilecover/mobilecover1.1.xml";

    /** The version of the case list read by the last needsUpdate. */
    public static String latestVersion = "";

    public static String getCaseListPath(Context context) {
        return StoragePaths.cydaVanDir + "mobilecover.xml";
    }

    /** Where the case image list (mobilecover_img) is kept, next to the case list (upload3). */
    public static String getImageListPath(Context context) {
        return StoragePaths.cydaVanDir + "mobilecover_img.xml";
    }

    /** The local layout file of a case for a phone size. */
    public static String getCaseXmlPath(String size, String caseId) {
        return StoragePaths.cydaVanDir + size + "_" + caseId + ".xml";
    }

    /** Fetches the case list and tells whether its version differs from the downloaded one. */
    public static boolean needsUpdate(Context context) {
        latestVersion = readVersion(context, CASE_LIST_URL, getCaseListPath(context));
        return !latestVersion.equals(FileDownloader.getPreference(context, "PHONE_CASE_VERSION"));
    }

    /**
     * Downloads the list at url to path and returns its version (the text of its first version
     * element, else the root's version attribute); "" when it cannot be read.
     */
    public static String readVersion(Context context, String url, String path) {
        FileDownloader.setContext(context);
        FileDownloader.download(url, path);
        try (InputStream in = new FileInputStream(path)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList nodes = root.getElementsByTagName("version");
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : root.getAttribute("version");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
