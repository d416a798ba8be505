package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a photo pack as its preview and upload screens draw it, in page units (the screens
 * scale by 2.5 to pixels): the page size, its background layers, its photo slots and the
 * decorations drawn over the photos. Slot photos may have a border (borderWidth, in
 * borderColor) and shape 1 (drawn round); fitToSlot scales the photo's crop to the whole slot.
 */
public class PageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A background image of the page at left/top, width x height. */
    public static class Layer implements Serializable {
        private static final long serialVersionUID = 1L;
        public String path = "";
        public float left, top, width, height;

        public String getPath() {
            return path;
        }
    }

    /** A photo slot of the page: its position (posX, posY) and size. */
    public static class PhotoSlot implements Serializable {
        private static final long serialVersionUID = 1L;
        public float posX, posY, width, height;
    }

    /** An image drawn over the photos at left/top, width x height. */
    public static class Decoration implements Serializable {
        private static final long serialVersionUID = 1L;
        public String path = "";
        public float left, top, width, height;

        public String getPath() {
            return path;
        }
    }

    public float width, height;
    public ArrayList<Layer> layers = new ArrayList<>();
    public ArrayList<PhotoSlot> slots = new ArrayList<>();
    public ArrayList<Decoration> decorations = new ArrayList<>();
    public boolean fitToSlot;
    public float borderWidth;
    public int borderColor;
    public int shape;
}
