package fenralix.app.drag;

import android.content.Context;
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
        return DragController.findTarget(dropTargets, x, y, coordinates);
    }

    public boolean drop(int x, int y) {
        DropTarget2 target = findDropTarget(x, y, coordinatesTemp);
        return target != null && DragController.dropOn(target, dragSource, coordinatesTemp, (int) touchOffsetX, (int) touchOffsetY, dragInfo, dragData);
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
