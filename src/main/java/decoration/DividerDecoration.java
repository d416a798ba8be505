/*
 * Draws a divider under each visible row and paints a copy of the current section's header over
 * the top of a RecyclerView. It also turns taps on that copy into ItemActionListener calls.
 * onDrawOver finds the header for the first visible item, binds it into one reused view holder,
 * then measures and draws it. It records headerPosition and pinnedBottom, which the touch listener
 * installed by attach reads to decide whether a touch is on the pinned header. Builder fixes the
 * header view type, divider resource, divider switch and listener once, at construction.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dd.ItemActionListener;

/**
 * Keeps the date header of the first visible row pinned at the top of a photo grid (the next
 * header pushes it up), optionally draws a divider under each row, and reports taps and long
 * presses on the pinned header to headerClickListener.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    public static class Builder {
        public final int headerType;
        public int dividerId;
        public boolean enableDivider;
        public ItemActionListener headerClickListener;

        public Builder(int headerType) {
            this.headerType = headerType;
        }

        public DividerDecoration build() {
            return new DividerDecoration(this);
        }
    }

    public final int headerType;
    public final int dividerId;
    public final boolean enableDivider;
    public final ItemActionListener headerClickListener;

    public Drawable divider;
    public RecyclerView.ViewHolder headerHolder;
    /**
     * Set each time onDrawOver draws a header and not cleared when nothing is drawn. pinnedBottom,
     * which is reset to 0 each frame, then keeps touches off the stale value.
     */
    public int headerPosition = RecyclerView.NO_POSITION;
    /** Bottom of the pinned header as drawn last, in the grid's coordinates (0 when none). */
    public int pinnedBottom;
    public RecyclerView attachedTo;

    public DividerDecoration(Builder builder) {
        this.headerType = builder.headerType;
        this.dividerId = builder.dividerId;
        this.enableDivider = builder.enableDivider;
        this.headerClickListener = builder.headerClickListener;
    }

    /** The adapter position of the header of the section that holds position, or NO_POSITION. */
    public int findHeaderPosition(RecyclerView.Adapter<?> adapter, int position) {
        // Walks back from position, clamped to the last item, to the nearest item of headerType.
        // For example, with a header at 0 and photos at 1 to 5, position 3 gives 0. An empty
        // adapter starts at -1 and returns NO_POSITION.
        for (int i = Math.min(position, adapter.getItemCount() - 1); i >= 0; i--) {
            if (adapter.getItemViewType(i) == headerType) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Draws nothing when dividers are off or no drawable resource was given.
        if (!enableDivider || dividerId == 0) {
            return;
        }
        if (divider == null) {
            // The drawable is loaded on the first draw and kept for later frames.
            divider = ContextCompat.getDrawable(parent.getContext(), dividerId);
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // A drawable with no intrinsic height, such as a plain colour reporting -1, still
            // draws one pixel.
            int height = Math.max(1, divider.getIntrinsicHeight());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + height);
            divider.draw(c);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Installs the tap handling the first time the decoration draws on a given grid.
        attach(parent);
        // Reset first, so every early return below leaves no tappable header area.
        pinnedBottom = 0;
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        // Child 0 is the topmost laid-out row, so the header of its section is the one to pin.
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (first == RecyclerView.NO_POSITION) {
            return;
        }
        int position = findHeaderPosition(adapter, first);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // A separate holder is made once and rebound each frame, because the grid's own header
        // view may be scrolled away or recycled.
        if (headerHolder == null || headerHolder.getItemViewType() != headerType) {
            headerHolder = adapter.createViewHolder(parent, headerType);
        }
        adapter.bindViewHolder(headerHolder, position);
        headerPosition = position;
        View header = headerHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A fixed layout height is used as is; otherwise the header is measured to fit its
        // content.
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; the canvas translation below puts it in place.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        // The next header on screen pushes the pinned one up.
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition != RecyclerView.NO_POSITION && childPosition > position
                    && adapter.getItemViewType(childPosition) == headerType) {
                // Once the next header's top comes within the pinned header's height, the pinned
                // one moves up by the overlap. For example, height 40 and a next top of 25 give
                // -15, while a next header lower down gives 0.
                offset = Math.min(0, child.getTop() - header.getMeasuredHeight());
                break;
            }
        }
        int save = c.save();
        c.translate(parent.getPaddingLeft(), parent.getPaddingTop() + offset);
        header.draw(c);
        c.restoreToCount(save);
        // Touches are compared with this bottom, so a header that is partly pushed up has a
        // smaller tap area.
        pinnedBottom = parent.getPaddingTop() + offset + header.getMeasuredHeight();
    }

    /** Routes taps that land on the pinned header to headerClickListener. */
    public void attach(final RecyclerView parent) {
        // Stops a second touch listener from being added on every frame.
        if (attachedTo == parent) {
            return;
        }
        attachedTo = parent;
        final GestureDetector detector = new GestureDetector(parent.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onPinnedHeader is true only when headerHolder is non-null, so reading itemView
                // here is covered.
                if (headerClickListener != null && onPinnedHeader(e)) {
                    headerClickListener.onHeaderClick(headerHolder.itemView, headerHolder.itemView.getId(), headerPosition);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (headerClickListener != null && onPinnedHeader(e)) {
                    headerClickListener.onHeaderLongClick(headerHolder.itemView, headerHolder.itemView.getId(), headerPosition);
                }
            }
        });
        parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Tested before the detector sees the event. Every event is passed to the detector
                // so it can recognise taps and long presses.
                boolean onHeader = onPinnedHeader(e);
                detector.onTouchEvent(e);
                // A tap on the pinned header is not passed to the row drawn under it.
                return onHeader && e.getAction() == MotionEvent.ACTION_UP;
            }
        });
    }

    public boolean onPinnedHeader(MotionEvent e) {
        // pinnedBottom and getY are both in the grid's coordinates, so they are compared directly.
        return headerHolder != null && headerPosition != RecyclerView.NO_POSITION && e.getY() < pinnedBottom;
    }
}
