/*
 * Rebuilds the category tab strip. It notifies the design adapter, clears categoryLayout, then
 * inflates one item view per category in list order. The tab at the selectedCategory index gets
 * the selected image and every other tab gets the normal image. Each view is tagged with its
 * Integer index and given a ThemeClickListener on the same layout, so a tap maps child position to
 * category index.
 */
package fenralix.app.newphotoframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import images.ImageLoadHelper;

import themes.Category;

import fenralix.app.R;

public class ThemeListRefresher implements Runnable {
    public final PhotoFrameDesignSelectActivity.CategoryLoader holder;

    public ThemeListRefresher(PhotoFrameDesignSelectActivity.CategoryLoader holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        PhotoFrameDesignSelectActivity activity = holder.activity;
        activity.designAdapter.notifyDataSetChanged();
        activity.categoryLayout.removeAllViews();
        int i = 0;
        while (i < activity.categories.size()) {
            View view = new View(activity);
            // Because the parent is null, the item layout's root layout attributes get no parent
            // to apply them; addView below attaches the view.
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.ixritra_theme_category_item, null);
            Category category = activity.categories.get(i);
            ImageLoadHelper loader;
            String imageUri;
            if (i == activity.selectedCategory) {
                loader = activity.imageLoader;
                imageUri = category.selectedImage;
            } else {
                loader = activity.imageLoader;
                imageUri = category.normalImage;
            }
            loader.display(imageUri, (ImageView) view.findViewById(R.id.txtImg), activity.displayOptions);
            LinearLayout linearLayout = activity.categoryLayout;
            // The tag has to be an Integer, because ThemeClickListener casts it back to an int
            // index.
            view.setTag(Integer.valueOf(i));
            view.setOnClickListener(new ThemeClickListener(activity, linearLayout));
            activity.categoryLayout.addView(view);
            i++;
        }
    }
}
