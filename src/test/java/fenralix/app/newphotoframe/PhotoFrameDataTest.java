/*
 * Tests that PhotoFrameData reads a frame XML from StoragePaths.frameXmlDir. Each test parses one
 * file holding both a page background image and a layer image. The number passed to the
 * constructor decides which becomes the background and whether the margin is read: 41 takes the
 * page image with no margin, 1 the layer image with a margin. The directory field is static, so
 * setup points it at a fresh temp folder and teardown restores it.
 */
package fenralix.app.newphotoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
public class PhotoFrameDataTest {

    private String savedDir;
    private File dir;

    @Before
    public void useTempDir() throws Exception {
        savedDir = StoragePaths.frameXmlDir;
        dir = Files.createTempDirectory("frame").toFile();
        StoragePaths.frameXmlDir = dir.getPath() + "/";
        // One 800x1000 page with a single image frame whose y is 150, and a margin whose bleed is
        // 3; the assertions below read back these values.
        Files.write(new File(dir, "f.xml").toPath(), ("<root><book><page width=\"800\" height=\"1000\">"
                + "<imageFrame x=\"100\" y=\"150\" width=\"600\" height=\"700\"/>"
                + "<image type=\"background\" filename=\"cp_bg.png\" x=\"0\" y=\"0\" width=\"800\" height=\"1000\"/>"
                + "<margin bleed=\"3\" left=\"1\" top=\"2\" right=\"3\" bottom=\"4\"/>"
                + "<layers><layer><image filename=\"line_bg.png\"/></layer></layers>"
                + "</page></book></root>").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restore() {
        StoragePaths.frameXmlDir = savedDir;
    }

    @Test
    public void cpFramesTakeTheBackgroundImage() {
        PhotoFrameData data = new PhotoFrameData(null, 41, "f.xml");
        assertEquals("cp_bg.png", data.getBackgroundFilename());
        assertEquals(1, data.imageFrames.size());
        assertEquals(150f, data.imageFrames.get(0).top, 0f);
        assertEquals(800f, data.getPageWidth(), 0f);
        assertNull(data.margin);
    }

    @Test
    public void lineFramesTakeTheLayerImageAndTheMargin() {
        PhotoFrameData data = new PhotoFrameData(null, 1, "f.xml");
        assertEquals("line_bg.png", data.getBackgroundFilename());
        assertNotNull(data.margin);
        // The margin's bleed attribute of 3 lands in the first slot of bleedMargins.
        assertEquals(3f, data.margin.bleedMargins[0], 0f);
    }

    @Test
    public void aMissingFileGivesNoBackground() {
        // No file by this name is written, so the data comes back empty (no background, a page
        // height of 0) instead of the constructor throwing.
        PhotoFrameData data = new PhotoFrameData(null, 1, "none.xml");
        assertNull(data.getBackgroundFilename());
        assertEquals(0f, data.getPageHeight(), 0f);
    }
}
