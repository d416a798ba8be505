/*
 * Checks that TumblerLayout reads pageCount and, for each imageFrame, its angle and shape from the
 * layout XML. The shape is the name of the frame's last child element, and it is empty when the
 * frame has no children.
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
public class TumblerLayoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLastShapeChildNamesTheFrameShape() throws IOException {
        File xml = folder.newFile("tumbler.xml");
        try (FileWriter writer = new FileWriter(xml)) {
            writer.write("<root><book><page width=\"300\" height=\"100\">"
                    + "<imageFrame x=\"0\" y=\"0\" width=\"10\" height=\"10\" angle=\"15\"><rect/><ellipse/></imageFrame>"
                    + "<imageFrame x=\"0\" y=\"0\" width=\"10\" height=\"10\" angle=\"0\"/>"
                    + "</page></book></root>");
        }

        TumblerLayout layout = new TumblerLayout(xml.getPath(), RuntimeEnvironment.getApplication());

        // One page element yields a pageCount of 2, so the count is not the number of page
        // elements.
        assertEquals(2, layout.pageCount);
        assertEquals("ellipse", layout.frames.get(0).shape);
        assertEquals(15f, layout.frames.get(0).angle, 0f);
        assertEquals("", layout.frames.get(1).shape);
    }
}
