package app.book.model;

import android.content.Context;
import android.graphics.Paint;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.StoragePaths;

/**
 * One page of an ixritra theme book, read from the theme's page XML: the page size, its
 * background and icon images, the photo slots and the text items. The photos of the page are
 * Page.photos, one per slot.
 *
 * A theme page lives in StoragePaths.themeDir + themeKey + "/xml/" (or, for the bundled
 * themes, in the assets under "xml/") as "<size>_app_<themeKey>_<part>NNN.xml", where part is
 * cover, prolog, page (NNN = page number) or epilog, and size is the paper size of the book's
 * layout mode (see sizePrefix).
 */
public class PageView extends Page implements Serializable {

    /** 0 inner page, 1 cover, 2 prolog, 3 epilog. */
    public int type = 0;
    /** The page number of an inner page (1..11), else 1. */
    public int index = 1;
    /** The theme: its key (memo) and the book's name for it. */
    public String themeKey = "";
    public String themeName = "";
    /** The book's layout mode (paper size); selects the XML size prefix. */
    public int themeId = 1;
    /** 1 for a bundled theme (read from the assets), else 2. */
    public int displayMode = 1;
    /** True when the theme's files are in themeDir. */
    public boolean downloaded = false;
    /** True when photos are cropped to fill their slots. */
    public boolean cropMode = true;
    /** The theme's layout variant and the code of this page's layout. */
    public int bookType = 0;
    public int layoutCode = 0;
    /** Index into IxritraColors.colors of the slot border, or -1 for none. */
    public int borderColor = -1;
    public float pageWidth = 0;
    public float pageHeight = 0;
    public String backgroundName = "";

    public ArrayList<PageImage> slots = new ArrayList<PageImage>();
    public ArrayList<ThemeIconInfo> iconInfos = new ArrayList<ThemeIconInfo>();
    public ArrayList<PageItem> items = new ArrayList<PageItem>();

    /** A photo slot of the page. */
    public static class PageImage implements Serializable {
        public String key = "";
        public float x, y, width, height;
    }

    /** An icon image drawn over the background. */
    public static class ThemeIconInfo implements Serializable {
        public String fileName = "";
        public float left, top, width, height;
    }

    /** A text box of the page. */
    public static class PageItem implements Serializable {
        /** 10 shows the caption of the photo in slot slotKey; 3 and 4 show only on covers. */
        public int type = 0;
        /** What the text is: 5/6 title (horizontal/vertical), 7 author, 8 date, else free. */
        public int kind = 0;
        public String slotKey = "";
        public float x, y, width, height;
        public String text = "";
        public int fontSize = 14;
        public int red, green, blue;
        public String fontFace = "nanumgothic";
        public Paint.Align align = Paint.Align.CENTER;
        public String verticalAlign = "top";
    }

    public PageView() {
    }

    /** The cover of a book: type 1 of the theme name, in the given layout mode. */
    public PageView(Context context, int type, int layoutMode, String name, int layoutType) {
        this(context, type, 1, true, name, layoutType, layoutMode);
    }

    /** A cover sized width x height (layout modes 10 and above). */
    public PageView(Context context, int type, int layoutMode, String name, int width, int height) {
        this(context, type, 1, true, name, 1, layoutMode);
        pageWidth = width;
        pageHeight = height;
    }

    /**
     * Page type (0..3) number index of theme name; layoutType 1 is a bundled theme, layoutMode the
     * paper size.
     */
    public PageView(Context context, int type, int index, boolean inBook, String name, int layoutType, int layoutMode) {
        this.type = type;
        this.index = index;
        this.themeKey = name;
        this.themeName = name;
        this.layoutType = type == 1 ? 1 : 0;
        this.displayMode = layoutType;
        this.themeId = layoutMode;
        this.bookType = type;
        load(context);
    }

    /** Rebuilds a saved page: its photos, frame and labels come from page. */
    public PageView(Context context, Page page, int layoutMode, String name, int layer, boolean wide) {
        this(context, page.layoutType == 1 ? 1 : typeOf(page), page.pageIndex, true, name, layer, layoutMode);
        this.photos = page.photos;
        this.labels = page.labels;
        this.fixed = page.fixed;
        this.frameIndex = page.frameIndex;
        this.flags = page.flags;
    }

    static int typeOf(Page page) {
        return page.templateIndex > 0 ? page.templateIndex : 0;
    }

    /** Renumbers an inner page and reloads its XML. */
    public void setPageNumber(Context context, int number, String name, int layoutType) {
        this.index = number;
        this.themeKey = name;
        this.displayMode = layoutType;
        load(context);
    }

    /** "8x11" for inner pages of the 6x8 book, "10x10" for the 8x8 book, and so on. */
    public static String sizePrefix(int type, int layoutMode) {
        boolean square = layoutMode == 3 || layoutMode == 5 || layoutMode == 6 || layoutMode == 8 || layoutMode == 9;
        if (type == 1) return square ? "8x8" : "6x8";
        return square ? "10x10" : "8x11";
    }

    /** The XML file name of this page, e.g. "8x11_app_abc_page003.xml". */
    public String getXmlName() {
        String part = type == 1 ? "cover" : type == 2 ? "prolog" : type == 3 ? "epilog" : "page";
        int number = type == 0 ? index : 1;
        return String.format(Locale.US, "%s_app_%s_%s%03d.xml", sizePrefix(type, themeId), themeKey, part, number);
    }

    public void load(Context context) {
        slots.clear();
        iconInfos.clear();
        items.clear();
        try {
            InputStream in;
            File file = new File(StoragePaths.themeDir + themeKey + "/xml/" + getXmlName());
            downloaded = file.exists();
            if (downloaded) in = new FileInputStream(file);
            else in = context.getAssets().open("xml/" + getXmlName());
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
            in.close();
            }
            NodeList books = doc.getDocumentElement().getElementsByTagName("page");
            if (books.getLength() == 0) return;
            Node page = books.item(0);
            pageWidth = attr(page, "width");
            pageHeight = attr(page, "height");
            NodeList children = page.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                String name = node.getNodeName();
                String src = text(node, "src");
                if (name.equals("image") && src.equals("res:background")) {
                    backgroundName = text(node, "filename");
                } else if (name.equals("image") && src.equals("res:icon")) {
                    ThemeIconInfo icon = new ThemeIconInfo();
                    icon.fileName = text(node, "filename");
                    icon.left = attr(node, "x");
                    icon.top = attr(node, "y");
                    icon.width = attr(node, "width");
                    icon.height = attr(node, "height");
                    iconInfos.add(icon);
                } else if (name.equals("imageFrame")) {
                    PageImage slot = new PageImage();
                    slot.key = text(node, "id");
                    slot.x = attr(node, "x");
                    slot.y = attr(node, "y");
                    slot.width = attr(node, "width");
                    slot.height = attr(node, "height");
                    slots.add(slot);
                } else if (name.equals("textFrame")) {
                    items.add(readItem(node));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A textFrame: its box, its slot key, and the font and colour of its style attribute. */
    static PageItem readItem(Node node) {
        PageItem item = new PageItem();
        item.x = attr(node, "x");
        item.y = attr(node, "y");
        item.width = attr(node, "width");
        item.height = attr(node, "height");
        item.slotKey = text(node, "target");
        String role = text(node, "role");
        if (role.equals("caption")) item.type = 10;
        else if (role.equals("title")) item.kind = 5;
        else if (role.equals("vtitle")) item.kind = 6;
        else if (role.equals("author")) item.kind = 7;
        else if (role.equals("date")) item.kind = 8;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE || !child.getNodeName().equals("text")) continue;
            item.text = child.getTextContent();
            for (String style : text(child, "style").split(";")) {
                String[] pair = style.split(":");
                if (pair.length < 2) continue;
                String key = pair[0].trim(), value = pair[1].trim();
                if (key.equals("font-size")) item.fontSize = (int) Float.parseFloat(value);
                else if (key.equals("font-family")) item.fontFace = value.replace("'", "");
                else if (key.equals("vertical-align")) item.verticalAlign = value;
                else if (key.equals("text-align")) {
                    item.align = value.equals("left") ? Paint.Align.LEFT : value.equals("right") ? Paint.Align.RIGHT : Paint.Align.CENTER;
                } else if (key.equals("color") && value.startsWith("rgb(")) {
                    String[] rgb = value.substring(4, value.length() - 1).split(",");
                    item.red = Integer.parseInt(rgb[0].trim());
                    item.green = Integer.parseInt(rgb[1].trim());
                    item.blue = Integer.parseInt(rgb[2].trim());
                }
            }
        }
        return item;
    }

    static String text(Node node, String name) {
        Node a = node.getAttributes().getNamedItem(name);
        return a == null ? "" : a.getTextContent();
    }

    static float attr(Node node, String name) {
        String value = text(node, name);
        return value.isEmpty() ? 0 : Float.parseFloat(value);
    }

    public float getWidth() {
        return pageWidth;
    }

    public float getHeight() {
        return pageHeight;
    }

    public String getBackgroundName() {
        return backgroundName;
    }
}
