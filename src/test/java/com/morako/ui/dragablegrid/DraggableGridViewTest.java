/*
 * Tests DraggableGridView's three-column layout and its drop handling under Robolectric. grid()
 * builds a real activity, adds plain child views, and measures and lays out the grid at 340 pixels
 * wide so that cell geometry exists. The layout test checks hits and misses from indexAt. The drop
 * test fakes an ongoing drag and sends ACTION_UP, then checks the child order and the calls
 * recorded by the listener.
 */
package com.morako.ui.dragablegrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dragsort.DragListener;

@RunWith(RobolectricTestRunner.class)
public class DraggableGridViewTest {

    /**
     * Listener that records each callback as a string, in call order, so tests can compare exact
     * calls.
     */
    static class Recorder implements DragListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onDragStateChanged(boolean state, int position) {
            calls.add("state " + state + " " + position);
        }

        @Override
        public void moveItem(int from, int to) {
            calls.add("move " + from + " " + to);
        }
    }

    /**
     * Measuring with an exact width and an unspecified height lets the grid choose its own height;
     * layout() is needed before indexAt can map points to cells.
     */
    static DraggableGridView grid(int cells) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableGridView grid = new DraggableGridView(activity);
        grid.columnGap = 10;
        for (int i = 0; i < cells; i++) grid.addView(new View(activity));
        grid.measure(View.MeasureSpec.makeMeasureSpec(340, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 340, grid.getMeasuredHeight());
        return grid;
    }

    @Test
    public void cellsAreLaidOutThreeToARow() {
        DraggableGridView grid = grid(4);
        // (340 - 4 gaps of 10) / 3 = 100 wide, 75 high
        assertEquals(100, grid.cellWidth(340));
        // Column 0 runs from x 10 to 110 and row 0 from y 10 to 85, so (15, 15) is cell 0.
        assertEquals(0, grid.indexAt(15, 15));
        // x 235 falls in column 2, which spans 230 to 330.
        assertEquals(2, grid.indexAt(235, 50));
        assertEquals(3, grid.indexAt(15, 100));
        // (125, 100) is column 1 of row 1, which would be index 4; with only four cells that slot
        // is empty, so the result is -1.
        assertEquals(-1, grid.indexAt(125, 100));
        // Each row takes 75 + 10 = 85, so two rows plus the outer gap come to 180.
        assertEquals(2 * 85 + 10, grid.getMeasuredHeight());
    }

    @Test
    public void droppingACellOnAnotherMovesItAndTellsTheListener() {
        DraggableGridView grid = grid(3);
        Recorder recorder = new Recorder();
        grid.setOnRearrangeListener(recorder);
        View first = grid.getChildAt(0);
        // Setting dragged directly stands in for a long press, so only the drop path runs.
        grid.dragged = 0;
        long now = SystemClock.uptimeMillis();
        // The point (250, 40) lies in cell 2, so the dragged cell 0 is moved there.
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 40, 0));
        assertSame(first, grid.getChildAt(2));
        assertEquals("move 0 2", recorder.calls.get(0));
        // After the drop the drag state is cleared back to -1.
        assertEquals(-1, grid.dragged);
    }
}
