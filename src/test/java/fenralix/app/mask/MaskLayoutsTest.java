/*
 * Feeds XML strings as byte streams to MaskLayouts and MaskLayoutHelper, then checks the parsed
 * layout options, the lookup by code and type, the version number and the mask list.
 */
package fenralix.app.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class MaskLayoutsTest {

    @Test
    public void layoutIsFoundByCodeAndType() throws Exception {
        // Both layouts share the code L1 and differ only in type, so a lookup has to use both to
        // tell them apart.
        String xml = "<layouts><update_version>4</update_version>"
                + "<layout code=\"L1\" type=\"A\" file=\"a.xml\" info=\"0^0^1^1^101.6^50.8\"/>"
                + "<layout code=\"L1\" type=\"B\" file=\"b.xml\" extra=\"x\"/></layouts>";
        ArrayList<LayoutIndex.LayoutOption> layouts = MaskLayouts.readLayouts(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(2, layouts.size());
        assertEquals("b.xml", MaskLayouts.find(layouts, "L1", "B").fileName);
        // The info attribute is kept as one caret-separated string, whose fifth field here is
        // 101.6.
        assertEquals("101.6", MaskLayouts.find(layouts, "L1", "A").info.split("\\^")[4]);
        assertNull(MaskLayouts.find(layouts, "L2", "A"));
        // The version is read from a second stream over the same bytes, because readLayouts has
        // already used up the first one.
        assertEquals(4, MaskLayoutHelper.readVersion(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Test
    public void maskListReadsItsListsAndFirstLayout() throws Exception {
        String xml = "<masks><mask titles=\"Kids^Adult\" style_codes=\"W\" size=\"12\" layout=\"m1.xml\" thumbnail=\"m1.png\"/></masks>";
        ArrayList<LayoutIndex> masks = MaskLayouts.readMasks(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(1, masks.size());
        assertEquals("Kids^Adult", masks.get(0).titles);
        // The mask's layout attribute becomes its layout option's file name.
        assertEquals("m1.xml", masks.get(0).layout.fileName);
    }
}
