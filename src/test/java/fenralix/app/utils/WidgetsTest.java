/*
 * Exercises three custom widgets on plain activities, without a layout file. HorizontalListView is
 * measured and laid out by hand at a fixed width, then scrolled, to check which cells become
 * children and where they sit. OneFlingGallery has key handling overridden to record the key a
 * fling turns into. CircleProgressbar is checked to cap its percent at 100.
 */
package fenralix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Five 100 px wide cells. */
    static ArrayAdapter<String> cells(Activity activity) {
        // Every cell is a 100x50 TextView, so positions follow from the index: cell i starts at
        // i*100 before scrolling.
        return new ArrayAdapter<String>(activity, 0, new String[]{"a", "b", "c", "d", "e"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                view.setText(getItem(position));
                view.setWidth(100);
                // The layout params fix each child's size, so the list measures every cell at 100
                // px wide.
                view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
                return view;
            }
        };
    }

    /**
     * Measures and lays out exactly width x 50, standing in for a parent layout pass, which a view
     * built in code never gets.
     */
    static void layout(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 50);
    }

    @Test
    public void horizontalListShowsTheVisibleCellsAndScrolls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalListView list = new HorizontalListView(activity);
        list.setAdapter(cells(activity));
        // At 250 px, cells start at 0, 100 and 200, so three children exist (the third partly
        // shown) and child 1 sits at 100.
        layout(list, 250);
        assertEquals(3, list.getChildCount());
        assertEquals(100, list.getChildAt(1).getLeft());

        // Scrolling 200 px moves two cells off. After the scroll runs out on the looper and a new
        // layout, cell "c" (index 2, 200/100) is first, at left 0.
        list.scrollTo(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout(list, 250);

        assertEquals("c", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(0, list.getChildAt(0).getLeft());
    }

    @Test
    public void galleryFlingStepsOneItemTowardsTheFling() {
        final List<Integer> keys = new ArrayList<Integer>();
        // Recording the key code instead of moving shows which direction each fling was turned
        // into.
        OneFlingGallery gallery = new OneFlingGallery(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                keys.add(keyCode);
                return true;
            }
        };
        long now = SystemClock.uptimeMillis();
        MotionEvent right = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 25, 0);
        MotionEvent left = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 25, 0);

        // A leftward drag (250 to 20, velocity -9000) should step right; the reverse fling should
        // step left.
        gallery.onFling(right, left, -9000, 0);
        gallery.onFling(left, right, 9000, 0);

        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT), keys);
    }

    @Test
    public void circleProgressClampsToHundred() {
        CircleProgressbar progress = new CircleProgressbar(Robolectric.buildActivity(Activity.class).setup().get());
        // 150 is over the range, so the stored percent becomes 100.
        progress.setPercent(150);
        assertEquals(100, progress.getPercent());
    }
}
