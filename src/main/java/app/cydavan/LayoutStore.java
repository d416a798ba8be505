package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.ImagePaths;

/**
 * The photo layouts an ixritra page can switch to, per page kind: covers (0), epilogs (1) and
 * prolog/pro pages (2). Each list is read once from the bundled XML "xml/layouts_<kind>.xml",
 * whose layout elements carry folder, name (e.g. "4분할"), size (e.g. "88") and index.
 */
public class LayoutStore {

    public static ArrayList<ImagePaths> coverLayouts = new ArrayList<ImagePaths>();
    public static ArrayList<ImagePaths> epLayouts = new ArrayList<ImagePaths>();
    public static ArrayList<ImagePaths> proLayouts = new ArrayList<ImagePaths>();

    public static void loadLayouts(int kind, Context context) {
        ArrayList<ImagePaths> list = kind == 2 ? proLayouts : kind == 1 ? epLayouts : coverLayouts;
        list.clear();
        try {
            InputStream in = context.getAssets().open("xml/layouts_" + kind + ".xml");
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("layout");
            in.close();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                ImagePaths item = new ImagePaths();
                item.folder = e.getAttribute("folder");
                item.fileName = e.getAttribute("name");
                item.prefix = e.getAttribute("size");
                item.index = e.getAttribute("index");
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
