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
}
