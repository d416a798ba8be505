package fenralix.app.drag;

import android.content.Context;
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
        return DragController.findTarget(dropTargets, x, y, coordinates);
    }

    public boolean drop(int x, int y) {
        DragTarget target = findDropTarget(x, y, dropCoordinates);
        return target != null && DragController.dropOn(target, dragSource, dropCoordinates, (int) touchOffsetX, (int) touchOffsetY, dragView, dragInfo);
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
