/*
 * Tests CalendarUtils' lookups from a calendar product code to its size key, display name and
 * paper orientation, including codes outside the calendar range.
 */
package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {

    @Test
    public void aCalendarCodeNamesItsSize() {
        // Neighbouring codes can map to the same size with a different suffix, such as D or S.
        assertEquals("8x6", CalendarUtils.productKey(21));
        assertEquals("11x8D", CalendarUtils.productKey(22));
        assertEquals("11x8S", CalendarUtils.productKey(32));
        assertEquals("20x28", CalendarUtils.productKey(34));
        assertEquals("탁상 스탠다드", CalendarUtils.productName(21));
    }

    @Test
    public void codesOutsideTheCalendarsHaveNoSize() {
        // Codes just below 21 and just above 34 are outside the table, so index returns -1.
        assertEquals(-1, CalendarUtils.index(20));
        assertEquals(-1, CalendarUtils.index(35));
        assertEquals("", CalendarUtils.productKey(3));
        // A code outside the table has an empty size key yet still reports landscape.
        assertEquals("landscape", CalendarUtils.orientation(3));
    }

    @Test
    public void theOrientationFollowsThePaperSize() {
        assertEquals("landscape", CalendarUtils.orientation(21));
        // Orientation varies by code rather than by code order, as 25 and 26 show.
        assertEquals("portrait", CalendarUtils.orientation(25));
        assertEquals("portrait", CalendarUtils.orientation(31));
        assertEquals("portrait", CalendarUtils.orientation(33));
        assertEquals("landscape", CalendarUtils.orientation(26));
    }
}
