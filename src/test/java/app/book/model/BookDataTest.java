/*
 * Checks that BookData, given the path of a layout XML file, counts image frames across every page
 * and takes its page size from the last page.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesOfAllPagesAreCountedAndTheLastPageGivesTheSize() throws IOException {
        // The TemporaryFolder rule deletes this file after the test.
        File xml = folder.newFile("mug.xml");
        try (FileWriter writer = new FileWriter(xml)) {
            writer.write("<root><book>"
                    + "<page width=\"100\" height=\"50\">"
                    + "<imageFrame x=\"0\" y=\"0\" width=\"10\" height=\"10\"/></page>"
                    + "<page width=\"200\" height=\"80\">"
                    + "<imageFrame x=\"1\" y=\"2\" width=\"30\" height=\"40\"/>"
                    + "<imageFrame x=\"5\" y=\"6\" width=\"7\" height=\"8\"/></page>"
                    + "</book></root>");
        }

        // Two pages hold one and two frames, so pageCount is 3, the frame total. The size is the
        // second page's 200 x 80, not the first page's 100 x 50.
        BookData data = new BookData(xml.getPath(), RuntimeEnvironment.getApplication());

        assertEquals(3, data.pageCount);
        assertEquals(200f, data.pageWidth, 0f);
        assertEquals(80f, data.pageHeight, 0f);
        // Frames keep document order, so index 1 is the second page's first frame, with width 30.
        assertEquals(30f, data.imageFrames.get(1).width, 0f);
    }
}
