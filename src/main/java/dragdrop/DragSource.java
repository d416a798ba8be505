package dragdrop;

import android.view.View;

/** A view a drag can start from (a calendar photo cell). */
public interface DragSource {

    boolean isDragEnabled();

    /** Called when a drag from this source ends; target is the view dropped on, success whether it took the drop. */
    void onDragStateChanged(View target, boolean success);
}
