package fenralix.app.sticker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One sticker sheet (page) of a sticker product: its size and the photo frames on it.
 */
public class StickerItem implements Serializable {

    /** A photo frame on the sheet, in the sheet's units. */
    public static class Frame implements Serializable {
        public float left;
        public float top;
        public float width;
        public float height;
        /** 0 = rectangle, 1 = ellipse. */
        public int shape;
    }

    /** A cut-out form of the sheet: the image drawn over it. */
    public static class Form implements Serializable {
        public String imagePath = "";
    }

    /** An image placed on the sheet (its first one is the sheet's tab icon). */
    public static class Icon implements Serializable {
        public String fileName = "";
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public int width;
    public int height;
    public String xmlFile = "";
    public String backgroundFile = "";
    public ArrayList<Frame> frames = new ArrayList<Frame>();
    public ArrayList<Icon> objects = new ArrayList<Icon>();
    public ArrayList<Form> forms = new ArrayList<Form>();

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
