package fenralix.app.photocard;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.aluminum.util.ImageHelper;
import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;
import callback.CalendarData;

/**
 * One card of a photo card set, ready for upload: the card's layout (photocardXmlDir + xmlFileName,
 * first book > page), its photo slots (imageFrame elements) and overlays (image elements with src
 * "res:icon"), its background (an image with src "res:background" replaces the template's), the
 * photos for its slots in slot order and how many copies are ordered (count).
 */
public class PhotoCard extends CalendarData {

    /** The parsed layout file. */
    public Document document;
    /** The card's page element; null when the layout could not be read. */
    public Node pageNode;
    /** True once the layout file was read and has a page. */
    public boolean designLoaded = false;
    /** Position of the card in its set. */
    public int pageIndex = 0;
    /** Copies of this card. */
    public int count = 1;
    /** The card's preview picture, under StoragePaths.photocardPreviewDir: its layout file's name with ".png". */
    public String imageName = "";

    public ArrayList<CardSlot> slots = new ArrayList<CardSlot>();
    public ArrayList<CardOverlay> overlays = new ArrayList<CardOverlay>();
    /** Photo of each slot, by slot index (null for an empty slot). */
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();

    /** Loads the card described by template (layout, background, copies) with its photos. */
    public PhotoCard(CalendarData template, ArrayList<ImageItem> images) {
        this.code = template.code;
        this.xmlFileName = template.xmlFileName;
        this.backgroundFileName = template.backgroundFileName;
        this.type = template.type;
        this.size = template.size;
        this.content = template.content;
        this.quantity = template.quantity;
        this.count = template.quantity;
        this.images = images;
        this.imageName = xmlFileName.replaceFirst("\\.xml$", "") + ".png";

        load();
    }

    /** The card's width in layout units, 0 without a page. */
    public float getWidth() {
        if (pageNode == null) return 0;
        return ImageHelper.getFloatAttribute(pageNode, "width");
    }

    /** The card's height in layout units, 0 without a page. */
    public float getHeight() {
        if (pageNode == null) return 0;
        return ImageHelper.getFloatAttribute(pageNode, "height");
    }

    private void load() {
        try {
            FileInputStream stream = new FileInputStream(StoragePaths.photocardXmlDir + xmlFileName);
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        NodeList books = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < books.getLength() && pageNode == null; i++) {
            Node book = books.item(i);
            if (book.getNodeType() != Node.ELEMENT_NODE || !book.getNodeName().equals("book")) continue;
            NodeList pages = book.getChildNodes();
            for (int j = 0; j < pages.getLength(); j++) {
                Node page = pages.item(j);
                if (page.getNodeType() == Node.ELEMENT_NODE && page.getNodeName().equals("page")) {
                    pageNode = page;
                    break;
                }
            }
        }
        if (pageNode == null) return;

        NodeList elements = pageNode.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element.getNodeType() != Node.ELEMENT_NODE) continue;
            if (element.getNodeName().equals("imageFrame")) {
                slots.add(new CardSlot(element));
            } else if (element.getNodeName().equals("image") && element.getAttributes().getNamedItem("src") != null
                    && element.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                overlays.add(new CardOverlay(element));
            } else if (element.getNodeName().equals("image") && element.getAttributes().getNamedItem("src") != null
                    && element.getAttributes().getNamedItem("src").getTextContent().equals("res:background")
                    && element.getAttributes().getNamedItem("filename") != null) {
                backgroundFileName = element.getAttributes().getNamedItem("filename").getTextContent();
            }
        }
        designLoaded = true;
    }

    /** A photo slot of the card, its geometry read from x, y, width and height. */
    public class CardSlot implements Serializable {
        /** The card whose document holds this slot. */
        public PhotoCard card = PhotoCard.this;
        public float left;
        public float top;
        public float width;
        public float height;
        public Node node;

        public CardSlot(Node aNode) {
            node = aNode;
            left = ImageHelper.getFloatAttribute(node, "x");
            top = ImageHelper.getFloatAttribute(node, "y");
            width = ImageHelper.getFloatAttribute(node, "width");
            height = ImageHelper.getFloatAttribute(node, "height");
        }
    }

    /** An icon laid over or under the photos; its id says "low" or "high". */
    public class CardOverlay implements Serializable {
        public Node node;
        /** The icon's picture (its filename), under StoragePaths.photocardIconDir. */
        public String iconName;

        public CardOverlay(Node aNode) {
            node = aNode;
            iconName = aNode.getAttributes().getNamedItem("filename") == null ? "" : aNode.getAttributes().getNamedItem("filename").getTextContent();
        }
    }
}
