/*
 * Handles a tap on one theme category item. It records the item's position as the selected index,
 * shows that category's selected image on the item and the normal image on every other item, then
 * refreshes the design list.
 */
package fenralix.app.photobtn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fenralix.app.R;

import themes.Category;

public class ThemeClickListener implements View.OnClickListener {

	public final PhotoBtnDesignSelectActivity activity;
	public final ViewGroup container;
	
	public ThemeClickListener(PhotoBtnDesignSelectActivity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}
	
    @Override
    public void onClick(View v) {
    	// The tag holds the item's position, which matches its index in categories.
    	int index = (Integer) v.getTag();
    	activity.selectedIndex = index;
    	
    	Category selected = activity.categories.get(index);
    	activity.imageLoader.displayImage(
			selected.selectedImage,
			(ImageView) v.findViewById(R.id.txtImg),
			activity.placeholder
		);
    	
    	// Children are matched to categories by position, so the container must hold no more items
    	// than categories.
    	for (int i = 0; i < container.getChildCount(); ++i) {
    		if (index == i) continue;
    		View view = container.getChildAt(i);
    		Category category = activity.categories.get(i);
    		activity.imageLoader.displayImage(
				category.normalImage, 
				(ImageView) view.findViewById(R.id.txtImg),
				activity.placeholder
			);
    	}
    	
    	activity.adapter.notifyDataSetChanged();
    	activity.listView.setAdapter(activity.adapter);
    }
}
