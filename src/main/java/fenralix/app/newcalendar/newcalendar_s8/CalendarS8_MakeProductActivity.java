package fenralix.app.newcalendar.newcalendar_s8;

import fenralix.app.newcalendar.CalendarMakeProductActivity;

/** Makes a portrait S8 calendar ready to edit (as CalendarMakeProductActivity). */
public class CalendarS8_MakeProductActivity extends CalendarMakeProductActivity {
}
