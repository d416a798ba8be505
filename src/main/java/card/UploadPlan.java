package card;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.mivavex.page.ImageItem;
import callback.CalendarData;
import fenralix.app.transparentphotocard.PageLayoutParser;

/**
 * A set of transparent photo cards being made (extra "card"): the card design (id, paper type),
 * how many sheets, the layout files of its pages (xmlNames) and one page entry per card page
 * (templates: layout file, background, copies), and the picked photos in card order.
 */
public class UploadPlan implements Serializable {
    public String id = "";
    public String name = "";
    public String paperType = "";
    public int sheetCount = 1;
    public int imageCount = 1;
    public ArrayList<String> xmlNames = new ArrayList<>();
    public ArrayList<CalendarData> templates = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The price of the set (won): its design's sale price in the card list. */
    public int price;

    /**
     * The card pages read from their layout files (under StoragePaths.transPhotocardXmlDir), each
     * with the picked photos of its frames in card order (null for a frame left without one).
     */
    public Vector<PageLayoutParser> loadPages(Context context) {
        Vector<PageLayoutParser> pages = new Vector<>();
        int next = 0;
        for (int i = 0; i < templates.size(); i++) {
            PageLayoutParser page = new PageLayoutParser(context, templates.get(i), i);
            page.images.clear();
            for (int j = 0; j < page.frames.size(); j++) {
                page.images.add(next < images.size() ? images.get(next++) : null);
            }
            pages.add(page);
        }
        return pages;
    }
}
