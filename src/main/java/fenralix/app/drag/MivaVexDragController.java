package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DragSource;
import dragdrop.DragView;
import dragdrop.DropTarget;

/**
 * The drag state of the MivaVex editor's drag layer (MivaVexDragLayer). dragMode 1 moves the
 * floating dragView with the finger; dragMode 2 resizes a frame from the grabbed edge
 * (resizeEdge 1 left, 2 top, 3 right, 4 bottom), redrawing its outline with createDragBitmap.
 */
public class MivaVexDragController {

    /** Implemented by the layer that routes touches to this controller. */
    public interface DragCallbacks {
    }

    public Context context;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public boolean dragging;
    public int dragMode;
    public int motionDownX;
    public int motionDownY;
    public float dragOffsetX;
    public float dragOffsetY;
    public DragSource dragSource;
    public DragView dragView;
    public Object dragInfo;
    public DropTarget lastDropTarget;
    public int[] coordinates = new int[2];
    public ArrayList<DropTarget> dropTargets = new ArrayList<>();

    /** The frame being resized: its original left/top, size, and the grab point inside it. */
    public float viewLeft;
    public float viewTop;
    public int viewWidth;
    public int viewHeight;
    public float anchorX;
    public float anchorY;
    public float lastDeltaX;
    public float lastDeltaY;
    public int resizeEdge;
    public int bubbleRadius;

    public MivaVexDragController(Context context) {
        this.context = context;
    }

    /** val kept within [min, max]. */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        return val > max ? max : val;
    }

    /**
     * The outline of a width x height frame, padded by bubbleRadius on every side, with a handle
     * at the middle of each edge.
     */
    public Bitmap createDragBitmap(int width, int height) {
        int r = bubbleRadius;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width + r * 2), Math.max(1, height + r * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x2F, 0x6F, 0xDE));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(r, r, r + width, r + height, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(r, r + height / 2f, r, paint);
        canvas.drawCircle(r + width / 2f, r, r, paint);
        canvas.drawCircle(r + width, r + height / 2f, r, paint);
        canvas.drawCircle(r + width / 2f, r + height, r, paint);
        return bitmap;
    }

    public DropTarget findDropTarget(int x, int y, int[] dropCoordinates) {
        return DragController.findTarget(dropTargets, x, y, dropCoordinates);
    }

    public boolean drop(int x, int y) {
        DropTarget target = findDropTarget(x, y, coordinates);
        return target != null && DragController.dropOn(target, dragSource, coordinates, (int) dragOffsetX, (int) dragOffsetY, dragView, dragInfo);
    }

    public void endDrag(int x, int y) {
        if (dragging) {
            dragging = false;
            dragMode = 0;
            lastDropTarget = null;
            if (dragView != null && dragView.layoutParams != null) {
                dragView.windowManager.removeView(dragView);
            }
            dragView = null;
        }
    }
}
