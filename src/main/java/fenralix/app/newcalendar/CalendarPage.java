package fenralix.app.newcalendar;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;


import app.storage.StoragePaths;
import calendar.CalendarBackground;
import calendar.CalendarImage;

/**
 * One calendar page read from its files. Both XML files hold {@code <book><page width height>}:
 * the background file (calendarBackgroundDir) an {@code <image type="background" filename>} for
 * the page picture and {@code <image type="icon">} stickers (calendarIconDir); the layout file
 * (calendarLayoutDir) the photo slots as {@code <imageFrame x y width height>} and its icons
 * (calendarGridDir) as {@code <image type="icon" id filename x y width height>}. The grid file,
 * when given, is drawn over the whole page. Sizes are in page units.
 */
public class CalendarPage implements Serializable {

    /** A rectangle of the page. */
    public static class Slot implements Serializable {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /** A slot that takes a photo. */
    public static class PhotoSlot extends Slot {
        public String id = "";
    }

    /** A picture placed on the page; iconKey is its id in the layout ("calendar_gridicon" for the grid mark). */
    public static class Icon extends Slot {
        public String iconKey = "";
        public String fileName = "";
    }

    public CalendarBackground background;
    public int pageType;
    public String label = "";
    public ArrayList<Slot> slots = new ArrayList<>();
    /** Pictures of the layout and the grid, in calendarGridDir. */
    public ArrayList<Icon> icons = new ArrayList<>();
    /** Stickers of the background, in calendarIconDir. */
    public ArrayList<Icon> stickers = new ArrayList<>();
    /** The photo of each slot, in slot order (null or missing for an empty slot); set by CalendarProduct.buildPages. */
    public ArrayList<CalendarImage> photos = new ArrayList<>();
    public String backgroundImage = "";
    /** Size of the layout page. */
    public float width;
    public float height;
    /** Size of the background page, used when the layout gives none. */
    public float defaultWidth;
    public float defaultHeight;

    public CalendarPage(CalendarBackground background) {
        this.background = background;
        this.pageType = background.pageType;
        this.label = background.label;
        Element bgPage = readPage(StoragePaths.calendarBackgroundDir + background.backgroundFile);
        if (bgPage != null) {
            defaultWidth = floatAttr(bgPage, "width");
            defaultHeight = floatAttr(bgPage, "height");
            for (Element image : children(bgPage, "image")) {
                if (image.getAttribute("type").equals("background")) {
                    backgroundImage = image.getAttribute("filename");
                } else if (image.getAttribute("type").equals("icon")) {
                    stickers.add(icon(image));
                }
            }
        }
        Element layoutPage = readPage(StoragePaths.calendarLayoutDir + background.layoutFile);
        if (layoutPage != null) {
            width = floatAttr(layoutPage, "width");
            height = floatAttr(layoutPage, "height");
            for (Element frame : children(layoutPage, "imageFrame")) {
                PhotoSlot slot = new PhotoSlot();
                bounds(frame, slot);
                slot.id = frame.getAttribute("id");
                slots.add(slot);
            }
            for (Element image : children(layoutPage, "image")) {
                if (image.getAttribute("type").equals("icon")) {
                    icons.add(icon(image));
                }
            }
        }
        if (background.gridFile != null && !background.gridFile.isEmpty()) {
            Icon grid = new Icon();
            grid.iconKey = "calendar_grid";
            grid.fileName = background.gridFile;
            grid.width = getWidth() == 0 ? defaultWidth : getWidth();
            grid.height = getHeight() == 0 ? defaultHeight : getHeight();
            icons.add(grid);
        }
        findFiles();
    }

    /** Paths of the page's files that were found (null when missing; stickerFile also when the page has no grid). */
    public String backgroundFile;
    public String layoutFile;
    public String stickerFile;
    /** True when the background and layout files (and the grid, when named) were found. */
    public boolean prepared;
    /** The page XML written by prepare for the upload (null until then, or when it could not be written). */
    public String pageFile;

    /** Notes which of the page's files exist (called by the constructor). */
    void findFiles() {
        backgroundFile = existing(StoragePaths.calendarBackgroundDir + background.backgroundFile);
        layoutFile = existing(StoragePaths.calendarLayoutDir + background.layoutFile);
        boolean hasGrid = background.gridFile != null && !background.gridFile.isEmpty();
        stickerFile = hasGrid ? existing(StoragePaths.calendarGridDir + background.gridFile) : null;
        prepared = backgroundFile != null && layoutFile != null && (!hasGrid || stickerFile != null);
    }

    static String existing(String path) {
        return new File(path).isFile() ? path : null;
    }

    /**
     * Writes the page as the upload sends it: {@code <page size width height>} with the background
     * picture, the photo slots (imageFrame with their ids, each holding the image of its photo,
     * named as the upload stores it, "id.ext") and the icons of the layout, the grid and the
     * background, each with its file name and bounds. pageFile names the written file.
     */
    public void prepare(String sizeCode, Context context) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element page = doc.createElement("page");
            page.setAttribute("size", sizeCode == null ? "" : sizeCode);
            page.setAttribute("width", String.valueOf(getWidth() == 0 ? defaultWidth : getWidth()));
            page.setAttribute("height", String.valueOf(getHeight() == 0 ? defaultHeight : getHeight()));
            doc.appendChild(page);
            Element bg = doc.createElement("image");
            bg.setAttribute("type", "background");
            bg.setAttribute("filename", backgroundImage);
            page.appendChild(bg);
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                Element frame = doc.createElement("imageFrame");
                if (slot instanceof PhotoSlot) frame.setAttribute("id", ((PhotoSlot) slot).id);
                setBounds(frame, slot);
                CalendarImage photo = i < photos.size() ? photos.get(i) : null;
                if (photo != null && photo.hasPhoto()) {
                    Element image = doc.createElement("image");
                    image.setAttribute("filename", photo.id + "." + photo.getExtension());
                    setBounds(image, slot);
                    frame.appendChild(image);
                }
                page.appendChild(frame);
            }
            ArrayList<Icon> all = new ArrayList<>(icons);
            all.addAll(stickers);
            for (Icon icon : all) {
                Element image = doc.createElement("image");
                image.setAttribute("type", "icon");
                image.setAttribute("id", icon.iconKey);
                image.setAttribute("filename", icon.fileName);
                setBounds(image, icon);
                page.appendChild(image);
            }
            File out = new File(context.getCacheDir(), "calendar_page_" + label + ".xml");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            pageFile = out.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            pageFile = null;
        }
    }

    static void setBounds(Element e, Slot slot) {
        e.setAttribute("x", String.valueOf(slot.x));
        e.setAttribute("y", String.valueOf(slot.y));
        e.setAttribute("width", String.valueOf(slot.width));
        e.setAttribute("height", String.valueOf(slot.height));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getDefaultWidth() {
        return defaultWidth;
    }

    public float getDefaultHeight() {
        return defaultHeight;
    }

    /** The picture file of the page background (in calendarBackgroundDir). */
    public String getBackgroundFile() {
        return backgroundImage;
    }

    /** The first page element of the first book of an XML file, or null when it cannot be read. */
    public static Element readPage(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Element book = root.getNodeName().equals("book") ? root : first(root, "book");
            return book == null ? null : first(book, "page");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static Element first(Element parent, String name) {
        ArrayList<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static float floatAttr(Element e, String name) {
        return (float) app.pelredor.PrintCatalog.number(e.getAttribute(name));
    }

    static void bounds(Element e, Slot slot) {
        slot.x = floatAttr(e, "x");
        slot.y = floatAttr(e, "y");
        slot.width = floatAttr(e, "width");
        slot.height = floatAttr(e, "height");
    }

    static Icon icon(Element e) {
        Icon icon = new Icon();
        bounds(e, icon);
        icon.iconKey = e.getAttribute("id");
        icon.fileName = e.getAttribute("filename");
        return icon;
    }
}
