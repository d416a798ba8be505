package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DragInfo;
import dragdrop.DragSource;
import dragdrop.DropTarget;

/**
 * The drag state of the calendar editor's drag layer: which source is dragged, where the gesture
 * started, and which of the registered drop targets the finger is over.
 */
public class DragController {

    /** Implemented by the layer that routes touches to this controller. */
    public interface Listener {
    }

    public Context context;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public boolean active;
    public int motionDownX;
    public int motionDownY;
    public float touchOffsetX;
    public float touchOffsetY;
    public DragSource dragSource;
    public DragInfo dragInfo;
    public Object dragData;
    public DropTarget lastDropTarget;
    /** Shared scratch array; findDropTarget leaves the touch point in the target's coordinates in it. */
    public int[] coordinates = new int[2];
    public View originator;
    public int originX;
    public int originY;
    public ArrayList<DropTarget> dropTargets = new ArrayList<>();

    public DragController(Context context) {
        this.context = context;
    }

    /** val kept within [min, max]. */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        return val > max ? max : val;
    }

    /** The last registered visible target under the screen point (x, y), or null. */
    public DropTarget findDropTarget(int x, int y, int[] dropCoordinates) {
        Rect r = new Rect();
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = dropTargets.get(i);
            View view = (View) target;
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getHitRect(r);
            view.getLocationOnScreen(dropCoordinates);
            r.offset(dropCoordinates[0] - view.getLeft(), dropCoordinates[1] - view.getTop());
            if (r.contains(x, y)) {
                dropCoordinates[0] = x - dropCoordinates[0];
                dropCoordinates[1] = y - dropCoordinates[1];
                return target;
            }
        }
        return null;
    }

    /** Hands the dragged item to the target under (x, y) if it accepts it; true when it did. */
    public boolean drop(int x, int y) {
        int[] c = coordinates;
        DropTarget target = findDropTarget(x, y, c);
        if (target == null) {
            return false;
        }
        target.onDragExit(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragInfo, dragData);
        boolean accepted = target.acceptDrop(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragInfo, dragData);
        if (accepted) {
            target.onDrop(dragSource, c[0], c[1], (int) touchOffsetX, (int) touchOffsetY, dragInfo, dragData);
        }
        if (dragSource != null) {
            dragSource.onDragStateChanged((View) target, accepted);
        }
        return accepted;
    }

    public void endDrag(int x, int y) {
        if (active) {
            active = false;
            lastDropTarget = null;
            dragSource = null;
            dragData = null;
        }
    }
}
