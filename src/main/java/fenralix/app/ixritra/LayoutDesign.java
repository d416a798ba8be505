package fenralix.app.ixritra;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import app.book.model.ShareInfo;

/**
 * Run on the UI thread once the theme list is loaded: puts one tab per category in the category
 * bar (the current one highlighted) and shows the current category's themes.
 */
public class LayoutDesign implements Runnable {

    public final IxriTraThemeMainActivity.ThemeLoadTask task;

    public LayoutDesign(IxriTraThemeMainActivity.ThemeLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final IxriTraThemeMainActivity activity = task.activity();
        activity.categoryLayout.removeAllViews();
        for (int i = 0; i < activity.categories.size(); i++) {
            ShareInfo category = activity.categories.get(i);
            TextView tab = new TextView(activity);
            tab.setText(category.title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 12, 24, 12);
            tab.setTextColor(i == activity.categoryIndex ? Color.parseColor("#f04124") : Color.BLACK);
            final int index = i;
            tab.setOnClickListener(v -> {
                activity.categoryIndex = index;
                run();
            });
            activity.categoryLayout.addView(tab);
        }
        activity.adapter.notifyDataSetChanged();
    }
}
