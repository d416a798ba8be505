/*
 * Tests how DragController finds the drop target under a screen point and delivers the drop to it,
 * using fake targets that count what they receive. The fake Target either accepts or refuses every
 * drop and remembers the last point it was handed. Targets are placed either by laying them out
 * directly or by adding them to a real activity's view tree. Each test registers its targets
 * straight into the controller's dropTargets list and then calls findDropTarget or drop.
 */
package fenralix.app.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dragdrop.DragInfo;
import dragdrop.DragSource;
import dragdrop.DropTarget;

@RunWith(RobolectricTestRunner.class)
public class DragControllerTest {

    /** A target view that records what it was told. */
    static class Target extends View implements DropTarget {
        /**
         * The value acceptDrop returns for every drop, so one flag makes a target accept or
         * refuse.
         */
        final boolean accepts;
        int drops;
        int exits;
        /**
         * Starts at -1 so a test can tell that no drop has arrived yet.
         */
        int lastX = -1;
        int lastY = -1;

        Target(Context context, boolean accepts) {
            super(context);
            this.accepts = accepts;
        }

        @Override
        public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
            // Stores the point exactly as the controller passed it, letting a test check which
            // coordinate space the controller used.
            drops++;
            lastX = x;
            lastY = y;
        }

        @Override
        public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
        }

        @Override
        public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
        }

        @Override
        public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
            // Counted so a test can check that a refused drop still reaches the target as an exit.
            exits++;
        }

        @Override
        public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
            return accepts;
        }
    }

    /**
     * Sets the view's bounds by calling layout directly, with no parent or window, so tests that
     * use it need no activity.
     */
    private static Target placed(Context context, boolean accepts, int left, int top, int right, int bottom) {
        Target target = new Target(context, accepts);
        target.layout(left, top, right, bottom);
        return target;
    }

    @Test
    public void clampKeepsAValueInsideTheDisplay() {
        // Worked cases: -5 is below 0 and becomes 0, 1100 is above 1080 and becomes 1080, and 540
        // lies inside and comes back unchanged.
        assertEquals(0, DragController.clamp(-5, 0, 1080));
        assertEquals(1080, DragController.clamp(1100, 0, 1080));
        assertEquals(540, DragController.clamp(540, 0, 1080));
    }

    @Test
    public void theLastRegisteredTargetUnderThePointTakesTheDropInItsOwnCoordinates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Target below = new Target(activity, true);
        Target above = new Target(activity, true);
        root.addView(below, new FrameLayout.LayoutParams(200, 200));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = 50;
        params.topMargin = 50;
        root.addView(above, params);
        // Runs the pending layout pass so both views have real screen positions before
        // getLocationOnScreen is read.
        shadowOf(Looper.getMainLooper()).idle();
        DragController controller = new DragController(activity);
        // above is added after below, and the chosen point lies inside both views, so the expected
        // winner depends only on registration order.
        controller.dropTargets.add(below);
        controller.dropTargets.add(above);

        int[] origin = new int[2];
        above.getLocationOnScreen(origin);
        // The point is 10 px right of and 20 px below above's top-left corner, so a drop delivered
        // in the target's own coordinates must arrive as 10 and 20.
        int x = origin[0] + 10;
        int y = origin[1] + 20;
        assertSame(above, controller.findDropTarget(x, y, controller.coordinates));
        assertTrue(controller.drop(x, y));
        assertEquals(1, above.drops);
        assertEquals(0, below.drops);
        assertEquals(10, above.lastX);
        assertEquals(20, above.lastY);
        // 500 px past above's origin is 550 px past below's origin, outside both 200 px and 100 px
        // views, so no target is found.
        assertNull(controller.findDropTarget(origin[0] + 500, origin[1] + 500, controller.coordinates));
    }

    @Test
    public void aTargetThatRefusesGetsOnlyTheExit() {
        Context context = RuntimeEnvironment.getApplication();
        DragController controller = new DragController(context);
        Target refusing = placed(context, false, 0, 0, 100, 100);
        controller.dropTargets.add(refusing);

        // The refusing target covers the point, so drop returns false after sending it one exit
        // and no drop.
        assertFalse(controller.drop(10, 10));
        assertEquals(1, refusing.exits);
        assertEquals(0, refusing.drops);
        // No registered target covers this point, so drop also returns false here.
        assertFalse(controller.drop(500, 500));
    }

    @Test
    public void aHiddenTargetIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        DragController controller = new DragController(context);
        Target hidden = placed(context, true, 0, 0, 100, 100);
        // GONE is set after layout, so the bounds still cover the point and only the visibility
        // check can exclude it.
        hidden.setVisibility(View.GONE);
        controller.dropTargets.add(hidden);
        assertNull(controller.findDropTarget(10, 10, controller.coordinates));
    }
}
