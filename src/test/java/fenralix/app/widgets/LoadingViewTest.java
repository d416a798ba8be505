/*
 * Robolectric tests of LoadingView's range: setProgress clamps progress to the range, setRange
 * resets progress to the range's bottom, and getFraction gives progress's share of the range.
 */
package fenralix.app.widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    @Test
    public void progressStaysInTheRangeAndFillsItsShare() {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication(), null);
        // The first argument is the top of the range and the second its bottom, as the second
        // test's numbers show.
        view.setRange(100, 0);
        view.setProgress(37);
        // (37 - 0) / (100 - 0) = 0.37.
        assertEquals(0.37f, view.getFraction(), 0.0001f);
        view.setProgress(250);
        // A value above the top is clamped to the top, one below the bottom to the bottom.
        assertEquals(100, view.progress);
        view.setProgress(-3);
        assertEquals(0, view.progress);
    }

    @Test
    public void aNewRangeStartsFromItsMinimum() {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication(), null);
        view.setProgress(80);
        // Progress drops to the new bottom, 10, although 80 was valid before.
        view.setRange(20, 10);
        assertEquals(10, view.progress);
        view.setProgress(15);
        // (15 - 10) / (20 - 10) = 0.5.
        assertEquals(0.5f, view.getFraction(), 0.0001f);
        view.setRange(5, 5);
        // Equal ends give exactly 0, not NaN from 0 / 0.
        assertEquals(0f, view.getFraction(), 0f);
    }
}
