package io.selvedex.sdk.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.selvedex.sdk.domain.model.ActionHistory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionHistoryDatabaseTest {
    private ActionHistoryDatabase database;

    @Before
    public void setUp() {
        database = new ActionHistoryDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        database.close();
    }

    @Test
    public void storedRowsAreReadBackByActionType() throws Exception {
        database.insertActionHistory("h1", "click", "{\"a\":1}", 100L, "c1", 2, "s1", "10", "null", false, true);
        database.insertActionHistory("h2", "open", "{}", 200L, "c2", 1, "s2", "20", "g2", true, false);

        List<ActionHistory> clicks = database.queryActionHistory(Collections.singletonList("click"));
        assertEquals(1, clicks.size());
        ActionHistory click = clicks.get(0);
        assertEquals("h1", click.historyId);
        assertEquals("{\"a\":1}", click.contents);
        assertEquals(100L, click.timeStamp);
        assertNull(click.groupCode);
        assertFalse(click.isServerSynced);
        assertTrue(click.isRead);

        assertEquals(2, database.queryActionHistory(Arrays.asList("click", "open")).size());
        assertTrue(database.queryActionHistory(Collections.singletonList("purchase")).isEmpty());
    }

    @Test
    public void onlySyncedRowsAreDeletedAndTimed() throws Exception {
        assertEquals(0L, database.getLastServerTimeStamp());
        database.insertActionHistory("h1", "click", "{}", 100L, "c", 1, "s", "1", "g", false, false);
        database.insertActionHistory("h2", "click", "{}", 300L, "c", 1, "s", "1", "g", true, false);

        assertEquals(300L, database.getLastServerTimeStamp());
        database.deleteActionHistory(100L, "h1");
        database.deleteActionHistory(300L, "h2");

        List<ActionHistory> left = database.queryActionHistory(Collections.singletonList("click"));
        assertEquals(1, left.size());
        assertEquals("h1", left.get(0).historyId);
    }
}
