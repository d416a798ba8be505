package fenralix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Five 100 px wide cells. */
    static ArrayAdapter<String> cells(Activity activity) {
        return new ArrayAdapter<String>(activity, 0, new String[]{"a", "b", "c", "d", "e"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                view.setText(getItem(position));
                view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
                return view;
            }
        };
    }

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
        layout(list, 250);
        assertEquals(3, list.getChildCount());
        assertEquals(100, list.getChildAt(1).getLeft());

        list.scrollTo(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout(list, 250);

        assertEquals("c", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(0, list.getChildAt(0).getLeft());
    }

    @Test
    public void galleryFlingMovesOneItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OneFlingGallery gallery = new OneFlingGallery(activity);
        gallery.setAdapter(cells(activity));
        layout(gallery, 300);
        long now = SystemClock.uptimeMillis();

        gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 25, 0),
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 25, 0), -9000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void circleProgressClampsToHundred() {
        CircleProgressbar progress = new CircleProgressbar(Robolectric.buildActivity(Activity.class).setup().get());
        progress.setPercent(150);
        assertEquals(100, progress.getPercent());
    }
}
