package app.config;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * A long sticker being made: its page files, the photos it needs, and per page the photo placed in
 * each frame (null for an empty frame).
 */
public class LongStickerData implements Serializable {
    public ArrayList<String> pages = new ArrayList<String>();
    public int imageCount;
    public ArrayList<ArrayList<ImageItem>> selectedFrames = new ArrayList<ArrayList<ImageItem>>();

    // Read by the cart, coupon and payment screens (cart2).
    public int id;
    public int sheetCount;
    public String designId = "";
}
