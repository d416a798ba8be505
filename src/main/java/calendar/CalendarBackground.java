package calendar;

import java.io.Serializable;

/**
 * The files of one page of a calendar: the background XML (calendarBackgroundDir), the layout
 * XML with the photo slots (calendarLayoutDir) and the month grid (calendarGridDir; "" when the
 * page has none). pageType is 1 cover, 8 month front, 9 month back, 3 epilog.
 */
public class CalendarBackground implements Serializable {
    public String backgroundFile = "";
    public String layoutFile = "";
    public String gridFile = "";
    public int pageType;
    /** The page's name in its design: "cover", "01A", "01B", ..., "epilog". */
    public String label = "";
}
