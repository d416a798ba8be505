package canvas;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * A canvas frame's saved record (cart type 20; the canvas editor gets it as an extra): its
 * product code (category), title, size (shown) and size code (coupons),
 * option, price, page count and theme code (the order's product and content info), its frame
 * type and design xml name (the canvas xml under /download/canvas/xml/) and its photos.
 */
public class AnimalBookInfo implements Serializable {
    /** The product code the item is named by (ImageUtils.getDisplayName). */
    public String category;
    public String title;
    public String size;
    public String sizeCode;
    public Option option;
    public int price;
    public int pageCount;
    public String themeCode;
    public int frameType;
    public String xmlName;
    public ArrayList<ImageItem> photos = new ArrayList<ImageItem>();

    public static class Option implements Serializable {
        public String name;
    }

    /** The canvas design this frame was made from (its frame type and design xml), with this frame's photos in its slots. */
    public fenralix.app.canvas.CanvasProject loadCanvasProject(android.content.Context context) {
        fenralix.app.canvas.CanvasProject project = new fenralix.app.canvas.CanvasProject(context, frameType, xmlName);
        project.imageItemList.addAll(photos);
        return project;
    }
}
