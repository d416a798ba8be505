package calendar;

import android.app.Activity;
import android.view.View;

/** The close button of a calendar screen: does what Back does there. */
public class CloseClickListener implements View.OnClickListener {

    public final Activity activity;

    public CloseClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
