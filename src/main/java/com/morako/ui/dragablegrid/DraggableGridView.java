/*
 * Lays its children out in a fixed three-column grid and lets the user long-press a cell and drag
 * it to another slot or onto a delete zone. A down event posts the longPress timer. If it fires,
 * the cell first touched becomes dragged and is faded, and the parent is told not to intercept.
 * From then on onInterceptTouchEvent claims the gesture and onTouchEvent moves the cell with the
 * finger. On release the cell is removed or moved, and rearrangeListener is told. The shared
 * dragged index is also read by onLayout, which leaves that cell where the finger put it.
 */
package com.morako.ui.dragablegrid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import dragsort.DragListener;

/**
 * A grid of page thumbnails whose cells can be reordered by long-press and drag, or dropped on a
 * DeleteDropZoneView. The cells are laid out row by row, COLUMNS to a row, each as wide as a
 * column and 3/4 as tall.
 */
public class DraggableGridView extends ViewGroup {

    public static final int COLUMNS = 3;

    /** Settings the page-manage screens hand to the grid for its page labels. */
    public int columnCount;
    public int pageSpacing;
    public int currentIndex;
    public int startOffset;
    public int maxThumbnailSize;
    /** Gap between cells, in pixels. */
    public int columnGap;
    public int endpaperCount;
    public int pictorialCount;
    public int coverLabelMode;
    public int coverLabelType;
    public int coverLabelWidth;
    public int coverLabelHeight;
    /** The product whose pages the grid shows (DicaBook page manager). */
    public String productCode = "";

    /** Rows added below the cells so there is room to drag past the last one. */
    public int extraPages;

    public DeleteDropZoneView deleteZone;
    public DragListener rearrangeListener;

    /**
     * The index of the child being dragged, or -1 when no drag is active.
     */
    public int dragged = -1;
    public float downX, downY;
    /**
     * Posted on each down and removed on up or cancel, so it runs only when a press outlasts the
     * system long-press timeout.
     */
    public final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Uses the coordinates of the down event, so the picked cell is the one first touched,
            // not the one under the finger's current position.
            dragged = indexAt((int) downX, (int) downY);
            if (dragged >= 0) {
                getChildAt(dragged).setAlpha(0.6f);
                // Keeps a scrolling parent from taking over the gesture once a drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    };

    public DraggableGridView(Context context) {
        super(context);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeleteZone(DeleteDropZoneView zone) {
        deleteZone = zone;
    }

    public void setOnRearrangeListener(DragListener listener) {
        rearrangeListener = listener;
    }

    public void addExtraPage() {
        extraPages++;
        requestLayout();
    }

    /**
     * Splits the width, minus COLUMNS + 1 gaps (one at each side and one between each pair of
     * columns), into equal columns. For example, width 330 and gap 6 give (330 - 24) / 3 = 102.
     * The result is kept at least 1.
     */
    public int cellWidth(int width) {
        return Math.max(1, (width - columnGap * (COLUMNS + 1)) / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cw = cellWidth(width);
        // Cells are 3/4 as tall as they are wide, using integer division, e.g. 102 wide gives 76
        // tall.
        int ch = cw * 3 / 4;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        }
        // Rounds the rows up, e.g. 7 children give 3 rows, then adds extraPages empty rows. The
        // height is every row plus its gap, plus one more gap at the top.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS + extraPages;
        setMeasuredDimension(width, resolveSize(rows * (ch + columnGap) + columnGap, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = cellWidth(r - l);
        int ch = cw * 3 / 4;
        for (int i = 0; i < getChildCount(); i++) {
            // The dragged cell keeps the position onTouchEvent gave it; laying it out here would
            // snap it back to its slot.
            if (i == dragged) continue;
            int x = columnGap + (i % COLUMNS) * (cw + columnGap);
            int y = columnGap + (i / COLUMNS) * (ch + columnGap);
            getChildAt(i).layout(x, y, x + cw, y + ch);
        }
    }

    /** The index of the cell slot under (x, y), or -1 outside the cells. */
    public int indexAt(int x, int y) {
        int cw = cellWidth(getWidth());
        int ch = cw * 3 / 4;
        // Integer division gives the cell whose width plus the gap after it holds the point. With
        // cw 102 and gap 6, x = 110 gives column 0 and x = 120 gives column 1.
        int col = (x - columnGap) / (cw + columnGap);
        int row = (y - columnGap) / (ch + columnGap);
        // This is checked separately because truncating division would put points in the leading
        // gap into column or row 0. Points past the last cell fail the count check below.
        if (x < columnGap || y < columnGap || col >= COLUMNS) return -1;
        int index = row * COLUMNS + col;
        return index < getChildCount() ? index : -1;
    }

    public boolean overDeleteZone(MotionEvent event) {
        // A missing or hidden zone never counts as a hit.
        if (deleteZone == null || deleteZone.getVisibility() != VISIBLE) return false;
        Rect rect = new Rect();
        deleteZone.getGlobalVisibleRect(rect);
        // The zone can lie outside this grid, so both the zone and the touch are compared in
        // global coordinates rather than the grid's own.
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPress);
        }
        // Claims the event stream only after longPress has set dragged; until then the children
        // get their touches.
        return dragged >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag active, this returns true on down so the rest of the gesture still arrives
        // here. Any event other than a move cancels the pending long press.
        if (dragged < 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (event.getAction() != MotionEvent.ACTION_MOVE) removeCallbacks(longPress);
            return true;
        }
        View cell = getChildAt(dragged);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Centres the cell under the finger by laying it out directly. onLayout skips the
                // dragged cell, so a relayout does not undo this.
                int x = (int) event.getX() - cell.getWidth() / 2;
                int y = (int) event.getY() - cell.getHeight() / 2;
                cell.layout(x, y, x + cell.getWidth(), y + cell.getHeight());
                if (deleteZone != null) deleteZone.setHighlighted(overDeleteZone(event));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragged;
                // Cleared before the drop is handled, so the requestLayout at the end puts every
                // cell back in a slot.
                dragged = -1;
                cell.setAlpha(1f);
                if (deleteZone != null) deleteZone.setHighlighted(false);
                if (overDeleteZone(event)) {
                    removeViewAt(from);
                    // A delete reports onDragStateChanged with true and the old index. A normal
                    // drop reports false after any move.
                    if (rearrangeListener != null) rearrangeListener.onDragStateChanged(true, from);
                } else {
                    int to = indexAt((int) event.getX(), (int) event.getY());
                    // A drop outside every slot, e.g. below the last row, sends the cell to the
                    // end.
                    if (to < 0) to = getChildCount() - 1;
                    if (to != from) {
                        removeViewAt(from);
                        // Re-adding the same view at to shifts the cells between from and to by
                        // one place; the listener receives the same pair.
                        addView(cell, to);
                        if (rearrangeListener != null) rearrangeListener.moveItem(from, to);
                    }
                    if (rearrangeListener != null) rearrangeListener.onDragStateChanged(false, from);
                }
                requestLayout();
                break;
        }
        return true;
    }
}
