/*
 * Lays an adapter's views side by side in one row and scrolls them sideways by drag and fling.
 * Gestures only move the target position nextX and ask for layout. Each onLayout then shifts the
 * children by the difference from currentX, drops the ones that left the view into removedViews,
 * adds adapter views at either end, reusing dropped ones, and places them from displayOffset. The
 * Scroller drives flings and scrollTo, with layout posted again until it finishes, and taps map
 * back to adapter positions through leftViewIndex.
 */
package fenralix.app.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its adapter's views out in one horizontal row and scrolls sideways by drag and
 * fling. Views scrolled out of sight are recycled. Taps go to the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public ListAdapter adapter;
    /** Adapter position of the view just left of the first child shown. */
    public int leftViewIndex = -1;
    /** Adapter position of the view just right of the last child shown. */
    public int rightViewIndex = 0;
    /**
     * currentX is the scroll position the children are laid out at, nextX the one the next layout
     * moves to; their difference is the shift applied to every child.
     */
    public int currentX;
    public int nextX;
    /**
     * Largest scroll position; it stays Integer.MAX_VALUE until the adapter's last item has been
     * added, when fillListRight sets it.
     */
    public int maxX = Integer.MAX_VALUE;
    /**
     * Left edge of the first child relative to the view; negative when that child is partly
     * scrolled off.
     */
    public int displayOffset = 0;
    public Scroller scroller;
    public GestureDetector gestureDetector;
    /**
     * Views taken out by removeNonVisibleItems, handed back to the adapter as convertView.
     */
    public final Queue<View> removedViews = new LinkedList<View>();
    /**
     * Set by the observer and consumed in onLayout, so a data change rebuilds the row there
     * without losing the scroll position.
     */
    public boolean dataChanged = false;

    public final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set starts over at the row's start, unlike onChanged.
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Posted from onLayout while the scroller runs, so each frame lays out again and a fling or
     * scrollTo animates.
     */
    public final Runnable layoutRequest = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public final synchronized void initView() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling, so the row halts under the finger.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                synchronized (HorizontalListView.this) {
                    // The velocity is negated because a leftward fling, with negative velocity,
                    // moves further along the row; the end is bounded by 0 and maxX.
                    scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                synchronized (HorizontalListView.this) {
                    // distanceX is positive when the finger moves left, which raises nextX and
                    // brings items further right into view.
                    nextX += (int) distanceX;
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0 && getOnItemClickListener() != null) {
                    // Children hold adapter positions from leftViewIndex + 1 on: with
                    // leftViewIndex 2, child 0 is item 3.
                    int position = leftViewIndex + 1 + index;
                    getOnItemClickListener().onItemClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0 && getOnItemLongClickListener() != null) {
                    int position = leftViewIndex + 1 + index;
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
                }
            }
        });
    }

    /** Index of the child under the touch, or -1. */
    public final int childIndexAt(MotionEvent e) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            if (rect.contains((int) e.getX(), (int) e.getY()))
                return i;
        }
        return -1;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public final synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    /** Scrolls smoothly so that x pixels of the row lie left of the view's edge. */
    public synchronized void scrollTo(int x) {
        // Runs from nextX over the distance to x at the Scroller's default duration; onLayout
        // reads its position each frame.
        scroller.startScroll(nextX, 0, x - nextX, 0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event even when a child handled it, so drags and flings also
        // work over the items.
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    public final void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A child without layout params gets wrap-content width and the list's full height.
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // viewPos -1 appends at the right end, 0 inserts at the left.
        addViewInLayout(child, viewPos, params, true);
        // A child is measured at the size its layout gives it (within the list's), not at that of
        // a picture that may not have loaded yet.
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0, params.height));
    }

    @Override
    public synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null)
            return;

        // A data change rebuilds the children but keeps the scroll position.
        if (dataChanged) {
            int oldX = currentX;
            initView();
            removeAllViewsInLayout();
            // initView zeroes nextX and resets maxX, so the old position is put back and maxX is
            // found again once the last item is added.
            nextX = oldX;
            dataChanged = false;
        }
        // While a fling or scrollTo runs, its current position replaces nextX.
        if (scroller.computeScrollOffset())
            nextX = scroller.getCurrX();
        // nextX is clamped to 0..maxX, and a fling that hits either end is stopped.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // dx is how far each child moves: scrolling from 0 to 40 gives -40. Removing first frees
        // views for fill to reuse, and positioning last places old and new children together.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;

        if (!scroller.isFinished())
            post(layoutRequest);
    }

    public final void fillList(int dx) {
        // With no children both fills start from edge 0.
        View child = getChildAt(getChildCount() - 1);
        fillListRight(child != null ? child.getRight() : 0, dx);
        child = getChildAt(0);
        fillListLeft(child != null ? child.getLeft() : 0, dx);
    }

    public final void fillListRight(int rightEdge, int dx) {
        // Adds items at the right until the row, shifted by dx, reaches the view's right edge or
        // the adapter runs out.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, -1);
            // Child edges are those of the layout at currentX, so currentX plus the last right
            // edge is the row's full width: a 500 px row in a 300 px view gives maxX 200.
            rightEdge += child.getMeasuredWidth();
            // The row's end is known once the last item is laid out.
            if (rightViewIndex == adapter.getCount() - 1)
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            rightViewIndex++;
        }
    }

    public final void fillListLeft(int leftEdge, int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            // displayOffset moves left by the new child's width so positionItems puts it before
            // the old first child.
            displayOffset -= child.getMeasuredWidth();
        }
    }

    public final void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            // The dropped child's width is added to displayOffset so the remaining children keep
            // their place.
            displayOffset += child.getMeasuredWidth();
            removedViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // A last child whose left edge after the shift is at or past the view's width is off
        // screen and dropped; rightViewIndex steps back to its position.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    public final void positionItems(int dx) {
        if (getChildCount() > 0) {
            // displayOffset plus dx is the first child's new left edge; the children are then
            // placed edge to edge from there at top 0.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }
}
