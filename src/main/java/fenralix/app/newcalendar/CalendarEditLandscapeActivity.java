package fenralix.app.newcalendar;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/** The calendar editor for landscape calendars: the same editor, held in landscape. */
public class CalendarEditLandscapeActivity extends CalendarEditActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
