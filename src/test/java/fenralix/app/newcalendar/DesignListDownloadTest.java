package fenralix.app.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.storage.StoragePaths;

/** The calendar design list downloaded from the shop's host, answered by the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class DesignListDownloadTest {

    @Test
    public void theServersDesignListFillsTheDesigns() {
        DesignList list = new DesignList(RuntimeEnvironment.getApplication());
        assertTrue(new File(StoragePaths.calendarDir + DesignList.LIST_FILE).isFile());
        assertEquals(2, list.designs.size());
        assertEquals("CAL01", list.designs.get(0).designId);
        assertEquals("cal01_cover.xml", list.designs.get(0).pages.get(0).backgroundFile);
        assertEquals(1, list.forProduct("6x8").size());
    }
}
