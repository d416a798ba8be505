/*
 * Parses a design list and checks that BookCollection keeps only the designs of the requested
 * product and files them under the listed categories. It also checks that PhotoFrameProduct takes
 * its photo count, layout file and paper size from a kept design, with one photo when the count is
 * not a number.
 */
package frame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import product.PhotoFrameProduct;

public class BookCollectionTest {

    /**
     * Encodes the XML as UTF-8 bytes so the Korean category names reach the parser intact, and
     * returns the root element.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void keepsTheDesignsOfTheProductAndSortsThemByCategory() throws Exception {
        // Two designs belong to product 1 and one to product 11, which parse(root, 1) has to drop;
        // category m has no images.
        Element root = parse("<list>"
                + "<category code=\"w\" name=\"우드\" normal=\"n.png\" selected=\"s.png\"/><category code=\"m\" name=\"메탈\"/>"
                + "<design product=\"1\" code=\"A\" name=\"a\" category=\"w\" size=\"8x10\" img_count=\"2\" xml=\"a.xml\"/>"
                + "<design product=\"11\" code=\"B\" category=\"w\"/>"
                + "<design product=\"1\" code=\"C\" category=\"m\" img_count=\"x\"/>"
                + "</list>");
        BookCollection collection = new BookCollection();
        collection.parse(root, 1);
        assertEquals(2, collection.items.size());
        assertEquals("s.png", collection.categories.get(0).selectedImage);
        // Category indices follow the order of the category elements: 0 is w, 1 is m.
        assertEquals("A", collection.inCategory(0).get(0).code);
        assertEquals("C", collection.inCategory(1).get(0).code);
        // no category chosen: every design of the product
        assertEquals(2, collection.inCategory(-1).size());

        // Design A of product 1, so its img_count of 2, a.xml and size 8x10 carry over;
        // items.get(1) is design C.
        PhotoFrameProduct frame = new PhotoFrameProduct(1, collection.items.get(0));
        assertEquals(2, frame.imageCount);
        assertEquals("a.xml", frame.xmlName);
        assertEquals("8x10", frame.paper.sizeName);
        // a photo count that is not a number means one photo
        assertEquals(1, new PhotoFrameProduct(1, collection.items.get(1)).imageCount);
    }
}
