/*
 * Runs a drag gesture through a shared DragController. onInterceptTouchEvent watches each gesture,
 * and once the controller's active flag is set it claims the rest of the gesture so onTouchEvent
 * can send enter, over and exit calls to drop targets and finish with drop and endDrag. Raw screen
 * coordinates are clamped to display metrics that are refreshed on each ACTION_DOWN.
 * setDragController must therefore be called before any touch or key event arrives. Separately,
 * dispatchTouchEvent checks whether a touch falls inside a selected calendar cell and, if so,
 * stops the ViewPager set by setPager from taking the gesture.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import dragdrop.DropTarget;

import logging.TouchLogger;

import fenralix.app.newcalendar.CalendarPageFragment;

public class CalendarDragLayer extends FrameLayout implements DragController.Listener {

    /**
     * Shared with the cells; its active flag decides whether key and touch events are swallowed
     * here. Every handler uses it without a null check.
     */
    public DragController dragController;
    /**
     * May stay null, in which case dispatchTouchEvent skips the selected-cell hit test.
     */
    public ViewPager pager;

    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        // While a drag is active, every key event is reported as consumed and never reaches the
        // children.
        return dragController.active || super.dispatchKeyEvent(key);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        DragController controller = dragController;
        int action = ev.getAction();
        // Metrics are refreshed only at the start of a gesture, so later events in the same
        // gesture, and onTouchEvent, reuse these bounds.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(controller.displayMetrics);
        }
        // Raw coordinates are relative to the screen; clamping keeps them on the display, e.g. a
        // raw x of -5 becomes 0 and 1100 on a 1080-wide display becomes 1080.
        int x = DragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = DragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(ev,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                controller.motionDownX = x;
                controller.motionDownY = y;
                // Clears the target from any earlier gesture, so the first move of a new drag
                // triggers onDragEnter rather than onDragOver.
                controller.lastDropTarget = null;
                break;
            case MotionEvent.ACTION_MOVE:
                TouchLogger.log(ev,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TouchLogger.log(ev,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_UP: x="),
                        ",y=", "InstaBookDragController");
                // Only a real release drops; a cancel ends the drag without dropping.
                if (controller.active && action == MotionEvent.ACTION_UP) {
                    controller.drop(x, y);
                }
                // endDrag runs on UP and CANCEL even when no drag is active.
                controller.endDrag(x, y);
                break;
            default:
                break;
        }
        // Returning true once a drag is active sends the rest of the gesture to this layer's
        // onTouchEvent instead of the children.
        return controller.active;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        DragController controller = dragController;
        // With no active drag the event is left unconsumed.
        if (!controller.active) {
            return false;
        }

        int action = ev.getAction();
        int x = DragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = DragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(ev, new StringBuilder("CalendarDragController onTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                controller.motionDownX = x;
                controller.motionDownY = y;
                break;
            case MotionEvent.ACTION_MOVE: {
                TouchLogger.log(ev, new StringBuilder("CalendarDragController onTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                int[] coordinates = controller.coordinates;
                // findDropTarget fills coordinates, which are then passed to the target callbacks
                // as the position.
                DropTarget dropTarget = controller.findDropTarget(x, y, coordinates);
                DropTarget lastDropTarget = controller.lastDropTarget;
                // notify the targets being entered, hovered over and left
                if (dropTarget != null) {
                    // If the target is the same as on the last move, it only gets onDragOver; if
                    // it changed, the old target, if any, gets onDragExit before the new one gets
                    // onDragEnter.
                    if (lastDropTarget == dropTarget) {
                        dropTarget.onDragOver(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragInfo, controller.dragData);
                    } else {
                        if (lastDropTarget != null) {
                            lastDropTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                    (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                    controller.dragInfo, controller.dragData);
                        }
                        dropTarget.onDragEnter(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragInfo, controller.dragData);
                    }
                } else {
                    if (lastDropTarget != null) {
                        lastDropTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragInfo, controller.dragData);
                    }
                }
                // Stored even when null, so leaving every target is reported once and the next
                // target found is entered afresh.
                controller.lastDropTarget = dropTarget;
                break;
            }
            case MotionEvent.ACTION_UP:
                TouchLogger.log(ev, new StringBuilder("CalendarDragController onTouchEvent ACTION_UP: x="),
                        ",y=", "CalendarDragController");
                if (controller.active) {
                    controller.drop(x, y);
                }
                controller.endDrag(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                controller.endDrag(x, y);
                break;
            default:
                break;
        }
        // Every event is consumed while a drag is active.
        return true;
    }

    public CalendarDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The hit test assumes a fixed tree: the first child is a LinearLayout whose first child
        // is a RelativeLayout, and for each of its children index i there is a cell frame plus
        // width and height images found by the ids at index i in CalendarPageFragment's id arrays.
        if (pager != null) {
            RelativeLayout rl = (RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0);
            int cnt2 = rl.getChildCount();
            boolean h = false;
            for (int i = 0; i < cnt2; i++) {
                FrameLayout f = (FrameLayout) findViewById(CalendarPageFragment.frameIds[i]);
                ImageView wsr = (ImageView) findViewById(CalendarPageFragment.widthIds[i]);
                ImageView hsr = (ImageView) findViewById(CalendarPageFragment.heightIds[i]);
                final float tx = ev.getX();
                final float ty = ev.getY();
                CalendarImageCell c = (CalendarImageCell) f.getChildAt(0);
                // touch inside a selected cell keeps the pager from stealing the gesture
                if (tx >= wsr.getWidth() && tx <= ((float) wsr.getWidth() + c.getWidth()) && ty >= hsr.getHeight()
                        && ty <= ((float) hsr.getHeight() + c.getHeight())
                        && c.selected != 0) {
                    h = true;
                    break;
                }
            }
            if (h) {
                // The event is still dispatched normally below; only the pager's interception is
                // turned off.
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Returning false leaves focus moves unhandled by this layer.
        return false;
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

}
