package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DragInfo;
import dragdrop.DragSource;
import dragdrop.DropTarget2;

/**
 * The drag state of the output editor's drag layer (OutputDragLayer): the dragged source, where
 * the gesture started, and which registered target the finger is over.
 */
public class OutputDragController {

    /** Implemented by the layer that routes touches to this controller. */
    public interface DragLayerHost {
    }

    public Context context;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public boolean dragging;
    public int motionDownX;
    public int motionDownY;
    public float touchOffsetX;
    public float touchOffsetY;
    public DragSource dragSource;
    public DragInfo dragInfo;
    public Object dragData;
    public DropTarget2 lastDropTarget;
    public int[] coordinatesTemp = new int[2];
    public ArrayList<DropTarget2> dropTargets = new ArrayList<>();

    public OutputDragController(Context context) {
        this.context = context;
    }

    /** val kept within [min, max]. */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        return val > max ? max : val;
    }

    public DropTarget2 findDropTarget(int x, int y, int[] coordinates) {
        Rect r = new Rect();
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            DropTarget2 target = dropTargets.get(i);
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
        int[] c = coordinatesTemp;
        DropTarget2 target = findDropTarget(x, y, c);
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
        if (dragging) {
            dragging = false;
            lastDropTarget = null;
            dragSource = null;
            dragData = null;
        }
    }
}
