package fenralix.app.mivavex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.LabelLayer;
import app.mivavex.page.ImageItem;
import app.mivavex.page.Ixritra;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

/**
 * One page of a MivaVex (Instagram) book, loaded from its theme's page XML (read as MivaVexModel's
 * CalendarData, which extends this class without changes).
 * <p>
 * Page files lie in the theme's xml folder (StoragePaths.instagramDir, else StoragePaths.themeDir,
 * + theme folder + "/xml/"; the folder of the installed theme the book is named after), named
 * pageSize + "_insta_" + theme folder + the page kind in three digits (e.g. "8x6_insta_daily007.xml"); the cover (kind 1) and the spine covers (kinds 12, 13,
 * 14) are the theme's three cover files pageSize + "_insta_cover_" + folder + "002"/"002"/"003"/"004".
 * Page kinds: 1 cover, 2 title, 3 colophon, 5 intro, 6 last body page, 7 body spread, 12-14 spine.
 * <p>
 * The file's root element is the page (attributes width, height). Its children, as BelrarelExporter
 * rewrites them: "image" (src "res:background" or "res:icon", filename, x, y, width, height[,
 * angle]) decorations, "imageFrame" (x, y, width, height) photo slots, and "textFrame" (x, y, width,
 * height, text, font, fontfile, fontstyle, size, lineheight, letterspacing, align left|center|right,
 * color "#rrggbb", kind, type, suffix, source, group, shadowradius) text boxes.
 */
public class BookPage implements Serializable {

    /** The page kind (1 cover ... 14 spine); one value read under three names. */
    public int type;
    public int pageType;
    public int layout;
    public int pageIndex;
    public int theme;
    /** The title the book passes: its name, its theme's. */
    public String size;
    public int style;
    public boolean counterClockwise;
    public boolean loaded;
    public int selectedSlot = -1;
    /** 1 when the cover page is drawn in the upload's previews (UploadDialog.uploadInstaBook). */
    public int coverEnabled = 1;

    public transient Node pageNode;
    public transient Node templateNode;

    public ArrayList<PageImage> items = new ArrayList<>();
    public ArrayList<CalendarData.PageField> fields = new ArrayList<>();
    public ArrayList<LabelLayer> labels = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The same list as images. */
    public ArrayList<ImageItem> imageItems = images;

    public BookPage(Context context, int type, int theme, String title, int style) {
        this(context, type, 0, title, style, theme);
    }

    public BookPage(Context context, int type, int pageIndex, String title, int style, int theme) {
        this.type = this.pageType = this.layout = type;
        this.pageIndex = pageIndex;
        this.theme = theme;
        this.size = title;
        this.style = style;
        String folder = folder(context, theme, title);
        load(folder, fileName(ImageUtils.pageSize(theme), folder, type));
    }

    /** The folder of the installed theme of the book's size named title, else title itself. */
    static String folder(Context context, int theme, String title) {
        photo.db.MivaVexDbAdapter themes = new photo.db.MivaVexDbAdapter(context).open();
        try {
            for (app.mivavex.page.BookItemSettings installed : themes.loadThemesByType(ImageUtils.pageSize(theme))) {
                if (installed.name.equals(title)) return installed.title;
            }
        } finally {
            themes.close();
        }
        return title;
    }

    /** A saved page: its kind, photos and text boxes come from the Ixritra record. */
    public BookPage(Context context, Ixritra saved, int theme, String title, int style, boolean isCCW) {
        this(context, saved.pageCount, 0, title, style, theme);
        this.counterClockwise = isCCW;
        images.addAll(saved.items);
        labels.addAll(saved.photos);
        for (int i = 0; i < fields.size() && i < labels.size(); i++) {
            fields.get(i).text = labels.get(i).text;
        }
    }

    /** The page file name of a page kind, as the class comment says. */
    public static String fileName(String pageSize, String folder, int type) {
        if (type == 1 || type >= 12) {
            int cover = type == 1 ? 2 : type - 10;
            return pageSize + "_insta_cover_" + folder + String.format("%03d", cover) + ".xml";
        }
        return pageSize + "_insta_" + folder + String.format("%03d", type) + ".xml";
    }

    void load(String folder, String name) {
        File file = new File(StoragePaths.instagramDir + folder + "/xml/" + name);
        if (!file.exists()) file = new File(StoragePaths.themeDir + folder + "/xml/" + name);
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the page element (format in the class comment). */
    public void read(Element root) {
        pageNode = root;
        templateNode = root.cloneNode(true);
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) children.item(i);
            if (e.getNodeName().equals("imageFrame")) {
                PageImage image = new PageImage();
                image.node = e;
                image.left = number(e, "x");
                image.top = number(e, "y");
                image.width = number(e, "width");
                image.height = number(e, "height");
                items.add(image);
            } else if (e.getNodeName().equals("textFrame")) {
                CalendarData.PageField field = new CalendarData.PageField();
                field.node = e;
                field.left = number(e, "x");
                field.top = number(e, "y");
                field.width = number(e, "width");
                field.height = number(e, "height");
                field.text = e.getAttribute("text");
                field.fontName = e.getAttribute("font");
                field.fontFile = e.getAttribute("fontfile");
                field.fontStyle = e.getAttribute("fontstyle");
                field.fontSize = (int) number(e, "size");
                field.lineHeight = (int) number(e, "lineheight");
                field.letterSpacing = (int) number(e, "letterspacing");
                String align = e.getAttribute("align");
                field.align = align.equals("left") ? Paint.Align.LEFT : align.equals("right") ? Paint.Align.RIGHT : Paint.Align.CENTER;
                if (!e.getAttribute("color").isEmpty()) field.color = Color.parseColor(e.getAttribute("color"));
                field.kind = (int) number(e, "kind");
                field.fieldType = (int) number(e, "type");
                field.suffix = e.getAttribute("suffix");
                field.source = e.getAttribute("source");
                field.groupId = (int) number(e, "group");
                field.shadowRadius = (int) number(e, "shadowradius");
                fields.add(field);
            }
        }
        loaded = true;
    }

    static float number(Element e, String name) {
        return (float) app.pelredor.PrintCatalog.number(e.getAttribute(name));
    }

    public int getWidth() {
        return pageNode == null ? 0 : (int) number((Element) pageNode, "width");
    }

    public int getHeight() {
        return pageNode == null ? 0 : (int) number((Element) pageNode, "height");
    }

    /** The saved record of this page: its kind, photos and text boxes. */
    public Ixritra build() {
        Ixritra saved = new Ixritra();
        saved.pageCount = type;
        saved.height = getHeight();
        saved.items = new ArrayList<>(images);
        saved.photos = new ArrayList<>(labels);
        return saved;
    }

    /** A photo slot (an imageFrame element). */
    public static class PageImage implements Serializable {
        public float left, top, width, height;
        public String label;
        public transient Node node;

        /** Writes the photo's file and its frame box into the slot's element. */
        public void applyTo(ImageItem image) {
            Element e = (Element) node;
            e.setAttribute("filename", image.path == null ? "" : new File(image.path).getName());
            e.setAttribute("x", String.valueOf(image.offsetX));
            e.setAttribute("y", String.valueOf(image.scale));
            e.setAttribute("width", String.valueOf(image.rotation - image.scale));
            e.setAttribute("height", String.valueOf(image.offsetY - image.offsetX));
            if (image.label != null) e.setAttribute("label", image.label);
        }
    }

    /** A text box (a textFrame element). */
    public static class PageField implements Serializable {
        public String text = "";
        public int kind;
        public int fieldType;
        public String suffix = "";
        public String source = "";
        public int fontSize;
        public int lineHeight;
        public int letterSpacing;
        public float left, top, width, height;
        public Paint.Align align = Paint.Align.CENTER;
        public int color;
        public int strokeWidth;
        public int outlineColor;
        public int shadowColor;
        public int shadowRadius;
        public String fontName = "";
        public String fontFile = "";
        public String fontStyle = "";
        public float marginLeft, marginTop, marginRight;
        public int groupId;
        public transient Node node;

        /** Splits color into its red, green and blue parts (strokeWidth, outlineColor, shadowColor). */
        public void updateColor() {
            strokeWidth = Color.red(color);
            outlineColor = Color.green(color);
            shadowColor = Color.blue(color);
        }

        /** Writes the text box, as exported, into its element. */
        public void render(Context context, String text, String font, String fontSize, String lineHeight,
                           String letterSpacing, float left, float top, float height, float width,
                           Paint.Align align, int angle) {
            Element e = (Element) node;
            e.setAttribute("text", text);
            e.setAttribute("font", font);
            e.setAttribute("size", fontSize);
            e.setAttribute("lineheight", lineHeight);
            e.setAttribute("letterspacing", letterSpacing);
            e.setAttribute("x", String.valueOf(left));
            e.setAttribute("y", String.valueOf(top));
            e.setAttribute("height", String.valueOf(height));
            e.setAttribute("width", String.valueOf(width));
            e.setAttribute("align", align.name().toLowerCase());
            e.setAttribute("angle", String.valueOf(angle));
        }
    }
}
