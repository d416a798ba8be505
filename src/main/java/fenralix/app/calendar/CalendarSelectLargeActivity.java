package fenralix.app.calendar;

import android.content.Intent;
import android.os.AsyncTask;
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
import app.cydavan.ThemeLoader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.newcalendar.DesignList;
import photo.db.CalendarDb;

/**
 * Start of the photo calendar: the calendar kinds (the themes of CalendarDb, seeded from the
 * shop's calendar design list, which is fetched first; the one of the "cal_type" extra listed
 * first) are shown; choosing one makes a calendar starting next month, lets the user pick its
 * photos (CalPhotoSelectMainActivity) and opens the cover screen.
 */
public class CalendarSelectLargeActivity extends PhotoActivity implements View.OnClickListener {

    public static final int REQUEST_PHOTOS = 1;
    public static final String[] STYLES = {"desk", "wall", "mini"};

    public ArrayList<Theme> themes = new ArrayList<>();
    public ProjectSettings calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_design_select);
        ((TextView) findViewById(R.id.txtTitle)).setText("포토달력 종류 선택");
        findViewById(R.id.btnBack).setOnClickListener(this);
        new ThemeLoadTask().execute();
    }

    /** Fetches the shop's calendar design list, the themes' source, then seeds and lists them. */
    public class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            new DesignList(CalendarSelectLargeActivity.this);
            new ThemeLoader(CalendarSelectLargeActivity.this);
            CalendarDb db = new CalendarDb(CalendarSelectLargeActivity.this);
            db.seedCalendars();
            db.open();
            for (String style : STYLES) {
                themes.addAll(db.getThemes(style));
            }
            db.helper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (themes.isEmpty()) {
                findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
            }
            ArrayList<String> names = new ArrayList<>();
            for (Theme theme : themes) {
                names.add(theme.title + " " + theme.subtitle);
            }
            ListView list = (ListView) findViewById(R.id.listDesign);
            list.setAdapter(new ArrayAdapter<>(CalendarSelectLargeActivity.this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startCalendar(themes.get(position));
                }
            });
        }
    }

    /** A new calendar of the theme's kind (version = theme id), starting next month. */
    public static ProjectSettings newCalendar(Theme theme, Calendar today) {
        ProjectSettings calendar = new ProjectSettings();
        calendar.version = theme.id;
        calendar.title = theme.title;
        Calendar next = (Calendar) today.clone();
        next.add(Calendar.MONTH, 1);
        calendar.currentYear = next.get(Calendar.YEAR);
        calendar.startMonth = next.get(Calendar.MONTH) + 1;
        calendar.firstYear = calendar.currentYear;
        next.add(Calendar.MONTH, 14);
        calendar.lastYear = next.get(Calendar.YEAR);
        return calendar;
    }

    public void startCalendar(Theme theme) {
        calendar = newCalendar(theme, Calendar.getInstance());
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, CalPhotoSelectMainActivity.class);
        intent.putExtra("CALENDAR", calendar);
        intent.putExtra("NEW_MAKE", true);
        startActivityForResult(intent, REQUEST_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, CalendarCoverActivity.class);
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
