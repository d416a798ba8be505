/*
 * Checks LayoutInfo.read on a DOM root. It should read the version attribute, each page in
 * document order with its name, and each page's elements with their id, name and thumb.
 */
package templates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class LayoutInfoTest {

    @Test
    public void pagesAndTheirLayoutFilesAreRead() throws Exception {
        String xml = "<layouts version=\"4\"><page name=\"8x8_cover\"><element id=\"d1\" name=\"c1.xml\" thumb=\"c1.jpg\"/>"
                + "<element id=\"d2\" name=\"c2.xml\" thumb=\"c2.jpg\"/></page><page name=\"8x8_page\"/></layouts>";
        // The string is encoded as UTF-8 bytes and parsed with the JDK's DOM parser.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        LayoutInfo info = LayoutInfo.read(root);
        assertEquals(4, info.version);
        assertEquals(2, info.pages.size());
        assertEquals("8x8_cover", info.pages.get(0).name);
        assertEquals("d2", info.pages.get(0).elements.get(1).id);
        assertEquals("c2.xml", info.pages.get(0).elements.get(1).name);
        assertEquals("c2.jpg", info.pages.get(0).elements.get(1).thumb);
        // A page with no element children yields an empty list, not null.
        assertEquals(0, info.pages.get(1).elements.size());
    }
}
