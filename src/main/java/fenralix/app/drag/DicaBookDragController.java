package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DragSource;
import dragdrop.DragTarget;
import dragdrop.DragView;

/**
 * The drag state of the photobook editor's drag layer (DicaBookDragLayer): the dragged source and
 * view, where the gesture started, and which registered target the finger is over.
 */
public class DicaBookDragController {

    /** Implemented by the layer that routes touches to this controller. */
    public interface DragListener {
    }

    public Context context;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public boolean dragging;
    public int motionDownX;
    public int motionDownY;
    public float touchOffsetX;
    public float touchOffsetY;
    public DragSource dragSource;
    public DragView dragView;
    public Object dragInfo;
    public DragTarget lastDropTarget;
    public int[] dropCoordinates = new int[2];
    public ArrayList<DragTarget> dropTargets = new ArrayList<>();

    public DicaBookDragController(Context context) {
        this.context = context;
    }

    /** The last registered visible target under the screen point (x, y), or null. */
    public DragTarget findDropTarget(int x, int y, int[] coordinates) {
        Rect r = new Rect();
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            DragTarget target = dropTargets.get(i);
            View view = (View) target;
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getHitRect(r);
            view.getLocationOnScreen(coordinates);
            r.offset(coordinates[0] - view.getLeft(), coordinates[1] - view.getTop());
            if (r.contains(x, y)) {
                coordinates[0] = x - coordinates[0];
                coordinates[1] = y - coordinates[1];
                return target;
            }
        }
        return null;
    }

    public boolean drop(int x, int y) {
        int[] c = dropCoordinates;
        DragTarget target = findDropTarget(x, y, c);
        if (target == null) {
            return false;
        }
        target.onDragExit(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragInfo);
        boolean accepted = target.acceptDrop(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragInfo);
        if (accepted) {
            target.onDrop(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragInfo);
        }
        if (dragSource != null) {
            dragSource.onDragStateChanged((View) target, accepted);
        }
        return accepted;
    }

    public void endDrag(int x, int y) {
        if (dragging) {
            dragging = false;
            lastDropTarget = null;
            if (dragView != null && dragView.layoutParams != null) {
                dragView.windowManager.removeView(dragView);
            }
            dragView = null;
        }
    }
}
