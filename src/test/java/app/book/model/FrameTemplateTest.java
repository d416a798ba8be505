/*
 * Checks that FrameTemplate parses a design file's page size and its background, slot, imageFrame
 * and icon children into lists. An unreadable path leaves no slots and a zero height.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FrameTemplateTest {

    @Test
    public void readsSlotsBackgroundsAndIconsOfThePage() throws Exception {
        // A temporary file is used because FrameTemplate takes a file path, not XML text.
        File file = File.createTempFile("metal", ".xml");
        Files.write(file.toPath(), ("<design><page width=\"1200\" height=\"900\">"
                + "<background x=\"0\" y=\"0\" width=\"1200\" height=\"900\" filename=\"m.png\"/>"
                + "<slot x=\"100\" y=\"100\" width=\"400\" height=\"500\"/>"
                + "<imageFrame x=\"600\" y=\"100\" width=\"400\" height=\"x\"/>"
                + "<icon x=\"5\" y=\"6\" width=\"7\" height=\"8\" name=\"heart\"/>"
                + "</page></design>").getBytes(StandardCharsets.UTF_8));
        FrameTemplate template = new FrameTemplate(file.getPath());
        assertEquals(1200f, template.width, 0f);
        // The slot and imageFrame elements both land in slots, in document order, so the
        // imageFrame is at index 1.
        assertEquals(2, template.slots.size());
        // a size that is not a number reads as 0
        assertEquals(0f, template.slots.get(1).height, 0f);
        assertEquals("m.png", template.backgrounds.get(0).fileName);
        assertEquals("heart", template.icons.get(0).name);
    }

    @Test
    public void aMissingFileGivesAnEmptyTemplate() {
        FrameTemplate template = new FrameTemplate("/no/such/file.xml");
        assertEquals(0, template.slots.size());
        assertEquals(0f, template.height, 0f);
    }
}
