package oh;

import android.app.Activity;

import calendar.CloseClickListener;

/** The DicaBook design update screen's name for calendar.CloseClickListener (close button = Back). */
public class CloseButtonListener extends CloseClickListener {

    public CloseButtonListener(Activity activity) {
        super(activity);
    }
}
