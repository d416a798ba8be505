package fenralix.app.sticker;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;

/**
 * A sticker product being made (stickers, tin cases, smart toks, magnets; productType 1..13):
 * the chosen designs, their sheets and the photos placed on each sheet.
 */
public class StickerItem2 implements Serializable {
    public int productType;
    public int sheetCount;
    public int photoCount;
    /** Non-zero (1, a single design chosen on the design list): photos are chosen before the product is made. */
    public int selectImageMode;
    public ArrayList<BookItem> items = new ArrayList<BookItem>();
    public ArrayList<String> itemCodes = new ArrayList<String>();
    public ArrayList<BookItem> bookItems = items;
    /** The same lists under the names the design lists and the payment use. */
    public ArrayList<BookItem> designs = items;
    public ArrayList<String> designCodes = itemCodes;
    public Vector<StickerItem> pages = new Vector<StickerItem>();
    /** Per sheet, the photo of each frame (null for an empty frame). */
    public ArrayList<ArrayList<ImageItem>> imageItems = new ArrayList<ArrayList<ImageItem>>();

    /** The photos of all sheets in sheet and frame order (null for an empty frame). */
    public ArrayList<ImageItem> getPhotos() {
        ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
        for (ArrayList<ImageItem> sheet : imageItems) {
            photos.addAll(sheet);
        }
        return photos;
    }

    /**
     * The sheets the photo selection shows and the upload previews, one per page: its designs'
     * sheets as loadItems (magnets loadSpecialItems) reads them, kept as pages; photoCount becomes
     * the number of their photo frames.
     */
    public Vector<StickerItem> loadGalleryPages(Context context) {
        pages = productType == 13 ? loadSpecialItems(context) : loadItems(context);
        photoCount = 0;
        for (StickerItem page : pages) {
            photoCount += page.frames.size();
        }
        return pages;
    }

    /**
     * The sheets as the upload rebuilds them, one per design in items: its design XML (the first
     * picture's xmlFile, in StoragePaths.stickerPXmlDir, as the design update fetches it) read
     * into document and xmlNode (the {@code <book><page>} element), its photo frames (imageFrame)
     * into imageNodes, its icons (image with src "res:icon") into shapes, its text frames into
     * texts, its cut-out forms (image with src "res:form") into forms, and the photos of that
     * sheet (imageItems) as its imageItems. A sheet whose file cannot be read keeps designFound false.
     */
    public Vector<StickerItem> loadItems(Context context) {
        return readSheets(app.storage.StoragePaths.stickerPXmlDir, false);
    }

    /**
     * Magnets (productType 13): the sheets as loadItems reads them, from the magnet XML folder,
     * with the page's frames, icons and texts also in document order (nodes).
     */
    public Vector<StickerItem> loadSpecialItems(Context context) {
        return readSheets(app.storage.StoragePaths.magnetXmlDir, true);
    }

    Vector<StickerItem> readSheets(String xmlDir, boolean inOrder) {
        Vector<StickerItem> sheets = new Vector<StickerItem>();
        for (int i = 0; i < items.size(); i++) {
            StickerItem sheet = new StickerItem();
            BookItem design = items.get(i);
            sheet.code = design.code;
            if (i < imageItems.size()) {
                sheet.imageItems = imageItems.get(i);
            }
            sheets.add(sheet);
            if (design.pictures.isEmpty()) {
                continue;
            }
            sheet.xmlFile = design.pictures.get(0).xmlFile;
            try {
                sheet.document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new java.io.File(xmlDir + sheet.xmlFile));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            org.w3c.dom.Element root = sheet.document.getDocumentElement();
            org.w3c.dom.Element book = root.getNodeName().equals("book") ? root : child(root, "book");
            sheet.xmlNode = child(book == null ? root : book, "page");
            if (sheet.xmlNode == null) {
                continue;
            }
            sheet.designFound = true;
            sheet.width = (int) app.pelredor.PrintCatalog.number(((org.w3c.dom.Element) sheet.xmlNode).getAttribute("width"));
            sheet.height = (int) app.pelredor.PrintCatalog.number(((org.w3c.dom.Element) sheet.xmlNode).getAttribute("height"));
            org.w3c.dom.NodeList children = sheet.xmlNode.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                org.w3c.dom.Node node = children.item(j);
                if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                    continue;
                }
                StickerItem.StickerNode element = null;
                if (node.getNodeName().equals("imageFrame")) {
                    StickerItem.ImageItem frame = sheet.new ImageItem(node);
                    sheet.imageNodes.add(frame);
                    sheet.frames.add(frame.frame());
                    element = frame;
                } else if (node.getNodeName().equals("image") && "res:icon".equals(((org.w3c.dom.Element) node).getAttribute("src"))) {
                    StickerItem.ShapeItem shape = sheet.new ShapeItem(node);
                    sheet.shapes.add(shape);
                    element = shape;
                } else if (node.getNodeName().equals("textFrame")) {
                    StickerItem.TextItem text = sheet.new TextItem(node);
                    sheet.texts.add(text);
                    element = text;
                } else if (node.getNodeName().equals("image") && "res:form".equals(((org.w3c.dom.Element) node).getAttribute("src"))) {
                    StickerItem.Form form = new StickerItem.Form(); // its cut-out form, a file of the design package
                    form.imagePath = ((org.w3c.dom.Element) node).getAttribute("filename");
                    sheet.forms.add(form);
                }
                if (inOrder && element != null) {
                    sheet.nodes.add(element);
                }
            }
            if (sheet.imageItems.size() < sheet.imageNodes.size()) { // one entry per frame, null where empty
                sheet.imageItems = new ArrayList<ImageItem>(sheet.imageItems);
                while (sheet.imageItems.size() < sheet.imageNodes.size()) {
                    sheet.imageItems.add(null);
                }
            }
        }
        return sheets;
    }

    static org.w3c.dom.Element child(org.w3c.dom.Node parent, String name) {
        if (parent == null) {
            return null;
        }
        org.w3c.dom.NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals(name)) {
                return (org.w3c.dom.Element) children.item(i);
            }
        }
        return null;
    }

    /**
     * Magnets (productType 13): the base image the sheets are drawn on, a file of the design
     * package (StoragePaths.stickerPDownloadDir) named as the order file's background names it.
     */
    public String basePath = "";
    /**
     * The decoration layers over the sheets (magnets, tin cases 9..11): the overlay image (for
     * magnets a file of the design package, as basePath), the font file of the text and the
     * layout resource it is placed by.
     */
    public ArrayList<Layer> layers = new ArrayList<Layer>();

    /**
     * The base picture and the layer of its design's sheet (the first design's picture, as the
     * design list names them): the base (basePath, the background a magnet's order file names) and
     * the overlay, by name in the design package (magnets) and as the layout file laid over each
     * sheet of a tin case, whose package the design update puts in StoragePaths.stickerTincaseDir.
     */
    public void fillLayers() {
        if (items.isEmpty() || items.get(0).pictures.isEmpty()) {
            return;
        }
        BookItem.Picture sheet = items.get(0).pictures.get(0);
        basePath = sheet.baseFile;
        Layer layer = new Layer();
        layer.overlayPath = sheet.overlayFile;
        layer.layout = app.storage.StoragePaths.stickerTincaseDir + sheet.overlayFile;
        layers.clear();
        layers.add(layer);
    }

    public static class Layer implements Serializable {
        public String overlayPath = "";
        public String fontName = "";
        public String layout = "";
    }

    // Read by the cart, coupon and payment screens.

    public int id;
    /** The chosen options (name, size in cm, colour code such as "svr"). */
    public ArrayList<Option> options = new ArrayList<Option>();

    public static class Option implements Serializable {
        public String name = "";
        public String size = "";
        public String colorCode = "";
    }
}
