package listener;

import android.app.Activity;
import android.view.View;

import fenralix.app.dicabook.probook.DicaBookPageManageActivity;

/**
 * The save button of the pro photobook page manager. Added and moved pages already stand in
 * DicaBookEditActivity.pageList and book.pageImages (only Back/Cancel puts the snapshot back), so
 * saving returns RESULT_OK to the editor and closes the screen.
 */
public class DesignListLoader implements View.OnClickListener {

    public final DicaBookPageManageActivity activity;

    public DesignListLoader(DicaBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
