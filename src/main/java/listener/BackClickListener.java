package listener;

import android.view.View;

import fenralix.app.dicabook.probook.DicaBookPageManageActivity;

/**
 * The back button of the pro photobook page manager: asks, as the system back key does
 * (DicaBookPageManageActivity.onBackPressed), whether to leave without keeping the changes.
 */
public class BackClickListener implements View.OnClickListener {

    public final DicaBookPageManageActivity activity;

    public BackClickListener(DicaBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
