/*
 * Keeps the page management screen's addedPageIndexes in step with the drag-sort list. A move
 * takes the entry out at one position and reinserts it at the other. A drag ending at the top
 * removes that entry and shows the add-page button again. Both callbacks do nothing while the list
 * is empty.
 */
package app.ixritra.ui;

import android.view.View;

import fenralix.app.R;
import fenralix.app.newphotobook.IxriTraPageManageActivity;
import dragsort.DragListener;

public class PageReorderListener implements DragListener
{
	public final IxriTraPageManageActivity activity;

	public PageReorderListener(IxriTraPageManageActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void moveItem(int i1, int i2)
	{
		if (activity.addedPageIndexes.isEmpty()) return;
		Integer item = activity.addedPageIndexes.remove (i1);
		activity.addedPageIndexes.add (i2, item);
	}
	
	@Override
	public void onDragStateChanged(boolean istop, int index)
	{
		if (activity.addedPageIndexes.isEmpty()) return;
		if (istop == true) {
			activity.findViewById (R.id.btnAddPage).setVisibility (View.VISIBLE);
			activity.addedPageIndexes.remove (index);
		}
	}
}
