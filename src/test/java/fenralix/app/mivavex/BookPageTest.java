/*
 * Covers how a theme page is turned into a BookPage and back into a saved record. CalendarData
 * builds a page from a theme's page file; when the file is missing the page stays unloaded, and
 * read() can then fill it from a parsed XML root element. build() turns the page's photos and
 * labels into an Ixritra record, and the BookPage constructor that takes an Ixritra reads one
 * back. Every test first sets up the storage paths from the application.
 */
package fenralix.app.mivavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.LabelLayer;
import app.mivavex.page.ImageItem;
import app.mivavex.page.Ixritra;

@RunWith(RobolectricTestRunner.class)
public class BookPageTest {

    /**
     * JUnit runs this before each test, so every page below finds the storage paths already set.
     */
    @org.junit.Before
    public void installedThemes() {
        app.storage.StoragePaths.initialize(RuntimeEnvironment.getApplication()); // their table, as the main screen makes it
    }

    @Test
    public void coverAndSpineKindsUseTheThemesCoverFiles() {
        // Types 1 and 12 give the same 8x8 cover file and 14 gives another, so several types share
        // one cover file.
        assertEquals("8x8_insta_cover_daily002.xml", BookPage.fileName("8x8", "daily", 1));
        assertEquals("8x8_insta_cover_daily002.xml", BookPage.fileName("8x8", "daily", 12));
        assertEquals("8x8_insta_cover_daily004.xml", BookPage.fileName("8x8", "daily", 14));
        // The 6x6 theme's file carries the type number itself, with no cover part.
        assertEquals("6x6_insta_daily007.xml", BookPage.fileName("6x6", "daily", 7));
    }

    @Test
    public void aMissingPageFileLeavesThePageUnloaded() {
        // "nothing_here" names no page file, so the constructor keeps the type it was given but
        // reads no size.
        CalendarData page = new CalendarData(RuntimeEnvironment.getApplication(), 7, 0, "nothing_here", 1, 3);
        assertFalse(page.loaded);
        assertEquals(7, page.pageType);
        assertEquals(0, page.getWidth());
    }

    @Test
    public void readsSlotsAndTextBoxesAndBuildsTheSavedRecord() throws Exception {
        String xml = "<page width=\"800\" height=\"600\">"
                + "<image src=\"res:background\" filename=\"bg.png\" x=\"0\" y=\"0\" width=\"800\" height=\"600\"/>"
                + "<imageFrame x=\"10\" y=\"20\" width=\"300\" height=\"200\"/>"
                + "<textFrame x=\"5\" y=\"6\" width=\"100\" height=\"30\" text=\"Hi\" size=\"12\" align=\"right\" color=\"#102030\" group=\"2\"/>"
                + "</page>";
        // The page is first built unloaded, and read() then fills it straight from the parsed root
        // element without any file.
        BookPage page = new CalendarData(RuntimeEnvironment.getApplication(), 7, 0, "nothing_here", 1, 3);
        page.read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        assertTrue(page.loaded);
        assertEquals(800, page.getWidth());
        // The image with a res: source is not counted as an item, so the one item is the
        // imageFrame, which is 300 wide.
        assertEquals(1, page.items.size());
        assertEquals(300f, page.items.get(0).width, 0f);
        BookPage.PageField field = page.fields.get(0);
        assertEquals("Hi", field.text);
        assertEquals(Paint.Align.RIGHT, field.align);
        assertEquals(2, field.groupId);
        // With colour #102030, the assertions expect strokeWidth to come out as 0x10 and
        // shadowColor as 0x30.
        field.updateColor();
        assertEquals(0x10, field.strokeWidth);
        assertEquals(0x30, field.shadowColor);

        ImageItem photo = new ImageItem();
        page.images.add(photo);
        // images and imageItems are the same list, so a photo added through either one is seen by
        // build().
        assertSame(page.images, page.imageItems);
        LabelLayer label = new LabelLayer();
        label.text = "Hi";
        page.labels.add(label);
        Ixritra saved = page.build();
        // The saved record keeps the type passed to the constructor, 7, and the height read from
        // the XML, 600.
        assertEquals(7, saved.pageCount);
        assertEquals(600, saved.height);
        assertSame(photo, saved.items.get(0));
    }

    @Test
    public void aSavedPageGetsItsPhotosAndTexts() {
        Ixritra saved = new Ixritra();
        saved.pageCount = 3;
        saved.items.add(new ImageItem());
        // The final true is expected to come back as counterClockwise, and the type is taken from
        // the argument 3.
        BookPage page = new BookPage(RuntimeEnvironment.getApplication(), saved, 3, "nothing_here", 1, true);
        assertEquals(3, page.type);
        assertEquals(1, page.images.size());
        assertTrue(page.counterClockwise);
    }
}
