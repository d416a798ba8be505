/*
 * Tests DesignCatalog's static lists. These are the default papers and categories, then the
 * papers, categories and designs read from a list XML. The tests also cover filtering by category
 * and the joined preview title. read() replaces the static entries and categories and adds to
 * designs. Because of that, the @After method puts all three back, so each test starts from the
 * defaults whatever order the tests run in.
 */
package design;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class DesignCatalogTest {

    @After
    public void restore() {
        // Restoring from the factory methods gives fresh default lists, so one test's read cannot
        // leak into the next.
        DesignCatalog.entries = DesignCatalog.defaultEntries();
        DesignCatalog.categories = DesignCatalog.defaultCategories();
        DesignCatalog.designs.clear();
    }

    @Test
    public void withoutAListThePapersAreA1ToA3() {
        assertEquals(3, DesignCatalog.entries.size());
        // The defaults are A1, A2 and A3, in that order.
        assertEquals("A2", DesignCatalog.entries.get(1).name);
        assertEquals("height", DesignCatalog.categories.get(1).orientation);
    }

    @Test
    public void aListGivesPapersCategoriesAndDesigns() throws Exception {
        String xml = "<bigprint>"
                + "<size name=\"B1\" code=\"B1\" text=\"728x1030 mm\"/>"
                + "<category name=\"가로\" orientation=\"width\"/><category name=\"세로\" orientation=\"height\"/>"
                + "<design id=\"d1\" name=\"하나\" category=\"0\" frames=\"2\"><page layout=\"l1.xml\" background=\"b1.xml\" overlay=\"o1.xml\"/></design>"
                + "<design id=\"d2\" category=\"1\"/>"
                + "<design id=\"d3\" category=\"x\"/>"
                + "</bigprint>";
        DesignCatalog.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The read list replaces the three default papers rather than adding to them.
        assertEquals(1, DesignCatalog.entries.size());
        assertEquals("728x1030 mm", DesignCatalog.entries.get(0).sizeText);
        assertEquals(3, DesignCatalog.designs.size());
        assertEquals(2, DesignCatalog.designs.get(0).frameCount);
        // A design with no frames attribute counts as one frame.
        assertEquals(1, DesignCatalog.designs.get(1).frameCount);
        // Each page element becomes a page option that holds its layout, background and overlay
        // files.
        assertEquals("o1.xml", DesignCatalog.designs.get(0).pageOptions.get(0).overlayFile);
        // a bad category counts as the first one
        assertEquals(2, DesignCatalog.inCategory(0).size());
        // Design d3's unreadable category makes category 0 hold d1 and d3, while category 1 holds
        // only d2.
        assertEquals("d2", DesignCatalog.inCategory(1).get(0).designId);
    }

    @Test
    public void aPreviewIdJoinsProductSizeAndOrientation() {
        // Product, size and orientation are joined with underscores; in this call the last two
        // arguments add nothing to the result.
        assertEquals("A1_594x841_width", DesignCatalog.buildTitle("A1", "594x841", "width", "A1", null));
    }
}
