/*
 * Loads a frame layout from an XML file into public fields: the page size, photo slots, background
 * pictures and icons. The constructor parses the file and passes the document element to read,
 * which picks the page element and fills the three lists; place copies the shared x, y, width and
 * height onto each entry. read only appends, so calling it twice on one object lists every entry
 * twice. A parse failure is printed and leaves the fields at their defaults.
 */
package app.book.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.StoragePaths;
import app.pelredor.PrintCatalog;

/**
 * The layout of a metal frame design, read from its XML file: the page size (root or first "page"
 * element: width, height), its photo slots ("slot" or "imageFrame" elements), background pictures
 * ("background": filename) and icons ("icon": name), each placed by x, y, width and height.
 * A missing file leaves it empty.
 */
public class FrameTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class FrameSlot implements Serializable {
        public float left, top, width, height;
    }

    public static class FrameBackground extends FrameSlot {
        public String fileName = "";

        /** Where the picture is kept: the metal frame folder's background/ + its file name. */
        public String getLocalPath() {
            // A file name "a.png" gives metalFrameDir + "background/a.png".
            return StoragePaths.metalFrameDir + "background/" + fileName;
        }
    }

    public static class FrameIcon extends FrameSlot {
        public String name = "";

        /**
         * Icons are found by name under the icon/ folder, parallel to backgrounds.
         */
        public String getLocalPath() {
            return StoragePaths.metalFrameDir + "icon/" + name;
        }
    }

    public float width;
    public float height;
    public ArrayList<FrameSlot> slots = new ArrayList<>();
    public ArrayList<FrameBackground> backgrounds = new ArrayList<>();
    public ArrayList<FrameIcon> icons = new ArrayList<>();

    public FrameTemplate() {
    }

    public FrameTemplate(String xmlPath) {
        File file = new File(xmlPath);
        // A path that is not a regular file leaves width and height at 0 and every list empty.
        if (!file.isFile()) return;
        try {
            read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getAttribute gives "" for an absent attribute, and that string goes to PrintCatalog.number
     * like any other.
     */
    static void place(FrameSlot slot, Element e) {
        slot.left = (float) PrintCatalog.number(e.getAttribute("x"));
        slot.top = (float) PrintCatalog.number(e.getAttribute("y"));
        slot.width = (float) PrintCatalog.number(e.getAttribute("width"));
        slot.height = (float) PrintCatalog.number(e.getAttribute("height"));
    }

    public void read(Element root) {
        Element page = root;
        NodeList pages = root.getElementsByTagName("page");
        // getElementsByTagName searches all descendants in document order, so the first page at
        // any depth is used and any later pages are ignored.
        if (pages.getLength() > 0) page = (Element) pages.item(0);
        width = (float) PrintCatalog.number(page.getAttribute("width"));
        height = (float) PrintCatalog.number(page.getAttribute("height"));
        // All "slot" elements are added before any "imageFrame" ones, so file order is not kept
        // across tags: slot, imageFrame, slot gives slots 0 and 1 from the slot elements and 2
        // from the imageFrame.
        for (String tag : new String[]{"slot", "imageFrame"}) {
            NodeList nodes = page.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                FrameSlot slot = new FrameSlot();
                place(slot, (Element) nodes.item(i));
                slots.add(slot);
            }
        }
        // Searched under the chosen page only, so backgrounds outside it are not read.
        NodeList nodes = page.getElementsByTagName("background");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            FrameBackground background = new FrameBackground();
            place(background, e);
            background.fileName = e.getAttribute("filename");
            backgrounds.add(background);
        }
        nodes = page.getElementsByTagName("icon");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            FrameIcon icon = new FrameIcon();
            place(icon, e);
            icon.name = e.getAttribute("name");
            icons.add(icon);
        }
    }
}
