package photocard;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import callback.CalendarData;

/**
 * A set of photo cards being made (extra "card"): the card design (id, name), the layout files of
 * its cards (xmlNames), one entry per card (templates: layout file, background, copies) and the
 * picked photos in card order.
 */
public class PhotoCardSet implements Serializable {
    public String id = "";
    public String name = "";
    public int imageCount = 1;
    public ArrayList<String> xmlNames = new ArrayList<>();
    public ArrayList<CalendarData> templates = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();

    // Read by the cart, coupon and payment screens (cart2).
    public int glossType;
}
