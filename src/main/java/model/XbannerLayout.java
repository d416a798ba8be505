package model;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * An X banner layout file (book > page > image, as the photo button and tumbler layouts):
 * reading it fetches the pictures it names that are not on the device yet, backgrounds (src
 * "res:background") from the server's xbanner/background folder and icons (src "res:icon") from
 * xbanner/icon, into StoragePaths.xBannerDir. A file that cannot be read fetches nothing.
 */
public class XbannerLayout {

    public static final String BASE_URL = "https://files.example//download/xbanner/";

    public XbannerLayout(String filename, Context context) {
        try (InputStream in = new FileInputStream(filename)) {
            NodeList images = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("image");
            for (int i = 0; i < images.getLength(); i++) {
                Element image = (Element) images.item(i);
                String name = image.getAttribute("filename");
                String src = image.getAttribute("src");
                String folder = src.equals("res:background") ? "background/" : src.equals("res:icon") ? "icon/" : null;
                if (folder == null || name.isEmpty() || name.contains("..") || name.contains("/")) {
                    continue;
                }
                String path = StoragePaths.xBannerDir + name;
                if (!new File(path).exists()) {
                    FileDownloader.setContext(context);
                    FileDownloader.download(BASE_URL + folder + name, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
