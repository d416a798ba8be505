package dragdrop;

import android.view.View;

/** A view a drag can start from (an ixritra photo cell). */
public interface Draggable {

    boolean canDrag();

    /** Called when a drag from this view ends; view is the view dropped on, hasFocus whether it took the drop. */
    void onItemFocus(View view, boolean hasFocus);
}
