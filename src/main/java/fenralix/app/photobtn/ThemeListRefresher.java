/*
 * Rebuilds the row of theme category items from the activity's categories. Each item is inflated
 * and given its selected or normal image by comparison with selectedIndex. It is then tagged with
 * its position and wired to a ThemeClickListener.
 */
package fenralix.app.photobtn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import fenralix.app.R;

import themes.Category;

public class ThemeListRefresher implements Runnable {

	public final PhotoBtnDesignSelectActivity.ThemeAdapter host;

	public ThemeListRefresher(PhotoBtnDesignSelectActivity.ThemeAdapter host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.activity.adapter.notifyDataSetChanged(); 
    	// Existing items are removed first so repeated runs add no duplicates and child positions
    	// stay equal to category indexes.
    	host.activity.container.removeAllViews();
    	for (int i = 0; i < host.activity.categories.size(); ++i) {
    		LayoutInflater vi = (LayoutInflater) host.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.photobtn_theme_category_item, null);
            
            Category category = host.activity.categories.get(i);
            String url = (i == host.activity.selectedIndex) ? category.selectedImage : category.normalImage;
            host.activity.imageLoader.displayImage(
        		url, 
        		(ImageView) view.findViewById(R.id.txtImg), 
        		host.activity.placeholder
        	);
            
            // ThemeClickListener reads this tag back as an Integer index.
            view.setTag(i);
            view.setOnClickListener(new ThemeClickListener(host.activity, host.activity.container));
            host.activity.container.addView(view);
    	}
	}
}
