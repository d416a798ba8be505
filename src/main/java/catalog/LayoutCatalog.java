package catalog;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import layouts.LayoutInfo;

/**
 * The backgrounds and layouts of the design ID photos. Each catalog (background.xml and
 * layout.xml of the server's designid folder, kept in StoragePaths.designIdXmlDir) is
 * {@code <list><group default="1"><item name image thumb file/>...</group></list>}: each item
 * its name, a picture, its thumbnail and its XML file. Groups marked default="1" are the shop's
 * default designs, kept only when withDefaults is true. A catalog that cannot be read is empty.
 */
public class LayoutCatalog {

    public static final String BASE_URL = "https://app100.service.example//download/designid/";

    public static LayoutInfo loadBackgrounds(Context context, Boolean withDefaults) {
        return load(context, BASE_URL + "background.xml", StoragePaths.designIdXmlDir + "background.xml", withDefaults);
    }

    public static LayoutInfo loadLayouts(Context context, Boolean withDefaults) {
        return load(context, BASE_URL + "layout.xml", StoragePaths.designIdXmlDir + "layout.xml", withDefaults);
    }

    /** Fetches the catalog at url to path again and reads it. */
    public static LayoutInfo load(Context context, String url, String path, boolean withDefaults) {
        FileDownloader.setContext(context);
        FileDownloader.download(url, path);
        LayoutInfo info = new LayoutInfo();
        if (!new File(path).exists()) return info;
        try (InputStream in = new FileInputStream(path)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList groups = root.getElementsByTagName("group");
            for (int i = 0; i < groups.getLength(); i++) {
                Element g = (Element) groups.item(i);
                if (!withDefaults && g.getAttribute("default").equals("1")) continue;
                LayoutInfo.Group group = new LayoutInfo.Group();
                NodeList items = g.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element e = (Element) items.item(j);
                    LayoutInfo.Item item = new LayoutInfo.Item();
                    item.name = e.getAttribute("name");
                    item.imageName = e.getAttribute("image");
                    item.thumbName = e.getAttribute("thumb");
                    item.fileName = e.getAttribute("file");
                    group.items.add(item);
                }
                info.groups.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
