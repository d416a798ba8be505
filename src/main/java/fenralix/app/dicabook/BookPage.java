package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * One page of a DicaBook being edited (DicaBookEditActivity.pageList): its kind (type 1 cover,
 * 7 inner page), its size, its photo slots and the photos placed in them (images, one entry per
 * slot, null where empty).
 * <p>
 * The select screens read the slot list under several names (frames, items, slots, imageSlots):
 * they are one list object. A slot is Slot {x, y: its position; posX, posY: its size, as the simple
 * and pro book photo pickers read it; width, height: the same size, as the base picker reads it}.
 */
public class BookPage implements Serializable {

    public static class Slot implements Serializable {
        public float x;
        public float y;
        public float posX;
        public float posY;
        public float width;
        public float height;
    }

    public int type;
    public float width;
    public float height;
    public ArrayList<Slot> frames = new ArrayList<Slot>();
    /** The same list as frames. */
    public ArrayList<Slot> items = frames;
    /** The same list as frames. */
    public ArrayList<Slot> slots = frames;
    /** The same list as frames. */
    public ArrayList<Slot> imageSlots = frames;
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    // ---- The page's design XML, as the upload edits it (spine widening, frame shifts) ----

    /** A frame element of the page's XML and its position (its x and y attributes). */
    public static class FrameNode implements Serializable {
        public transient org.w3c.dom.Node node;
        public float posX;
        public float posY;
    }

    /** The page element of the book's design XML (set by whoever builds the page from the XML). */
    public transient org.w3c.dom.Node pageNode;
    /** The product code the page was prepared for (its size code, e.g. "10x8^H", and layout). */
    public String pageCode = "";
    /** False when the page has no design XML to upload. */
    public boolean valid = true;
    /** Insta book cover pages (type 1): 1 when the cover is printed. */
    public int coverEnabled = 1;
    public ArrayList<FrameNode> textFrames = new ArrayList<FrameNode>();
    public ArrayList<FrameNode> imageFrames = new ArrayList<FrameNode>();
    /** Sticker (res:icon image) and mask frames of the page. */
    public ArrayList<FrameNode> stickerFrames = new ArrayList<FrameNode>();
    public ArrayList<FrameNode> maskFrames = new ArrayList<FrameNode>();

    /**
     * Prepares the page for the upload of product productId: records the product code and reads the
     * frames (textFrame, imageFrame, res:icon image, maskFrame) of pageNode with their x/y. A page
     * without pageNode is not valid.
     */
    public void prepare(String productId, android.content.Context context) {
        pageCode = productId == null ? "" : productId;
        textFrames.clear();
        imageFrames.clear();
        stickerFrames.clear();
        maskFrames.clear();
        valid = pageNode != null;
        if (pageNode == null) {
            return;
        }
        org.w3c.dom.NodeList children = pageNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            org.w3c.dom.Node n = children.item(i);
            if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                continue;
            }
            ArrayList<FrameNode> list = null;
            String name = n.getNodeName();
            if (name.equals("textFrame")) {
                list = textFrames;
            } else if (name.equals("imageFrame")) {
                list = imageFrames;
            } else if (name.equals("maskFrame")) {
                list = maskFrames;
            } else if (name.equals("image") && "res:icon".equals(((org.w3c.dom.Element) n).getAttribute("src"))) {
                list = stickerFrames;
            }
            if (list != null) {
                FrameNode frame = new FrameNode();
                frame.node = n;
                frame.posX = (float) app.pelredor.PrintCatalog.number(((org.w3c.dom.Element) n).getAttribute("x"));
                frame.posY = (float) app.pelredor.PrintCatalog.number(((org.w3c.dom.Element) n).getAttribute("y"));
                list.add(frame);
            }
        }
    }
}
