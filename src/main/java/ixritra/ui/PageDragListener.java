/*
 * Drag-sort callback that mirrors each item move in the page-manage activity's pageOrder list;
 * drag state changes are ignored.
 */
package ixritra.ui;

import dragsort.DragListener;

import fenralix.app.ixritra.IxriTraPageManageActivity;

/**
 * 드래그 이동 처리.
 */
public class PageDragListener implements DragListener {

    public final IxriTraPageManageActivity activity;

    public PageDragListener(IxriTraPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDragStateChanged(boolean state, int initPos) {

    }

    @Override
    public void moveItem(int from, int to) {
        // The item is removed by index and then inserted, so moving 1 to 3 in [A,B,C,D] gives
        // [A,C,D,B].
        Integer temp = activity.pageOrder.remove(from);
        activity.pageOrder.add(to, temp);
    }
}
