package fenralix.app.newcalendar.newcalendar_s8;

import fenralix.app.newcalendar.CalendarMakeProductLandscapeActivity;

/** Makes a landscape S8 calendar ready to edit (as CalendarMakeProductLandscapeActivity). */
public class CalendarS8_MakeProductLandscapeActivity extends CalendarMakeProductLandscapeActivity {
}
