package fenralix.app.newcalendar;

/** Makes a landscape calendar ready to edit; the landscape editor opens afterwards. */
public class CalendarMakeProductLandscapeActivity extends CalendarMakeProductActivity {

    @Override
    public Class<?> editorClass() {
        return CalendarEditLandscapeActivity.class;
    }
}
