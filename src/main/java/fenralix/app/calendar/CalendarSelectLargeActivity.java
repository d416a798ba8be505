/*
 * Lists the calendar kinds and starts a new calendar from the chosen one. onCreate seeds the
 * calendar database, collects the themes of each style in STYLES order and shows each theme's
 * title and subtitle, so a list position maps straight to an index in themes. startCalendar builds
 * a calendar starting next month, clears the shared photo selection and asks
 * CalPhotoSelectMainActivity for photos. onActivityResult forwards the returned calendar to the
 * cover screen and closes this one.
 */
package fenralix.app.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.book.model.ProjectSettings;
import app.book.model.SelectedPhotos;
import app.book.model.Theme;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import photo.db.CalendarDb;

/**
 * Start of the photo calendar: the calendar kinds (the themes of CalendarDb, the one of the
 * "cal_type" extra listed first) are shown; choosing one makes a calendar starting next month,
 * lets the user pick its photos (CalPhotoSelectMainActivity) and opens the cover screen.
 */
public class CalendarSelectLargeActivity extends PhotoActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to recognize the photo picker's result.
     */
    public static final int REQUEST_PHOTOS = 1;
    /**
     * Styles are queried in this order, so desk themes come first in the list, then wall, then
     * mini.
     */
    public static final String[] STYLES = {"desk", "wall", "mini"};

    public ArrayList<Theme> themes = new ArrayList<>();
    public ProjectSettings calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_design_select);
        ((TextView) findViewById(R.id.txtTitle)).setText("포토달력 종류 선택");
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);

        CalendarDb db = new CalendarDb(this);
        // Seeding runs before the queries so the themes can be read from the database.
        db.seedCalendars();
        db.open();
        for (String style : STYLES) {
            themes.addAll(db.getThemes(style));
        }
        // Closed through the helper once every style has been queried.
        db.helper.close();
        ArrayList<String> names = new ArrayList<>();
        for (Theme theme : themes) {
            names.add(theme.title + " " + theme.subtitle);
        }
        ListView list = (ListView) findViewById(R.id.listDesign);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // names and themes are built in the same order, so the position picks the matching
                // theme.
                startCalendar(themes.get(position));
            }
        });
    }

    /** A new calendar of the theme's kind (version = theme id), starting next month. */
    public static ProjectSettings newCalendar(Theme theme, Calendar today) {
        ProjectSettings calendar = new ProjectSettings();
        calendar.version = theme.id;
        calendar.title = theme.title;
        // Cloned so the caller's Calendar is not moved forward.
        Calendar next = (Calendar) today.clone();
        next.add(Calendar.MONTH, 1);
        calendar.currentYear = next.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1; if today is in December, next falls in
        // January, so currentYear is the following year and startMonth is 1.
        calendar.startMonth = next.get(Calendar.MONTH) + 1;
        calendar.firstYear = calendar.currentYear;
        // Fourteen more months reach fifteen months after today; a calendar starting in January
        // ends its range in March of the next year, while one starting in November gives lastYear
        // = currentYear + 2.
        next.add(Calendar.MONTH, 14);
        calendar.lastYear = next.get(Calendar.YEAR);
        return calendar;
    }

    public void startCalendar(Theme theme) {
        calendar = newCalendar(theme, Calendar.getInstance());
        // The shared selection is cleared so photos from an earlier calendar don't carry into the
        // picker.
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, CalPhotoSelectMainActivity.class);
        intent.putExtra("CALENDAR", calendar);
        // NEW_MAKE tells the picker that this is a new calendar.
        intent.putExtra("NEW_MAKE", true);
        startActivityForResult(intent, REQUEST_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves this list on screen.
        if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, CalendarCoverActivity.class);
            // Forwards the calendar the picker returned, not this screen's field.
            intent.putExtra("CALENDAR", data.getSerializableExtra("CALENDAR"));
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            finish();
        }
    }
}
