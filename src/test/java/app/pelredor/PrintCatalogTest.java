/*
 * Checks how PrintCatalog parses catalog XML files written into a temporary folder. readXml parses
 * a file path into the root element. products, version and price read that element, and icons
 * reads a file path directly. The last test covers an unreadable file: readXml gives null, and
 * products and version then return empty results instead of failing.
 */
package app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import model.IconInfo;

@RunWith(RobolectricTestRunner.class)
public class PrintCatalogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the XML to a file in the per-test temporary folder, which the rule deletes after each
     * test, and returns its path for PrintCatalog to read.
     */
    private String write(String name, String xml) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(xml);
        }
        return file.getPath();
    }

    /**
     * The fixture has two product elements and one price element, and only that price element's
     * code matches the first product's category.
     */
    private Element list() throws IOException {
        return PrintCatalog.readXml(write("polaroid.xml",
                "<list version=\"7\">"
                        + "<product category_no=\"P4x4\" category_name=\"미디엄\" id=\"p1\" name=\"Plain\" path=\"plain\" size=\"1.5\""
                        + " version=\"2\" hot=\"1\" desc=\"\" img=\"https://x/p1.png\" xml=\"https://x/p1.xml\"/>"
                        + "<product category_no=\"P5.3x4\" category_name=\"와이드\" id=\"p2\" name=\"Wide\" path=\"wide\" size=\"2\""
                        + " version=\"1\" hot=\"0\" desc=\"\" img=\"https://x/p2.png\" xml=\"https://x/p2.xml\"/>"
                        + "<price code=\"P4x4\" selling_price=\"1500\" discount_price=\"1200\" event_price=\"900\"/>"
                        + "</list>"));
    }

    @Test
    public void productsAreTheElementsWithALayout() throws IOException {
        // Both product elements come back in document order, with category_no, name and xml mapped
        // to the categoryNo, name and xmlUrl fields.
        ArrayList<ContentItem2> products = PrintCatalog.products(list(), 2);
        assertEquals(2, products.size());
        assertEquals("P4x4", products.get(0).categoryNo);
        assertEquals("Wide", products.get(1).name);
        assertEquals("https://x/p2.xml", products.get(1).xmlUrl);
        // The version is the root element's version attribute, returned as a string.
        assertEquals("7", PrintCatalog.version(list()));
    }

    @Test
    public void priceOfASizeCode() throws IOException {
        PriceInfo2 price = PrintCatalog.price(list(), "P4x4");
        assertEquals(1500, price.sellingPrice, 0);
        assertEquals(1200, price.discountPrice, 0);
        assertEquals(900, price.eventPrice, 0);
        // Lookup is by exact code, so a size with no price element gives null.
        assertNull(PrintCatalog.price(list(), "P4x3.5"));
    }

    @Test
    public void iconsKeepTheirPrefix() throws IOException {
        ArrayList<IconInfo> icons = PrintCatalog.icons(write("icon.xml",
                "<icons><icon filename=\"star.png\" prefix=\"p1\"/><icon filename=\"moon.png\"/><group/></icons>"));
        assertEquals(2, icons.size());
        assertEquals("p1", icons.get(0).prefix);
        assertEquals("moon.png", icons.get(1).fileName);
        assertNull(icons.get(1).prefix);
    }

    @Test
    public void anUnreadableListHasNothing() {
        // A path to a file that does not exist gives null. products and version accept that null
        // and return an empty list and an empty string.
        assertNull(PrintCatalog.readXml(new File(folder.getRoot(), "missing.xml").getPath()));
        assertEquals(0, PrintCatalog.products(null, 2).size());
        assertEquals("", PrintCatalog.version(null));
    }
}
