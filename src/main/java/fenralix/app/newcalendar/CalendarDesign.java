package fenralix.app.newcalendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A calendar design as the design list describes it:
 * {@code <design keys="8x6,11x8D" id="basic" version="3" name="..." thumb="basic_thumb.jpg">}
 * with one {@code <page label="cover" layout="..." background="..." grid="..."/>} per calendar page.
 * productKeys lists the size keys of the products the design serves.
 */
public class CalendarDesign implements Serializable {

    /** One page of the design; label is "cover", "01A", "01B", ..., "epilog". */
    public static class Page implements Serializable {
        public String label = "";
        public String layoutFile = "";
        public String backgroundFile = "";
        public String gridFile = "";
    }

    public String productKeys = "";
    public String designId = "";
    public String name = "";
    public String thumbFile = "";
    public int version;
    public ArrayList<Page> pages = new ArrayList<>();

    /** Reads a design element. */
    public static CalendarDesign parse(Element e) {
        CalendarDesign design = new CalendarDesign();
        design.productKeys = e.getAttribute("keys");
        design.designId = e.getAttribute("id");
        design.name = e.getAttribute("name");
        design.thumbFile = e.getAttribute("thumb");
        design.version = parseInt(e.getAttribute("version"));
        NodeList nodes = e.getElementsByTagName("page");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element p = (Element) nodes.item(i);
            Page page = new Page();
            page.label = p.getAttribute("label");
            page.layoutFile = p.getAttribute("layout");
            page.backgroundFile = p.getAttribute("background");
            page.gridFile = p.getAttribute("grid");
            design.pages.add(page);
        }
        return design;
    }

    /** Whether this design serves the product of the given size key (one of its comma-separated keys). */
    public boolean serves(String productKey) {
        for (String key : productKeys.split(",")) {
            if (key.trim().equals(productKey)) {
                return true;
            }
        }
        return false;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The page type of a page label: 1 cover, 3 epilog, 8 a month's front ("01A"), 9 its back ("01B"). */
    public static int pageType(String label) {
        if (label.equals("cover")) {
            return 1;
        }
        if (label.equals("epilog")) {
            return 3;
        }
        return label.endsWith("B") ? 9 : 8;
    }
}
