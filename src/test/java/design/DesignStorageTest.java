/*
 * Tests DesignStorage. It reads a design list XML into BookItem objects and derives the local path
 * where a design's archive is stored.
 */
package design;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

@RunWith(RobolectricTestRunner.class)
public class DesignStorageTest {

    @Test
    public void readsOneDesignPerElementWithItsFiles() throws Exception {
        // The second design has no thumbnail or archive, so the reader must accept missing
        // attributes.
        String xml = "<list><design code=\"T1\" title=\"Blue\" size=\"NU1\" price=\"15000\" thumbnail=\"http://h/t1.jpg\""
                + " archive=\"http://h/a/t1.zip\"/><design code=\"T2\" title=\"Red\" size=\"NU2\" price=\"18000\"/></list>";
        ArrayList<BookItem> designs = DesignStorage.readDesigns(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(2, designs.size());
        assertEquals("T1", designs.get(0).code);
        assertEquals("NU1", designs.get(0).bookSize);
        // The archive URL becomes the first of the design's files.
        assertEquals("http://h/a/t1.zip", designs.get(0).designFiles.get(0).archiveUrl);
        assertEquals("Red", designs.get(1).title);
        // The price attribute is read as an integer.
        assertEquals(18000, designs.get(1).price);
    }

    @Test
    public void archiveIsKeptUnderItsFileNameInTheTumblerFolder() {
        // The local path is the tumbler folder plus the last segment of the URL.
        assertEquals(StoragePaths.tumblerDir + "t1.zip", DesignStorage.getArchivePath("http://h/a/t1.zip"));
    }
}
