/*
 * Tests DesignPackageLoader. It maps sticker-type codes to server folder names, where several
 * types can share a folder. It also parses package XML into items that keep each entry's file name
 * and version.
 */
package design;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import fenralix.app.dicabook.DesignPackage;

@RunWith(RobolectricTestRunner.class)
public class DesignPackageLoaderTest {

    @Test
    public void stickerTypesShareTheirServerFolders() {
        // Types 8, 10 and 13 each get their own folder, while type 1 uses the plain sticker
        // folder.
        assertEquals("custom_sticker_s1", DesignPackageLoader.folder(8));
        assertEquals("tincase_s1", DesignPackageLoader.folder(10));
        assertEquals("magnet_s1", DesignPackageLoader.folder(13));
        assertEquals("sticker_s1", DesignPackageLoader.folder(1));
    }

    @Test
    public void packageEntriesKeepFileAndVersion() throws Exception {
        // parse takes the XML as a string, not a stream.
        DesignPackage designPackage = DesignPackageLoader.parse("<package><entry code=\"a\" file=\"mask.png\" version=\"3\"/><entry code=\"b\" file=\"index.png\"/></package>");
        assertEquals(2, designPackage.items.size());
        assertEquals("mask.png", designPackage.items.get(0).fileName);
        assertEquals(3, designPackage.items.get(0).version);
        // An entry without a version attribute gets version 0.
        assertEquals(0, designPackage.items.get(1).version);
    }
}
