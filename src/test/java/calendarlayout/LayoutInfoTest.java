/*
 * Tests that LayoutInfo.read parses a layouts XML stream into a version number and an ordered list
 * of groups, each with its product keys and its layout and thumbnail items.
 */
package calendarlayout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class LayoutInfoTest {

    /**
     * The XML text is encoded as UTF-8 bytes so the reader is fed a stream, as it would be from a
     * file.
     */
    private static LayoutInfo read(String xml) throws Exception {
        return LayoutInfo.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsVersionGroupsAndItems() throws Exception {
        LayoutInfo info = read("<layouts version=\"4\">"
                + "<group keys=\"8x6,11x8D\"><item layout=\"a.xml\" thumb=\"a_thumb.jpg\"/><item layout=\"b.xml\" thumb=\"b_thumb.jpg\"/></group>"
                + "<group keys=\"15x10\"><item layout=\"c.xml\" thumb=\"c_thumb.jpg\"/></group>"
                + "</layouts>");
        assertEquals(4, info.version);
        assertEquals(2, info.groups.size());
        // The keys attribute is kept as one comma-joined string, not split into separate keys.
        assertEquals("8x6,11x8D", info.groups.get(0).productKeys);
        assertEquals(2, info.groups.get(0).items.size());
        assertEquals("b.xml", info.groups.get(0).items.get(1).layoutFile);
        assertEquals("c_thumb.jpg", info.groups.get(1).items.get(0).thumbFile);
    }

    @Test
    public void aMissingOrBadVersionCountsAsZero() throws Exception {
        // A missing version attribute and a non-numeric one both read as 0 instead of failing the
        // parse.
        assertEquals(0, read("<layouts><group keys=\"8x6\"/></layouts>").version);
        assertEquals(0, read("<layouts version=\"new\"/>").version);
    }
}
