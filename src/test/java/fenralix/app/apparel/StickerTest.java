/*
 * Checks that loadPageLayouts, given null, makes one layout per design page, each taking the first
 * of its page's background names.
 */
package fenralix.app.apparel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;

public class StickerTest {

    @Test
    public void eachSideShowsItsFirstBackground() {
        Sticker sticker = new Sticker();
        sticker.design.pages.add(new Sticker.Page());
        sticker.design.pages.get(0).backgroundNames.add("front.png");
        sticker.design.pages.get(0).backgroundNames.add("front2.png");
        sticker.design.pages.add(new Sticker.Page());
        ArrayList<Sticker.PageLayout> layouts = sticker.loadPageLayouts(null);
        assertEquals(2, layouts.size());
        assertEquals("front.png", layouts.get(0).getBackgroundFilename());
        // The second page was added with no background names, so its layout's background is null.
        assertNull(layouts.get(1).getBackgroundFilename());
    }
}
