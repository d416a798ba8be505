package listener;

import android.view.View;

import dragsort.DragListener;

import fenralix.app.R;
import fenralix.app.dicabook.probook.DicaBookPageManageActivity;

/**
 * The page grid of the pro photobook page manager: keeps the pages added in this session
 * (addedPageNumbers) in grid order when one is dragged, and drops one dragged onto the delete
 * zone, which frees room for another page (the add button shows again).
 */
public class CartDataHolder implements DragListener {

    public final DicaBookPageManageActivity activity;

    public CartDataHolder(DicaBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void moveItem(int from, int to) {
        // Remove then insert keeps the list in grid order: [a,b,c] moved 0 to 2 gives [b,c,a].
        if (activity.addedPageNumbers.isEmpty()) return;
        Integer item = activity.addedPageNumbers.remove(from);
        activity.addedPageNumbers.add(to, item);
    }

    @Override
    public void onDragStateChanged(boolean state, int position) {
        if (activity.addedPageNumbers.isEmpty()) return;
        if (state) {
            activity.findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
            activity.addedPageNumbers.remove(position);
        }
    }
}
