/*
 * Checks ImageItem's crop arithmetic. fitToFrame and setSize choose the largest centred crop of
 * the photo that has the frame's aspect ratio, and reset restores the full photo bounds.
 */
package app.mivavex.page;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageItemFitTest {

    private ImageItem photo(float width, float height) {
        ImageItem item = new ImageItem();
        item.width = width;
        item.height = height;
        return item;
    }

    @Test
    public void aWidePhotoInASquareFrameKeepsItsMiddle() {
        ImageItem item = photo(4000, 3000);
        // A 4000 by 3000 photo in a square frame gets a crop 3000 wide, so (4000 - 3000) / 2 = 500
        // is trimmed from each side, giving left 500 and right 3500.
        item.fitToFrame(100, 100);
        assertEquals(500, item.left, 0.01);
        assertEquals(3500, item.right, 0.01);
        assertEquals(0, item.top, 0.01);
        assertEquals(3000, item.bottom, 0.01);
        assertEquals(3000, item.cropWidth, 0.01);
    }

    @Test
    public void aWidePhotoInAWiderFrameLosesTopAndBottom() {
        ImageItem item = photo(4000, 3000);
        // A 2:1 frame needs a 4000 by 2000 crop, so (3000 - 2000) / 2 = 500 comes off the top and
        // bottom, giving top 500 and bottom 2500.
        item.setSize(200, 100);
        assertEquals(0, item.left, 0.01);
        assertEquals(500, item.top, 0.01);
        assertEquals(2500, item.bottom, 0.01);
    }

    @Test
    public void resetShowsTheWholePhotoAgain() {
        ImageItem item = photo(4000, 3000);
        item.fitToFrame(100, 100);
        item.reset();
        assertEquals(0, item.left, 0.01);
        assertEquals(4000, item.right, 0.01);
        assertEquals(3000, item.bottom, 0.01);
    }
}
