/*
 * Reads a calendar layout list into its version number and its groups of layout and thumbnail file
 * pairs. read walks each group element of the document and each item element inside it, keeping
 * document order. LayoutLoader.load calls it and catches any parse error.
 */
package calendarlayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The page layouts a calendar page can switch to:
 * {@code <layouts version="4"><group keys="8x6,11x8D"><item layout="a.xml" thumb="a_thumb.jpg"/>...}.
 * A group serves the products whose size key is in its keys.
 */
public class LayoutInfo implements Serializable {

    public static class Item implements Serializable {
        public String layoutFile = "";
        public String thumbFile = "";
    }

    public static class Group implements Serializable {
        public String productKeys = "";
        public ArrayList<Item> items = new ArrayList<>();
    }

    public int version;
    public ArrayList<Group> groups = new ArrayList<>();

    public static LayoutInfo read(InputStream in) throws Exception {
        LayoutInfo info = new LayoutInfo();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        try {
            // A missing or non-numeric version attribute makes parseInt throw, so version falls
            // back to 0. A malformed document still throws out of parse to the caller.
            info.version = Integer.parseInt(root.getAttribute("version").trim());
        } catch (NumberFormatException e) {
            info.version = 0;
        }
        // getElementsByTagName matches descendants at any depth, so a group nested under another
        // element is still read.
        NodeList groups = root.getElementsByTagName("group");
        for (int i = 0; i < groups.getLength(); i++) {
            Element g = (Element) groups.item(i);
            Group group = new Group();
            // The keys stay as unsplit text, such as "8x6,11x8D".
            group.productKeys = g.getAttribute("keys");
            NodeList items = g.getElementsByTagName("item");
            for (int j = 0; j < items.getLength(); j++) {
                Element it = (Element) items.item(j);
                Item item = new Item();
                // An absent attribute gives "" here, not null, so the fields keep their non-null
                // defaults.
                item.layoutFile = it.getAttribute("layout");
                item.thumbFile = it.getAttribute("thumb");
                group.items.add(item);
            }
            info.groups.add(group);
        }
        return info;
    }
}
