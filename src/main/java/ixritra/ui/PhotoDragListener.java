/*
 * Drag-sort callback that moves a PhotoItem within the photo-manage activity's pageOrder list to
 * match each drag; drag state changes are ignored.
 */
package ixritra.ui;

import app.book.model.PhotoItem;
import dragsort.DragListener;

import fenralix.app.ixritra.IxriTraPhotoManageActivity;

/**
 * 드래그 이동 처리.
 */
public class PhotoDragListener implements DragListener {

    public final IxriTraPhotoManageActivity activity;

    public PhotoDragListener(IxriTraPhotoManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDragStateChanged(boolean state, int initPos) {

    }

    @Override
    public void moveItem(int from, int to) {

        // Removing first shifts later items left, so to is an index in the shortened list; moving
        // 0 to 2 in [A,B,C] gives [B,C,A].
        PhotoItem temp = activity.pageOrder.remove(from);
        activity.pageOrder.add(to, temp);
    }
}
