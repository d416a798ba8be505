/*
 * Checks that BookLoader, given the root element of a kidsbook document, reads each cover's
 * colours into covers and each book, with its category and page files, into books.
 */
package loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import fenralix.app.dicabook.BookItem;

public class BookLoaderTest {

    @Test
    public void readsCoverColoursAndBookPageFiles() throws Exception {
        // The cover page is numbered by id and the other page by page_no; the second page has only
        // a background.
        String xml = "<kidsbook><cover type=\"1\" main_color=\"#ff0000\" third_color=\"#00ff00\"/>"
                + "<book category=\"A\" name=\"Spring\">"
                + "<page type=\"cover\" id=\"0\" background=\"c.xml\" layout=\"cl.xml\" deco=\"cd.xml\" preview=\"c.jpg\"/>"
                + "<page type=\"page\" page_no=\"2\" background=\"p2.xml\"/>"
                + "</book></kidsbook>";
        BookLoader loader = new BookLoader(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        assertEquals("#00ff00", loader.covers.get(0).thirdColor);
        BookItem book = loader.books.get(0);
        assertEquals("A", book.categoryCode);
        BookItem.BackgroundItem cover = book.backgroundItems.get(0);
        assertEquals("c.xml", cover.pageFile);
        // The cover's page number comes from its id attribute, the ordinary page's (next
        // assertion) from page_no.
        assertEquals("0", cover.pageNo);
        assertEquals("2", book.backgroundItems.get(1).pageNo);
        // A missing layout attribute reads as an empty string, not null.
        assertEquals("", book.backgroundItems.get(1).layoutFile);
    }
}
