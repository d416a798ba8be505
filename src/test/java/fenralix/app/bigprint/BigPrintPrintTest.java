/*
 * Checks two static helpers of the big print screens: BigPrintOptionActivity.makePrint, which
 * turns a catalog design, its category and a paper option into a DesignData, and
 * BigPrintEditActivity.centerCrop, which picks the part of a photo a frame shows.
 */
package fenralix.app.bigprint;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import design.DesignCatalog;
import design.DesignData;

@RunWith(RobolectricTestRunner.class)
public class BigPrintPrintTest {

    @Test
    public void aPrintTakesThePapersSizeAndTheDesignsFirstPage() {
        DesignCatalog.Design design = new DesignCatalog.Design();
        design.designId = "d1";
        design.frameCount = 3;
        DesignCatalog.PageOption option = new DesignCatalog.PageOption();
        option.layoutFile = "l.xml";
        option.backgroundFile = "b.xml";
        option.overlayFile = "o.xml";
        design.pageOptions.add(option);
        DesignCatalog.Category portrait = new DesignCatalog.Category();
        portrait.orientation = "height";

        // Paper option 2 gives product 2 and size code A3; pageCount follows the design's
        // frameCount (3), not its single page option.
        DesignData print = BigPrintOptionActivity.makePrint(design, portrait, 2);
        assertEquals(2, print.product);
        assertEquals("A3", print.sizeCode);
        assertEquals("height", print.orientation);
        assertEquals(3, print.pageCount);
        assertEquals("b.xml", print.backgroundFile);
        assertEquals("o.xml", print.overlayFile);
        // With no category, the orientation falls back to width.
        assertEquals("width", BigPrintOptionActivity.makePrint(design, null, 0).orientation);
    }

    /**
     * The spare pixels are split evenly: 400-200 leaves 100 on each side, and 400-100 leaves 150
     * above and below.
     */
    @Test
    public void aPhotoIsCutToTheFramesShapeFromItsCentre() {
        // a 400x200 photo in a square frame keeps its middle 200x200
        assertEquals(new Rect(100, 0, 300, 200), BigPrintEditActivity.centerCrop(400, 200, 50, 50));
        // a 200x400 photo in a 2:1 frame keeps a 200x100 band
        assertEquals(new Rect(0, 150, 200, 250), BigPrintEditActivity.centerCrop(200, 400, 100, 50));
        // A frame of zero width keeps the whole 200x400 photo.
        assertEquals(new Rect(0, 0, 200, 400), BigPrintEditActivity.centerCrop(200, 400, 0, 50));
    }
}
