/*
 * Robolectric test of CalendarDb: saving under index 0 inserts a row, returns its index and writes
 * it into productId. findCalendar returns null for an index with no row. Saving under an existing
 * index overwrites that row.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calendar.CalendarProduct;

@RunWith(RobolectricTestRunner.class)
public class CalendarDbTest {

    @Test
    public void aCalendarPutInTheCartIsFoundUnderItsRow() {
        Context context = RuntimeEnvironment.getApplication();
        CalendarDb db = new CalendarDb(context);
        CalendarProduct calendar = new CalendarProduct();
        calendar.productCode = 22;
        calendar.title = "우리 가족";
        // Index 0 asks for a new row.
        long idx = db.saveCalendar(0, calendar);
        assertEquals(idx, calendar.productId);

        CalendarProduct found = db.findCalendar(idx);
        assertEquals(22, found.productCode);
        assertEquals("우리 가족", found.title);
        assertEquals(idx, found.productId);
        assertNull(db.findCalendar(idx + 100));

        found.title = "바뀐 제목";
        // Saving under an existing index returns the same index, and the next lookup shows the new
        // title.
        assertEquals(idx, db.saveCalendar(idx, found));
        assertEquals("바뀐 제목", db.findCalendar(idx).title);
    }
}
