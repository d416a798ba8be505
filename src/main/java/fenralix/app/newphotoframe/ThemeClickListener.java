/*
 * Handles a tap on a category tab. It reads the tab's index from the view tag and stores it as the
 * activity's selectedCategory. It then shows the selected image on the tapped tab and the normal
 * image on every other child of the container. Finally it refreshes the design list.
 */
package fenralix.app.newphotoframe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import themes.Category;

import fenralix.app.R;

/** DesignSelect 테마 탭 클릭 리스너. */
public class ThemeClickListener implements View.OnClickListener {
    public final PhotoFrameDesignSelectActivity activity;
    public final ViewGroup container;

    public ThemeClickListener(PhotoFrameDesignSelectActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        // The tag must be the Integer index that ThemeListRefresher attached to the tab.
        int i = (Integer) v.getTag();
        activity.selectedCategory = i;
        Category tagObj = activity.categories.get(i);
        activity.imageLoader.display(tagObj.selectedImage, (ImageView) v.findViewById(R.id.txtImg), activity.displayOptions);
        // This assumes the container's child order matches the category list order, since each
        // child position is used as a category index.
        for (int i2 = 0; i2 < container.getChildCount(); i2++) {
            if (i != i2) {
                View childAt = container.getChildAt(i2);
                Category tagObjs = activity.categories.get(i2);
                activity.imageLoader.display(tagObjs.normalImage, (ImageView) childAt.findViewById(R.id.txtImg), activity.displayOptions);
            }
        }
        activity.designAdapter.notifyDataSetChanged();
        activity.designListView.setAdapter(activity.designAdapter);
    }
}
