/*
 * Tests that CalendarProduct turns a design's page list into CalendarPage objects by reading the
 * XML files written into the calendar storage folders before each test. files() writes one
 * background file with a page size, a background image and a sticker. It also writes a layout with
 * two frames and an icon, and a layout with a single full-page frame. The tests check the page
 * count, the number of photos asked for under different product codes and types, and how each
 * month page is assembled. They also check that a reset-free build reuses the kept backgrounds and
 * that a page whose files don't exist builds empty.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import app.storage.StoragePaths;
import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.newcalendar.CalendarPage;

@RunWith(RobolectricTestRunner.class)
public class CalendarProductTest {

    /**
     * The file path is dir and name joined with no separator added between them. The folder is
     * created first, so the write also works on a fresh storage root.
     */
    static void write(String dir, String name, String text) throws IOException {
        new File(dir).mkdirs();
        try (FileWriter out = new FileWriter(dir + name)) {
            out.write(text);
        }
    }

    /**
     * Fills one design page entry from its label and its layout, background and grid file names.
     * The tests pass an empty grid name for pages that have no grid.
     */
    static CalendarDesign.Page page(String label, String layout, String background, String grid) {
        CalendarDesign.Page page = new CalendarDesign.Page();
        page.label = label;
        page.layoutFile = layout;
        page.backgroundFile = background;
        page.gridFile = grid;
        return page;
    }

    @Before
    public void files() throws IOException {
        // The background page is 1200 by 900 and carries the background picture plus one sticker.
        // Every page in these tests takes its default width and background file name from here.
        write(StoragePaths.calendarBackgroundDir, "t_bg.xml", "<doc><book><page width=\"1200\" height=\"900\">"
                + "<image type=\"background\" filename=\"t_bg.jpg\"/>"
                + "<image type=\"icon\" id=\"star\" filename=\"star.png\" x=\"5\" y=\"6\" width=\"7\" height=\"8\"/>"
                + "</page></book></doc>");
        // Two frames side by side, at x 10 and x 400, plus the icon that ends up first in a month
        // page's icons.
        write(StoragePaths.calendarLayoutDir, "t_two.xml", "<doc><book><page width=\"1000\" height=\"800\">"
                + "<imageFrame id=\"a\" x=\"10\" y=\"20\" width=\"300\" height=\"200\"/>"
                + "<imageFrame id=\"b\" x=\"400\" y=\"20\" width=\"300\" height=\"200\"/>"
                + "<image type=\"icon\" id=\"calendar_gridicon\" filename=\"mark.png\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/>"
                + "</page></book></doc>");
        // Has no doc wrapper around book, unlike the other two files, so the reader is exercised
        // on both shapes; its single frame covers the whole 1000 by 800 page.
        write(StoragePaths.calendarLayoutDir, "t_one.xml", "<book><page width=\"1000\" height=\"800\">"
                + "<imageFrame x=\"0\" y=\"0\" width=\"1000\" height=\"800\"/></page></book>");
    }

    @Test
    public void pagesAreReadFromTheDesignsFiles() {
        Context context = RuntimeEnvironment.getApplication();
        CalendarProduct calendar = new CalendarProduct();
        calendar.design = new CalendarDesign();
        calendar.design.pages.add(page("cover", "t_one.xml", "t_bg.xml", ""));
        calendar.design.pages.add(page("01A", "t_two.xml", "t_bg.xml", "grid.png"));
        calendar.design.pages.add(page("01B", "t_two.xml", "t_bg.xml", ""));

        // With reset true, the pages are rebuilt from the design's list and the page count and
        // image limit are recomputed. The frames are 1 + 2 + 2; leaving out the last page gives 1
        // + 2 = 3.
        Vector<CalendarPage> pages = calendar.buildPages(context, true);
        assertEquals(3, pages.size());
        assertEquals(3, calendar.pageCount);
        // the photos the picker takes: the slots of the pages it shows, all but the last
        assertEquals(3, calendar.imageLimit);
        calendar.productCode = 23; // two-sided: the cover and the first side of each later pair
        // Each build recomputes the limit from the current product code and type, so one calendar
        // object can be rebuilt under several settings.
        calendar.buildPages(context, true);
        assertEquals(1, calendar.imageLimit);
        calendar.calendarType = "S8"; // every page
        calendar.buildPages(context, true);
        // Every page counted: 1 + 2 + 2 = 5.
        assertEquals(5, calendar.imageLimit);

        CalendarPage month = pages.get(1);
        // Month pages come out as type 8 and the cover as type 1, as checked for pages.get(0)
        // below.
        assertEquals(8, month.pageType);
        assertEquals(1000f, month.getWidth(), 0f);
        // The width comes from the layout file (1000) and the default width from the background
        // file (1200).
        assertEquals(1200f, month.getDefaultWidth(), 0f);
        assertEquals("t_bg.jpg", month.getBackgroundFile());
        // The second slot is frame b, copied with its x of 400 and its height of 200.
        assertEquals(400f, month.slots.get(1).x, 0f);
        assertEquals(200f, month.slots.get(1).height, 0f);
        assertEquals("star.png", month.stickers.get(0).fileName);
        // the layout's icon, then the grid over the whole page
        assertEquals("calendar_gridicon", month.icons.get(0).iconKey);
        assertEquals("grid.png", month.icons.get(1).fileName);
        // The grid icon takes the layout page's width, 1000, not the background's 1200.
        assertEquals(1000f, month.icons.get(1).width, 0f);
        assertEquals(1, pages.get(0).pageType);
    }

    @Test
    public void withoutResetThePagesKeptWithTheCalendarAreUsed() {
        Context context = RuntimeEnvironment.getApplication();
        CalendarProduct calendar = new CalendarProduct();
        calendar.design = new CalendarDesign();
        calendar.design.pages.add(page("cover", "t_one.xml", "t_bg.xml", ""));
        CalendarBackground kept = new CalendarBackground();
        kept.layoutFile = "t_two.xml";
        kept.backgroundFile = "t_bg.xml";
        kept.pageType = 9;
        calendar.backgrounds.add(kept);

        // With reset false, the design's cover is ignored and the page is built from the
        // background kept on the calendar.
        Vector<CalendarPage> pages = calendar.buildPages(context, false);
        assertEquals(1, pages.size());
        // The page holds the kept object itself, not a copy, and its two slots come from the kept
        // t_two.xml.
        assertSame(kept, pages.get(0).background);
        assertEquals(2, pages.get(0).slots.size());
        // Resetting discards the kept background and uses the design's cover, whose t_one.xml has
        // a single frame.
        assertEquals(1, calendar.buildPages(context, true).get(0).slots.size());
    }

    @Test
    public void aPageWhoseFilesAreMissingHasNoSlots() {
        CalendarBackground missing = new CalendarBackground();
        missing.layoutFile = "none.xml";
        missing.backgroundFile = "none.xml";
        // Building from files that don't exist does not throw: the result has no slots, zero width
        // and an empty background name.
        CalendarPage page = new CalendarPage(missing);
        assertEquals(0, page.slots.size());
        assertEquals(0f, page.getWidth(), 0f);
        assertEquals("", page.getBackgroundFile());
    }
}
