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
 * they are one list object. A slot is Slot {posX, posY: its position; width, height: its size}.
 * NOTE (booksb2): simplebook/probook DicaBookSelectImageActivity pass slot posX/posY where the base
 * screen passes frames' width/height (ImageUtils.minPixelWidth/Height's frame size): a wrong-name
 * slip their owner should point at width/height. No caller shows the page file these are read
 * from, so no loader is written yet.
 */
public class BookPage implements Serializable {

    public static class Slot implements Serializable {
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
}
