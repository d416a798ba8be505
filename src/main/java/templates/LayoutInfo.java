package templates;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The page layouts of an ixritra product: page elements (name) each listing its layout files
 * (element: name, thumb), under a version that tells when they must be fetched again.
 */
public class LayoutInfo implements Serializable {

    public static class LayoutElement implements Serializable {
        /** The design id a book's page background names. */
        public String id = "";
        public String name = "";
        public String thumb = "";
    }

    public static class LayoutPage implements Serializable {
        public String name = "";
        public ArrayList<LayoutElement> elements = new ArrayList<LayoutElement>();
    }

    public int version;
    public ArrayList<LayoutPage> pages = new ArrayList<LayoutPage>();

    /** Reads the page elements below root and root's version attribute. */
    public static LayoutInfo read(Element root) {
        LayoutInfo info = new LayoutInfo();
        String version = root.getAttribute("version");
        info.version = version.isEmpty() ? 0 : Integer.parseInt(version);
        NodeList pages = root.getElementsByTagName("page");
        for (int i = 0; i < pages.getLength(); i++) {
            Element p = (Element) pages.item(i);
            LayoutPage page = new LayoutPage();
            page.name = p.getAttribute("name");
            NodeList elements = p.getElementsByTagName("element");
            for (int j = 0; j < elements.getLength(); j++) {
                Element e = (Element) elements.item(j);
                LayoutElement element = new LayoutElement();
                element.id = e.getAttribute("id");
                element.name = e.getAttribute("name");
                element.thumb = e.getAttribute("thumb");
                page.elements.add(element);
            }
            info.pages.add(page);
        }
        return info;
    }
}
