/*
 * Routes touches and key events for the book screen's drag-and-drop to a shared
 * DicaBookDragController, whose fields (dragging, displayMetrics, motionDownX/Y, lastDropTarget,
 * dropCoordinates) this layer reads and writes directly. onInterceptTouchEvent records the down
 * point and, once a drag is running, claims the gesture so onTouchEvent receives the moves.
 * onTouchEvent then fires enter, over and exit on drop targets, and drops on release.
 * setDragController must run before any touch or key event arrives. setPager is optional and turns
 * on a check that stops the pager from taking touches on filled cells.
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

import logging.TouchLogger;
import fenralix.app.dicabook.DicaBookIds;
import dragdrop.DragTarget;

import java.util.Objects;
import text.TextBuilder;

/**
 * Must be attached to a controller through setDragController; the pager field stays null unless
 * setPager is called.
 */
public class DicaBookDragLayer extends FrameLayout implements DicaBookDragController.DragListener {
    public DicaBookDragController dragController;
    public ViewPager pager;

    @Override // android.view.View
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // While a drag is running, this returns true and the key event never reaches child views.
        return this.dragController.dragging || super.dispatchKeyEvent(keyEvent);
    }

    // Keeps the pager from intercepting touches that land on a cell whose state is set
    @Override // android.view.View
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Walks the cells listed in DicaBookIds until one contains the touch; cells with
        // imageState 0 are not counted.
        boolean touchOnCell;
        if (this.pager != null) {
            // Assumes the first child is a LinearLayout whose first child is a RelativeLayout; its
            // child count sets how many id-array entries are probed.
            RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0);
            int childCount = relativeLayout.getChildCount();
            int i = 0;
            while (true) {
                if (i >= childCount) {
                    touchOnCell = false;
                    break;
                }
                FrameLayout frameLayout = (FrameLayout) findViewById(DicaBookIds.cellFrameIds[i]);
                ImageView imageView = (ImageView) findViewById(DicaBookIds.leftSpacerIds[i]);
                ImageView imageView2 = (ImageView) findViewById(DicaBookIds.topSpacerIds[i]);
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                DicaBookImageCell dicaBookImageCell = (DicaBookImageCell) frameLayout.getChildAt(0);
                // Hit test in this layer's local coordinates: the cell is taken to start at the
                // left spacer's width and the top spacer's height. With a spacer width of 20, a
                // spacer height of 10 and a 100x100 cell, a touch at (50, 50) counts as on the
                // cell, but (130, 50) does not.
                if (x >= imageView.getWidth() && x <= (float) imageView.getWidth() + dicaBookImageCell.getWidth() && y >= imageView2.getHeight() && y <= (float) imageView2.getHeight() + dicaBookImageCell.getHeight() && dicaBookImageCell.imageState != 0) {
                    touchOnCell = true;
                    break;
                }
                i++;
            }
            if (touchOnCell) {
                this.pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The event is always passed on, so children still receive it; only the pager's
        // interception is affected.
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override // android.view.View
    public boolean dispatchUnhandledMove(View view, int i) {
        DicaBookDragController dragController = this.dragController;
        // Throws if no controller was set; otherwise the move is never handled here.
        Objects.requireNonNull(dragController);
        return false;
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        DicaBookDragController dragController = this.dragController;
        Objects.requireNonNull(dragController);
        int action = motionEvent.getAction();
        // Display metrics are refreshed only on ACTION_DOWN. Later events in the same gesture
        // are bounded by the size read at that down.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) dragController.context.getSystemService("window")).getDefaultDisplay().getMetrics(dragController.displayMetrics);
        }
        // Raw screen coordinates are clamped to the display, so a finger slid off-screen reports
        // an edge value, for example rawX -15 becomes 0.
        int x = DragController.clamp((int) motionEvent.getRawX(), 0, dragController.displayMetrics.widthPixels);
        int y = DragController.clamp((int) motionEvent.getRawY(), 0, dragController.displayMetrics.heightPixels);
        // ACTION_UP and ACTION_CANCEL both reach the block below. A drop happens only on
        // ACTION_UP while a drag is running, and endDrag always runs.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onInterceptTouchEvent ACTION_MOVE: x="), ",y=", "InstaBookDragController");
                    // Returning dragging steals the rest of the gesture from children once a drag
                    // has started, which moves handling to onTouchEvent.
                    return dragController.dragging;
                }
                if (action != MotionEvent.ACTION_CANCEL) {
                    return dragController.dragging;
                }
            }
            TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onInterceptTouchEvent ACTION_UP: x="), ",y=", "InstaBookDragController");
            if (dragController.dragging && action == MotionEvent.ACTION_UP) {
                dragController.drop(x, y);
            }
            dragController.endDrag(x, y);
            return dragController.dragging;
        }
        TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onInterceptTouchEvent ACTION_DOWN: x="), ",y=", "InstaBookDragController");
        dragController.motionDownX = x;
        dragController.motionDownY = y;
        // Clearing the last target makes the first move of a new gesture fire onDragEnter instead
        // of onDragOver.
        dragController.lastDropTarget = null;
        return dragController.dragging;
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        DicaBookDragController dragController = this.dragController;
        // Without a running drag this layer does not claim the gesture, so the event can go to
        // other handlers.
        if (!dragController.dragging) {
            return false;
        }
        int action = motionEvent.getAction();
        int x = DragController.clamp((int) motionEvent.getRawX(), 0, dragController.displayMetrics.widthPixels);
        int y = DragController.clamp((int) motionEvent.getRawY(), 0, dragController.displayMetrics.heightPixels);
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action == MotionEvent.ACTION_CANCEL) {
                        dragController.endDrag(x, y);
                    }
                } else {
                    TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onTouchEvent ACTION_MOVE: x="), ",y=", "InstaBookDragController");
                    // findDropTarget fills this shared array with the target-relative point that
                    // is passed to the target callbacks.
                    int[] coordinates = dragController.dropCoordinates;
                    DragTarget dropTarget = dragController.findDropTarget(x, y, coordinates);
                    if (dropTarget != null) {
                        DragTarget dragTarget = dragController.lastDropTarget;
                        // Same target as the last move: only onDragOver. A different target: exit
                        // the old one, then enter the new one.
                        if (dragTarget == dropTarget) {
                            dropTarget.onDragOver(dragController.dragSource, coordinates[0], coordinates[1], (int) dragController.touchOffsetX, (int) dragController.touchOffsetY, dragController.dragView, dragController.dragInfo);
                        } else {
                            if (dragTarget != null) {
                                dragTarget.onDragExit(dragController.dragSource, coordinates[0], coordinates[1], (int) dragController.touchOffsetX, (int) dragController.touchOffsetY, dragController.dragView, dragController.dragInfo);
                            }
                            dropTarget.onDragEnter(dragController.dragSource, coordinates[0], coordinates[1], (int) dragController.touchOffsetX, (int) dragController.touchOffsetY, dragController.dragView, dragController.dragInfo);
                        }
                    } else {
                        DragTarget dragTarget2 = dragController.lastDropTarget;
                        if (dragTarget2 != null) {
                            // The finger has left every target, so the last one gets onDragExit.
                            dragTarget2.onDragExit(dragController.dragSource, coordinates[0], coordinates[1], (int) dragController.touchOffsetX, (int) dragController.touchOffsetY, dragController.dragView, dragController.dragInfo);
                        }
                    }
                    // Stored even when null, so returning to a target later fires onDragEnter
                    // again.
                    dragController.lastDropTarget = dropTarget;
                }
            } else {
                TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onTouchEvent ACTION_UP: x="), ",y=", "DicaBookDragController");
                if (dragController.dragging) {
                    dragController.drop(x, y);
                }
                // endDrag runs after drop, so the drag state is cleared whether or not a target
                // took the drop.
                dragController.endDrag(x, y);
            }
        } else {
            TouchLogger.log(motionEvent, TextBuilder.startingWith("DicaBookDragController onTouchEvent ACTION_DOWN: x="), ",y=", "InstaBookDragController");
            dragController.motionDownX = x;
            dragController.motionDownY = y;
        }
        // Every event is reported as consumed while dragging, including DOWN, which only records
        // the position.
        return true;
    }

    /**
     * Must be called before the view receives events, because the dispatch methods dereference
     * this field without a null check.
     */
    public void setDragController(DicaBookDragController dragController) {
        this.dragController = dragController;
    }

    /**
     * Passing null turns off the cell hit scan in dispatchTouchEvent.
     */
    public void setPager(ViewPager viewPager) {
        this.pager = viewPager;
    }

    /**
     * Two-argument constructor used when the layer is inflated from an XML layout.
     */
    public DicaBookDragLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
