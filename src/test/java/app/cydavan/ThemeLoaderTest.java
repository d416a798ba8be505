/*
 * Checks that ThemeLoader.startMonths lists twelve DateRange start months, beginning with the
 * month after the given day.
 */
package app.cydavan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;

import app.book.model.DateRange;

public class ThemeLoaderTest {

    @Test
    public void startMonthsRunFromNextMonthForAYear() {
        Calendar today = Calendar.getInstance();
        // A November day makes December the first start month and January of the following year
        // the second, so the year rollover is covered.
        today.set(2026, Calendar.NOVEMBER, 20);
        ArrayList<DateRange> ranges = ThemeLoader.startMonths(today);
        assertEquals(12, ranges.size());
        assertEquals(2026, ranges.get(0).startYear);
        assertEquals(12, ranges.get(0).startMonth);
        // 15 months from December 2026 end in February 2028
        assertEquals(2026, ranges.get(0).endYear);
        assertEquals(2028, ranges.get(0).currentYear);
        assertEquals(2027, ranges.get(1).startYear);
        assertEquals(1, ranges.get(1).startMonth);
        assertEquals(11, ranges.get(11).startMonth);
    }
}
