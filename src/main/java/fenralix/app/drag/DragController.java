package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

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
        return findTarget(dropTargets, x, y, dropCoordinates);
    }

    /**
     * The last visible target of targets under the screen point (x, y), or null; coordinates gets
     * the point in that target's coordinates. The drag controllers of every editor share it.
     */
    public static <T extends DropTarget> T findTarget(List<T> targets, int x, int y, int[] coordinates) {
        Rect r = new Rect();
        for (int i = targets.size() - 1; i >= 0; i--) {
            T target = targets.get(i);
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

    /** Hands the dragged item to the target under (x, y) if it accepts it; true when it did. */
    public boolean drop(int x, int y) {
        DropTarget target = findDropTarget(x, y, coordinates);
        return target != null && dropOn(target, dragSource, coordinates, (int) touchOffsetX, (int) touchOffsetY, dragInfo, dragData);
    }

    /**
     * Hands the dragged item to target (the point c in its coordinates) if it accepts it and tells
     * the source; true when it did.
     */
    public static boolean dropOn(DropTarget target, DragSource source, int[] c, int offsetX, int offsetY, DragInfo dragInfo, Object dragData) {
        target.onDragExit(source, c[0], c[1], offsetX, offsetY, dragInfo, dragData);
        boolean accepted = target.acceptDrop(source, c[0], c[1], offsetX, offsetY, dragInfo, dragData);
        if (accepted) {
            target.onDrop(source, c[0], c[1], offsetX, offsetY, dragInfo, dragData);
        }
        if (source != null) {
            source.onDragStateChanged((View) target, accepted);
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
