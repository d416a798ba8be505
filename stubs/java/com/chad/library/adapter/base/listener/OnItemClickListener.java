// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base; 2.x is not served
// by Maven Central, whose 3.x/4.x have another API): a touch listener added to a RecyclerView that
// reports taps and long presses on its rows (onItemClick, onItemLongClick) and taps on the child
// views a holder registered with addOnClickListener (onItemChildClick). Positions are adapter positions.
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    dispatch(ev, false);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent ev) {
                    dispatch(ev, true);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void dispatch(MotionEvent ev, boolean longPress) {
        View row = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
        if (row == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) {
            return;
        }
        BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(row);
        // The row's layout position is passed on as it is, so header rows count in it and also
        // reach the callbacks; the library's 2.x listener skips header and footer rows and
        // subtracts the adapter's header count.
        int position = holder.getLayoutPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (longPress) {
            onItemLongClick(adapter, row, position);
            return;
        }
        if (holder instanceof BaseViewHolder) {
            Rect rect = new Rect();
            for (Integer id : ((BaseViewHolder) holder).childClickViewIds) {
                View child = row.findViewById(id);
                if (child != null && child.isShown() && child.getGlobalVisibleRect(rect)) {
                    int[] location = new int[2];
                    recyclerView.getLocationInWindow(location);
                    if (rect.contains((int) ev.getX() + location[0], (int) ev.getY() + location[1])) {
                        onItemChildClick(adapter, child, position);
                        return;
                    }
                }
            }
        }
        onItemClick(adapter, row, position);
    }

    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        onSimpleItemClick(adapter, view, position);
    }

    public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
    }

    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    }

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);
}
