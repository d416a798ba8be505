/*
 * Tests PageLayoutParser against small layout XML files written into a temporary directory. Before
 * each test, the static StoragePaths.transPhotocardXmlDir is pointed at that directory, and after
 * each test it is set back. Each test builds a parser from a file name and checks what it read.
 * One test reads the first page of a two-book file, one reads a page without a background, and one
 * names a file that does not exist.
 */
package fenralix.app.transparentphotocard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.storage.StoragePaths;
import callback.CalendarData;

@RunWith(RobolectricTestRunner.class)
public class PageLayoutParserTest {

    /**
     * Holds the static path's earlier value so restore() can put it back; otherwise later tests
     * would keep reading from this temp directory.
     */
    private String savedDir;
    private File dir;

    @Before
    public void useTempDir() throws Exception {
        savedDir = StoragePaths.transPhotocardXmlDir;
        dir = Files.createTempDirectory("card").toFile();
        // Ends in a slash so that a bare file name such as c1.xml, added to it, names a file
        // inside the temp directory.
        StoragePaths.transPhotocardXmlDir = dir.getPath() + "/";
    }

    @After
    public void restore() {
        StoragePaths.transPhotocardXmlDir = savedDir;
    }

    private void write(String name, String xml) throws Exception {
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheFirstPageOfTheFirstBook() throws Exception {
        // Two books and two pages: only the first book's first page is expected to count (540x860,
        // one frame, one icon). The second page's frame and the 9x9 page would otherwise raise the
        // frame count or change the size.
        write("c1.xml", "<root><book>"
                + "<page width=\"540\" height=\"860\">"
                + "<image src=\"res:background\" filename=\"bg1.png\" x=\"0\" y=\"0\" width=\"540\" height=\"860\"/>"
                + "<imageFrame x=\"10\" y=\"20\" width=\"300\" height=\"400\"/>"
                + "<image src=\"res:icon\" id=\"i1\" filename=\"star.png\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/>"
                + "<image src=\"res:background\" filename=\"bg2.png\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>"
                + "</page><page width=\"1\" height=\"1\"><imageFrame x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></page>"
                + "</book><book><page width=\"9\" height=\"9\"/></book></root>");
        CalendarData cover = new CalendarData();
        cover.code = "TC1";
        cover.xmlFileName = "c1.xml";
        cover.backgroundFileName = "old.png";
        // The cover supplies the code and xml name, 3 becomes the index, and null is passed as the
        // first argument.
        PageLayoutParser parser = new PageLayoutParser(null, cover, 3);

        assertTrue(parser.loaded);
        assertEquals(540f, parser.getWidth(), 0f);
        assertEquals(860f, parser.getHeight(), 0f);
        assertEquals(1, parser.frames.size());
        assertEquals(300f, parser.frames.get(0).width, 0f);
        // The icon comes from the image whose src is res:icon; the res:background images do not
        // join the icons.
        assertEquals("star.png", parser.icons.get(0).fileName);
        // the last background image wins and replaces the copied name
        assertEquals("bg2.png", parser.backgroundFileName);
        assertEquals("TC1", parser.code);
        assertEquals(3, parser.index);
    }

    @Test
    public void withoutABackgroundTheLayoutIsNotLoaded() throws Exception {
        write("c2.xml", "<root><book><page width=\"5\" height=\"6\">"
                + "<imageFrame x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></page></book></root>");
        // This form takes only the file name, with no cover.
        PageLayoutParser parser = new PageLayoutParser(null, "c2.xml");
        // loaded stays false without a background image, yet the page's frame is still collected,
        // as the next line checks.
        assertFalse(parser.loaded);
        assertEquals(1, parser.frames.size());
    }

    @Test
    public void aMissingFileLeavesEverythingEmpty() {
        // No file was written, so nothing is read: no exception, zero size and no frames.
        PageLayoutParser parser = new PageLayoutParser(null, "none.xml");
        assertFalse(parser.loaded);
        assertEquals(0f, parser.getWidth(), 0f);
        assertEquals(0, parser.frames.size());
    }
}
