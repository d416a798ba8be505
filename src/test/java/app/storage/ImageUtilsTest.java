package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void minimumPixelsFollowTheFrameShareOfThePrintSize() {
        // A 3x5 inch portrait page of 167x252 units at 150 dpi: the whole width is 3 in = 450 px.
        assertEquals(450, ImageUtils.minPixelWidth(150, 167f, 252f, "3x5", 167f, "3x5"));
        assertEquals(750, ImageUtils.minPixelHeight(150, 167f, 252f, "3x5", 252f, "3x5"));
        // A landscape layout puts the longer side across; half the width of 8x6 is 4 in = 600 px.
        assertEquals(600, ImageUtils.minPixelWidth(150, 400f, 300f, "6x8", 200f, ""));
        // Without a readable size the units count as points.
        assertEquals(150, ImageUtils.minPixelWidth(150, 400f, 300f, "", 72f, "xbanner"));
    }

    @Test
    public void productCodesGiveSizeAndCover() {
        assertEquals("10x8", ImageUtils.getSizeCode("10x8^H"));
        assertEquals("H", ImageUtils.getCoverType("10x8^H"));
        assertEquals("10x8^H", ImageUtils.getPageSizeCode("10x8^H"));
        // Menu product 3 is the 8x8 hard cover book, 9 the soft one.
        assertEquals("8x8^H", ImageUtils.getProductKey(3));
        assertEquals("S", ImageUtils.getCoverType(9));
        assertEquals(3, ImageUtils.getSizeType("4x6"));
    }

    @Test
    public void photoDatesAreGroupedByDayText() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        long day = format.parse(ImageUtils.todayString()).getTime() - format.parse(ImageUtils.yesterdayString()).getTime();
        assertTrue(day >= 23 * 3600_000L && day <= 25 * 3600_000L);
        assertEquals("월", ImageUtils.format(2024, 1, 1));
    }
}
