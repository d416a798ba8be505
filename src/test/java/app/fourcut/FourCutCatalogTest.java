/*
 * Checks that FourCutCatalog.parse turns a designs element into one BookItem per design, with its
 * code and numeric version, and sets the static updateVersion from the root's update attribute. A
 * design's background element becomes a background item whose thumb is prefixed with FOLDER and
 * icon/. A design without a background element has no background items.
 */
package app.fourcut;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import fenralix.app.dicabook.BookItem;

@RunWith(RobolectricTestRunner.class)
public class FourCutCatalogTest {

    @Test
    public void designsWithTheirBackgroundsAndTheListVersion() throws Exception {
        String xml = "<designs update=\"5\">"
                + "<design code=\"F1\" name=\"Film\" version=\"3\"><background xml=\"f1.xml\" thumb=\"f1.png\"/></design>"
                + "<design code=\"F2\" name=\"Pastel\" version=\"1\"/>"
                + "</designs>";
        // The XML is parsed here with the JDK DocumentBuilder, so parse is given an Element
        // directly and no file is involved.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        ArrayList<BookItem> designs = FourCutCatalog.parse(root);
        // updateVersion is static, so parse leaves it set for any later reader.
        assertEquals(5, FourCutCatalog.updateVersion);
        assertEquals(2, designs.size());
        assertEquals("F1", designs.get(0).code);
        assertEquals(3, designs.get(0).version);
        assertEquals("f1.xml", designs.get(0).backgroundItems.get(0).layoutFile);
        assertEquals(FourCutCatalog.FOLDER + "icon/f1.png", designs.get(0).backgroundItems.get(0).thumb);
        assertEquals(0, designs.get(1).backgroundItems.size());
    }
}
