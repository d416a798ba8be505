/*
 * Checks how DesignList reads an XML list of calendar designs, how each CalendarDesign decides
 * which product sizes it serves, and how a page label maps to a page type. The fixed LIST string
 * feeds the first two tests through list(), which parses a fresh stream on every call.
 */
package fenralix.app.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DesignListTest {

    /**
     * The first design lists two sizes and three pages, one of them with an empty grid and one
     * with no grid attribute. The second design has the non-numeric version "x" and no pages.
     */
    static final String LIST = "<designs>"
            + "<design keys=\"8x6,11x8D\" id=\"basic\" version=\"3\" name=\"베이직\" thumb=\"basic_thumb.jpg\">"
            + "<page label=\"cover\" layout=\"cover.xml\" background=\"basic_cover.xml\" grid=\"\"/>"
            + "<page label=\"01A\" layout=\"month_a.xml\" background=\"basic_01a.xml\" grid=\"grid_01.png\"/>"
            + "<page label=\"01B\" layout=\"month_b.xml\" background=\"basic_01b.xml\"/>"
            + "</design>"
            + "<design keys=\"15x10\" id=\"wood\" version=\"x\" name=\"우드\"/>"
            + "</designs>";

    static DesignList list() throws Exception {
        return new DesignList(new ByteArrayInputStream(LIST.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void designsAndTheirPagesAreRead() throws Exception {
        DesignList list = list();
        assertEquals(2, list.designs.size());
        CalendarDesign basic = list.designs.get(0);
        assertEquals("basic", basic.designId);
        assertEquals(3, basic.version);
        assertEquals(3, basic.pages.size());
        assertEquals("month_a.xml", basic.pages.get(1).layoutFile);
        assertEquals("grid_01.png", basic.pages.get(1).gridFile);
        // A page with no grid attribute reads as an empty string, the same as grid="".
        assertEquals("", basic.pages.get(2).gridFile);
        // The non-numeric version "x" is read as 0 rather than failing the whole list.
        assertEquals(0, list.designs.get(1).version);
    }

    @Test
    public void aDesignServesOnlyTheSizesItLists() throws Exception {
        DesignList list = list();
        // forProduct keeps only the designs whose serves() accepts the key, so "8x6" finds only
        // basic.
        ArrayList<CalendarDesign> small = list.forProduct("8x6");
        assertEquals(1, small.size());
        assertEquals("basic", small.get(0).designId);
        assertTrue(list.designs.get(0).serves("11x8D"));
        // a key counts only whole: "15x" is not "15x10".
        assertFalse(list.designs.get(1).serves("15x"));
        // When no design lists a size, the result is an empty list, not null.
        assertEquals(0, list.forProduct("4x5").size());
    }

    @Test
    public void aPageLabelGivesItsPageType() {
        assertEquals(1, CalendarDesign.pageType("cover"));
        assertEquals(3, CalendarDesign.pageType("epilog"));
        // The A and B sides of the same month label give page types one apart.
        assertEquals(8, CalendarDesign.pageType("05A"));
        assertEquals(9, CalendarDesign.pageType("05B"));
    }
}
