/*
 * A FrameLayout that feeds key and touch input to a shared MivaVexDragController and lets it take
 * over a gesture once a drag is under way. onInterceptTouchEvent records the press point and
 * returns the controller's dragging flag, so once a drag starts the rest of the gesture goes to
 * onTouchEvent. onTouchEvent either moves the floating DragView (mode 1) or rebuilds it at a new
 * size (mode 2), then reports enter, over or exit to drop targets. dispatchTouchEvent separately
 * stops the pager from swiping over a filled cell. setDragController must be called before any key
 * or touch event, since the handlers read dragController without a null check.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.Objects;

import fenralix.app.R;

import fenralix.app.mivavex.MivaVexConstants;

import dragdrop.DragView;
import dragdrop.DropTarget;

public class MivaVexDragLayer extends FrameLayout implements
        MivaVexDragController.DragCallbacks {
    /**
     * Holds all drag state (mode, drag view, anchors, last drop target); this layout only reads
     * and updates it.
     */
    public MivaVexDragController dragController;
    public ViewPager pager;

    public MivaVexDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key event, so no child sees keys while a drag is active.
        if (dragController.dragging) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MivaVexDragController controller = dragController;
        int action = ev.getAction();
        // Display metrics are refreshed only on a down, so the clamp bounds below use the display
        // size as it was when the gesture began.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService("window")).getDefaultDisplay()
                    .getMetrics(controller.displayMetrics);
        }
        // Raw screen coordinates, not view-local ones, are passed to clamp with bounds 0 and the
        // display width or height.
        int x = MivaVexDragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = MivaVexDragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onInterceptTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                controller.motionDownX = x;
                controller.motionDownY = y;
                // Clearing the last target makes the first target found in a new gesture get
                // onDragEnter rather than onDragOver.
                controller.lastDropTarget = null;
                break;
            case MotionEvent.ACTION_MOVE:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onInterceptTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onInterceptTouchEvent ACTION_UP: x="),
                        ",y=", "InstaBookDragController");
                // endDrag runs on every up or cancel, but drop runs only on an up during a drag.
                if (controller.dragging && action == MotionEvent.ACTION_UP) {
                    controller.drop(x, y);
                }
                controller.endDrag(x, y);
                break;
            default:
                break;
        }
        // True steals the gesture from the children, so later events go to onTouchEvent; false
        // leaves them to normal dispatch.
        return controller.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MivaVexDragController controller = dragController;
        // When no drag is active this layout does not consume the touch.
        if (!controller.dragging) {
            return false;
        }
        int action = ev.getAction();
        int x = MivaVexDragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = MivaVexDragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                controller.motionDownX = x;
                controller.motionDownY = y;
                break;
            case MotionEvent.ACTION_UP:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onTouchEvent ACTION_UP: x="),
                        ",y=", "MivaVexDragController");
                if (controller.dragging) {
                    controller.drop(x, y);
                }
                controller.endDrag(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                TouchLogger.log(ev,
                        new StringBuilder("MivaVexDragController onTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                int dragMode = controller.dragMode;
                // Mode 1 puts the window's registration point under the finger, using the
                // unclamped raw position; for example raw (300,500) with registration (40,60)
                // gives a window origin of (260,440).
                if (dragMode == 1) {
                    // Move the floating drag view with the finger
                    DragView dragView = controller.dragView;
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    WindowManager.LayoutParams params = dragView.layoutParams;
                    params.x = rawX - dragView.registrationX;
                    params.y = rawY - dragView.registrationY;
                    dragView.windowManager.updateViewLayout(dragView, params);
                } else if (dragMode == 2) {
                    // Resize the view from the grabbed edge
                    float viewLeft = controller.viewLeft;
                    // Finger offset from the anchor, in screen coordinates, with the anchor taken
                    // relative to the view's stored left and top.
                    float deltaX = x - (controller.anchorX + viewLeft);
                    float viewTop = controller.viewTop;
                    float deltaY = y - (controller.anchorY + viewTop);
                    // Change since the last applied offset; a squared length under 25 means a move
                    // shorter than 5 pixels, which is ignored so the view is not rebuilt on tiny
                    // moves. A move of (3,3) gives 18 and is skipped; (3,4) gives 25 and is
                    // applied.
                    float moveX = controller.lastDeltaX - deltaX;
                    float moveY = controller.lastDeltaY - deltaY;
                    // Skip movements shorter than 5 pixels
                    if (!(moveY * moveY + moveX * moveX < 25.0F)) {
                        // The offsets are stored only when a resize is applied, so skipped small
                        // moves add up until they reach 5 pixels.
                        controller.lastDeltaX = deltaX;
                        controller.lastDeltaY = deltaY;
                        int width = controller.viewWidth;
                        int height = controller.viewHeight;
                        int left = (int) viewLeft;
                        int top = (int) viewTop;
                        // Size is computed from the stored start size, so the offset is the total
                        // since the drag began. Edges 1 (left) and 2 (top) shrink the size and
                        // shift the origin by the same amount, keeping the opposite edge fixed:
                        // width 200, left 50 and deltaX 30 give width 170 and left 80, so the
                        // right edge stays at 250. Edges 3 and 4 change only the width or height.
                        int edge = controller.resizeEdge;
                        if (edge == 1) {
                            width = (int) (width - deltaX);
                            left = (int) (left + deltaX);
                        } else if (edge == 2) {
                            height = (int) (height - deltaY);
                            top = (int) (top + deltaY);
                        } else if (edge == 3) {
                            width = (int) (width + deltaX);
                        } else if (edge == 4) {
                            height = (int) (height + deltaY);
                        }
                        // A negative size skips the rebuild and leaves the previous drag view
                        // showing.
                        if (width >= 0 && height >= 0) {
                            controller.bubbleRadius = (int) controller.context.getResources()
                                    .getDimension(R.dimen.bubbleRadius);
                            Bitmap bitmap = controller.createDragBitmap(width, height);
                            DragView oldView = controller.dragView;
                            // The old window is removed before the new one is added, so only one
                            // floating view is on screen.
                            oldView.windowManager.removeView(oldView);
                            int radius = controller.bubbleRadius;
                            int padding = radius * 2;
                            // The new view is padded by the radius on every side; with radius 10
                            // and width 170 it is 190 wide, with its origin at left - 10.
                            DragView newView = controller.dragView = new DragView(controller.context, bitmap,
                                    left - radius, top - radius, 0, 0, padding + width, padding + height);
                            int currentRadius = controller.bubbleRadius;
                            newView.show(null, (left - currentRadius) * 2, (top - currentRadius) * 2);
                        }
                    }
                }
                int[] coordinates = controller.coordinates;
                // The coordinates array filled by findDropTarget is what each target callback
                // below receives.
                DropTarget dropTarget = controller.findDropTarget(x, y, coordinates);
                if (dropTarget != null) {
                    DropTarget lastTarget = controller.lastDropTarget;
                    // The same target as last move gets onDragOver; a new target gets onDragExit
                    // on the old one first, then onDragEnter.
                    if (lastTarget == dropTarget) {
                        dropTarget.onDragOver(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.dragOffsetX, (int) controller.dragOffsetY,
                                controller.dragView, controller.dragInfo);
                    } else {
                        if (lastTarget != null) {
                            lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                    (int) controller.dragOffsetX, (int) controller.dragOffsetY,
                                    controller.dragView, controller.dragInfo);
                        }
                        dropTarget.onDragEnter(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.dragOffsetX, (int) controller.dragOffsetY,
                                controller.dragView, controller.dragInfo);
                    }
                } else {
                    // With no target under the finger, the previous one (if any) gets onDragExit.
                    DropTarget lastTarget = controller.lastDropTarget;
                    if (lastTarget != null) {
                        lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.dragOffsetX, (int) controller.dragOffsetY,
                                controller.dragView, controller.dragInfo);
                    }
                }
                // Stored for the next move; becoming null after leaving every target makes a later
                // return fire onDragEnter again.
                controller.lastDropTarget = dropTarget;
                break;
            // Cancel ends the drag without calling drop.
            case MotionEvent.ACTION_CANCEL:
                controller.endDrag(x, y);
                break;
            default:
                break;
        }
        // Every event is consumed while a drag is active.
        return true;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Throws NullPointerException if no controller was set; otherwise returning false leaves
        // unhandled focus moves unconsumed.
        Objects.requireNonNull(dragController);
        return false;
    }

    public void setDragController(MivaVexDragController controller) {
        dragController = controller;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // The cell check runs only once a pager has been set.
        if (pager != null) {
            // The cell count comes from the RelativeLayout inside the first LinearLayout child;
            // each index i is then looked up in the three id arrays, which need at least that many
            // entries.
            int sizeOfLayout = ((RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0)).getChildCount();
            float x = ev.getX();
            float y = ev.getY();
            for (int i = 0; i < sizeOfLayout; i++) {
                FrameLayout currentCellLayout = (FrameLayout) findViewById(MivaVexConstants.cellLayoutIds[i]);
                ImageView widthView = (ImageView) findViewById(MivaVexConstants.cellWidthViewIds[i]);
                ImageView heightView = (ImageView) findViewById(MivaVexConstants.cellHeightViewIds[i]);
                MivaVexImageCell currentCell = (MivaVexImageCell) currentCellLayout.getChildAt(0);
                // Hit test in this layout's local coordinates: a cell starts after the width of
                // its width view and the height of its height view. With a width view 40 wide and
                // a cell 200 wide, x must lie in [40,240].
                if (x >= widthView.getWidth() && x <= (float) widthView.getWidth() + currentCell.getWidth()
                        && y >= heightView.getHeight() && y <= (float) heightView.getHeight() + currentCell.getHeight()) {
                    // Only cells with a nonzero imageState count; touches over empty cells stay
                    // open to the pager.
                    if (currentCell.imageState != 0) {
                        handled = true;
                        break;
                    }
                }
            }

            // Keep the pager from intercepting touches over a filled cell
            if (handled) {
                // Checked on every event, so the request is renewed for each event over a filled
                // cell.
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The cell check only sets the pager flag; the event is always passed on to normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }
}
