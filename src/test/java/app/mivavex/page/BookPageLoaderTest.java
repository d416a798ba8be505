/*
 * Checks BookPageLoader on a book layout file. Only the first page of the book element is read.
 * The image whose src is res:background becomes the background node, and the other image elements
 * become image items in order, while text elements are skipped. A missing file leaves the page and
 * background nodes null and no items.
 */
package app.mivavex.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookPageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String xml) throws IOException {
        File file = folder.newFile();
        try (FileWriter out = new FileWriter(file)) {
            out.write(xml);
        }
        return file.getPath();
    }

    @Test
    public void theFirstPageGivesTheBackgroundAndTheOtherImages() throws IOException {
        // The text element between the images and the second page's c.png check that only the
        // first page's image elements become items.
        String path = write("<root><note/><book><page>"
                + "<image src=\"res:background\" filename=\"bg.png\" x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"
                + "<image src=\"icon\" filename=\"a.png\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/>"
                + "<text/>"
                + "<image src=\"icon\" filename=\"b.png\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/>"
                + "</page><page><image src=\"icon\" filename=\"c.png\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/></page>"
                + "</book></root>");
        // A null first argument is accepted, and the id is kept as given.
        BookPageLoader loader = new BookPageLoader(null, "07", path);
        assertEquals("07", loader.bookId);
        assertNotNull(loader.backgroundNode);
        // There are two items, a.png and b.png, because the background image is not counted among
        // them.
        assertEquals(2, loader.imageItems.size());
        assertEquals("a.png", loader.imageItems.get(0).fileName);
        assertEquals("b.png", loader.imageItems.get(1).fileName);
    }

    @Test
    public void aMissingFileLeavesNothingParsed() {
        BookPageLoader loader = new BookPageLoader(null, "01", new File(folder.getRoot(), "none.xml").getPath());
        assertNull(loader.pageNode);
        assertNull(loader.backgroundNode);
        assertEquals(0, loader.imageItems.size());
    }
}
