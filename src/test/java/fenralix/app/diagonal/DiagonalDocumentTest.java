/*
 * Reads a diagonal frame layout from a small XML file written into a temporary directory. That
 * directory is swapped into the shared StoragePaths.diagonalLayoutDir before each test and put
 * back after.
 */
package fenralix.app.diagonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class DiagonalDocumentTest {

    /**
     * Holds the static directory so that later tests in the same run see the original path.
     */
    private String savedDir;

    @Before
    public void useTempDir() throws Exception {
        savedDir = StoragePaths.diagonalLayoutDir;
        File dir = Files.createTempDirectory("diagonal").toFile();
        StoragePaths.diagonalLayoutDir = dir.getPath() + "/";
        // The layers element sits between the two frames, but both frames must still be read; the
        // page's background image gives backgroundFileName.
        Files.write(new File(dir, "d.xml").toPath(), ("<root><book><page width=\"600\" height=\"400\">"
                + "<image type=\"background\" filename=\"bg.png\"/>"
                + "<imageFrame x=\"10\" y=\"20\" width=\"200\" height=\"300\"/>"
                + "<layers><layer id=\"low1\"/><layer id=\"high1\"/></layers>"
                + "<imageFrame x=\"300\" y=\"20\" width=\"200\" height=\"300\"/>"
                + "</page></book></root>").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restore() {
        StoragePaths.diagonalLayoutDir = savedDir;
    }

    @Test
    public void readsFramesLayersAndBackgroundOfTheFirstPage() {
        DiagonalDocument page = new DiagonalDocument("d.xml", null);
        assertEquals(2, page.frames.size());
        // Index 1 is the frame after the layers, at x 300.
        assertEquals(300f, page.frames.get(1).x, 0f);
        assertEquals("high1", page.layers.get(1).id);
        assertEquals("bg.png", page.backgroundFileName);
    }

    @Test
    public void aMissingLayoutLeavesThePageEmpty() {
        // A file absent from the directory gives no root and an empty frame list instead of an
        // exception.
        DiagonalDocument page = new DiagonalDocument("none.xml", null);
        assertNull(page.root);
        assertEquals(0, page.frames.size());
    }
}
