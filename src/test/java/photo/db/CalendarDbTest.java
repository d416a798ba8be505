package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.storage.StoragePaths;

import calendar.CalendarProduct;
import fenralix.app.R;
import fenralix.app.calendar.CalendarSelectLargeActivity;

@RunWith(RobolectricTestRunner.class)
public class CalendarDbTest {

    /**
     * The large calendar's list shows the shop's calendar designs (its design list, fetched from
     * the server), seeded once. No menu item opens the screen (the cover screen goes back to it):
     * it starts after the main screen's start-up.
     */
    @Test
    public void theLargeCalendarsListShowsTheShopsDesignsOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(context); // as the main screen does on start
        for (int opened = 0; opened < 2; opened++) {
            Activity screen = Robolectric.buildActivity(CalendarSelectLargeActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ListAdapter list = ((ListView) screen.findViewById(R.id.listDesign)).getAdapter();
            assertEquals(3, list.getCount());
            assertEquals("Simple white CAL01", list.getItem(0));
            assertEquals("Green leaves CAL02", list.getItem(1));
            assertEquals("Green leaves CAL03", list.getItem(2));
        }
    }

    @Test
    public void aCalendarPutInTheCartIsFoundUnderItsRow() {
        Context context = RuntimeEnvironment.getApplication();
        CalendarDb db = new CalendarDb(context);
        CalendarProduct calendar = new CalendarProduct();
        calendar.productCode = 22;
        calendar.title = "우리 가족";
        long idx = db.saveCalendar(0, calendar);
        assertEquals(idx, calendar.productId);

        CalendarProduct found = db.findCalendar(idx);
        assertEquals(22, found.productCode);
        assertEquals("우리 가족", found.title);
        assertEquals(idx, found.productId);
        assertNull(db.findCalendar(idx + 100));

        found.title = "바뀐 제목";
        assertEquals(idx, db.saveCalendar(idx, found));
        assertEquals("바뀐 제목", db.findCalendar(idx).title);
    }
}
