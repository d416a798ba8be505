package fenralix.app.longsticker;

import java.io.Serializable;
import java.util.ArrayList;

/** One page of a long sticker: its size and the photo frames on it. */
public class LongStickerPage implements Serializable {

    /** A photo frame of the page, in page units. */
    public static class Frame implements Serializable {
        public float x;
        public float y;
        public float width;
        public float height;
        /** 0 = rectangle, 1 = ellipse. */
        public int shape;
    }

    /** An image layer drawn over the page (its cut-out form). */
    public static class Layer implements Serializable {
        public String imagePath = "";
    }

    public float pageWidth;
    public float pageHeight;
    public ArrayList<Frame> frames = new ArrayList<Frame>();
    public ArrayList<Layer> layers = new ArrayList<Layer>();

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    // ---- The page's design XML, as the upload rebuilds it ----

    /** A photo slot of the page: its imageFrame element in the design and its box, in page units. */
    public static class PageSlot implements Serializable {
        public LongStickerPage page;
        public transient org.w3c.dom.Node frameNode;
        public float left;
        public float top;
        public float width;
        public float height;
    }

    /** A decoration (res:icon image) of the design drawn over or under the photos; its id holds "low" or "high". */
    public static class StickerOverlay implements Serializable {
        public transient org.w3c.dom.Node node;
    }

    /** A decoration file of the page (downloaded from the icon folder). */
    public static class Icon implements Serializable {
        public String iconName = "";
    }

    /** False when the page's design file could not be found. */
    public boolean designFound;
    /** Position of the page in its product, from 0. */
    public int pageIndex;
    /** Copies of the page printed (its faces; each one is a preview of the same page). */
    public int count = 1;
    /** The design XML of the page and its page element. */
    public transient org.w3c.dom.Document document;
    public transient org.w3c.dom.Node pageNode;
    public ArrayList<PageSlot> slots = new ArrayList<PageSlot>();
    /** The photos placed in the slots, one entry per slot, null where empty. */
    public ArrayList<app.mivavex.page.ImageItem> images = new ArrayList<app.mivavex.page.ImageItem>();
    public ArrayList<StickerOverlay> overlays = new ArrayList<StickerOverlay>();
    /** The page's background and decoration files, and the file name its rendered image is saved under. */
    public String backgroundName = "";
    public ArrayList<Icon> icons = new ArrayList<Icon>();
    public String imageName = "";
}
