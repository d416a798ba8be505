package calendar;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import java.util.Vector;

import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.newcalendar.CalendarPage;

/**
 * A calendar being made or in the cart. productCode is the product (21..34, see CalendarUtils),
 * design the chosen design, backgrounds the files of each page, pages the photo of each slot of
 * each page (null for an empty slot). calendarType is "S8" for calendars of the S8 line.
 */
public class CalendarProduct implements Serializable {

    public int productId;
    /** productId, as the order form names the calendar's picture by it. */
    public int id;
    public int productCode;
    public String calendarType = "";
    public String title = "";
    public String designId = "";
    public CalendarDesign design;
    public String productOption = "";
    public int startYear;
    public int startMonth = 1;
    public int pageCount;
    public int imageLimit;
    public int fixedPrice;
    public int quantity;
    public int gridIcon;
    public ArrayList<CalendarBackground> backgrounds = new ArrayList<>();
    public ArrayList<ArrayList<CalendarImage>> pages = new ArrayList<>();

    /**
     * The pages of the calendar read from their files. With reset, or when none are set yet, the
     * page files are taken anew from the design (one per design page, in order); each page gets
     * the photos of its slots. pageCount becomes the number of pages and imageLimit the number of
     * photo slots on the pages the photo picker shows.
     */
    public Vector<CalendarPage> buildPages(Context context, boolean reset) {
        if ((reset || backgrounds.isEmpty()) && design != null) {
            backgrounds.clear();
            for (CalendarDesign.Page page : design.pages) {
                CalendarBackground bg = new CalendarBackground();
                bg.backgroundFile = page.backgroundFile;
                bg.layoutFile = page.layoutFile;
                bg.gridFile = page.gridFile;
                bg.label = page.label;
                bg.pageType = CalendarDesign.pageType(page.label);
                backgrounds.add(bg);
            }
        }
        Vector<CalendarPage> result = new Vector<>();
        for (CalendarBackground bg : backgrounds) {
            CalendarPage page = new CalendarPage(bg);
            if (result.size() < pages.size()) {
                page.photos = pages.get(result.size());
            }
            result.add(page);
        }
        pageCount = result.size();
        // the pages the photo picker offers: all of an S8 calendar's; else all but the last, or of
        // the two-sided products the cover and the first side of each later pair
        boolean twoSided = !calendarType.equals("S8") && (productCode >= 21 && productCode <= 24
                || productCode == 27 || productCode == 33);
        int shown = calendarType.equals("S8") ? pageCount : twoSided ? pageCount / 2 : pageCount - 1;
        imageLimit = 0;
        for (int i = 0; i < shown; i++) {
            imageLimit += result.get(twoSided && i > 0 ? i * 2 - 1 : i).slots.size();
        }
        return result;
    }

    /** The photo of every slot of every page, in page order (null for an empty slot). */
    public ArrayList<CalendarImage> getPhotos() {
        ArrayList<CalendarImage> photos = new ArrayList<>();
        for (ArrayList<CalendarImage> page : pages) {
            photos.addAll(page);
        }
        return photos;
    }

    /** The first day of the calendar's first month. */
    public Date getStartDate() {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(startYear, startMonth - 1, 1);
        return start.getTime();
    }

    // Read by the cart, coupon and payment screens.
    public int paperIndex;
    /** S8 calendars: the code that replaces the DD/CC prefix of the product code ("" for none). */
    public String specialCode = "";

}
