/*
 * Checks how MaskInfo.parseCode picks a mask's title, subtitle, style, layout, page file and size
 * from a menu code's caret-separated tokens.
 */
package fenralix.app.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MaskInfoTest {

    /**
     * Each list holds two entries, and entries at the same position belong together.
     */
    private static MaskInfo withIndex() {
        MaskInfo info = new MaskInfo();
        info.index.titles = "Kids^Adult";
        info.index.subtitles = "small^large";
        info.index.styleCodes = "W^B";
        info.index.styleLabels = "white^black";
        info.index.layoutCodes = "L1^L2";
        info.index.layoutLabels = "one^two";
        info.index.layout.fileName = "mask_l.xml";
        info.index.size = "12";
        return info;
    }

    @Test
    public void codePicksTitleStyleAndLayoutByToken() {
        MaskInfo info = withIndex();
        // The lowercase "adult" and "b" still match, and the subtitle follows the title's
        // position: "Adult" is entry 1, so the subtitle is "large".
        info.parseCode("makemask_adult^b^L2");
        assertEquals("Adult", info.title);
        assertEquals("large", info.subtitle);
        assertEquals("black", info.styleLabel);
        assertEquals("two", info.layoutLabel);
        assertEquals("mask_l.xml", info.pageFile);
        assertEquals(12, info.sizeValue);
    }

    @Test
    public void unknownTokenLeavesTheMaskUnchanged() {
        MaskInfo info = withIndex();
        // L9 matches no layout code, so not even the title of the matching "Kids" is set.
        info.parseCode("makemask_Kids^W^L9");
        assertNull(info.title);
        assertNull(info.pageFile);
    }
}
