/*
 * Lets the user change a calendar's start month and reverse its photo order, then returns the
 * result. onCreate loads ThemeLoader's shared date ranges if they are missing and labels each one
 * with its year and month. It preselects the range matching the calendar's currentYear and
 * startMonth, or the first range when none matches. On the next button the chosen range is applied
 * and the photos are reversed if the box is checked. The calendar then goes back with two flags
 * saying what changed; Back returns RESULT_CANCELED with no data.
 */
package fenralix.app.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import app.book.model.DateRange;
import app.book.model.ProjectSettings;
import app.cydavan.ThemeLoader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Settings of the photo calendar ("CALENDAR" extra): its start month (one of ThemeLoader's date
 * ranges) and whether its photos are shown in reverse order. "완료" returns the changed calendar
 * as "CALENDAR" with IS_CHANGE_MONTH and IS_CHANGE_ORDER telling what changed.
 */
public class CalendarSettingActivity extends PhotoActivity implements View.OnClickListener {

    public ProjectSettings calendar;
    public Spinner monthSpinner;
    public CheckBox reverseCheck;
    public ArrayList<DateRange> ranges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_setting);
        calendar = (ProjectSettings) getIntent().getSerializableExtra("CALENDAR");
        if (ThemeLoader.dateRanges == null || ThemeLoader.dateRanges.isEmpty()) {
            // The constructor is relied on to fill ThemeLoader.dateRanges; the instance itself is
            // not kept.
            new ThemeLoader(this);
        }
        // A reference to the shared static list, not a copy.
        ranges = ThemeLoader.dateRanges;
        ArrayList<String> labels = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < ranges.size(); i++) {
            DateRange range = ranges.get(i);
            labels.add(range.startYear + "년 " + range.startMonth + "월부터");
            // The loop does not stop at a match, so the last matching range is selected.
            if (range.startYear == calendar.currentYear && range.startMonth == calendar.startMonth) {
                selected = i;
            }
        }
        monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
        monthSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        monthSpinner.setSelection(selected);
        reverseCheck = (CheckBox) findViewById(R.id.checkReverse);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
    }

    /** Applies the chosen start month; true when it differs from the calendar's. */
    public static boolean applyMonth(ProjectSettings calendar, DateRange range) {
        // Compared before the fields are overwritten; checked afterwards it would always be false.
        boolean changed = calendar.currentYear != range.startYear || calendar.startMonth != range.startMonth;
        calendar.currentYear = range.startYear;
        calendar.startMonth = range.startMonth;
        calendar.firstYear = range.endYear;
        calendar.lastYear = range.currentYear;
        return changed;
    }

    /** Reverses the month photos (all but the cover at index 0). */
    public static void reverseMonthPhotos(ProjectSettings calendar) {
        // Two indexes meet in the middle and index 0 is skipped so the cover stays in place: with
        // 6 elements, 1 and 5 swap, 2 and 4 swap, and 3 stays. Lists of two or fewer elements are
        // unchanged.
        for (int i = 1, j = calendar.elements.size() - 1; i < j; i++, j--) {
            // set returns the element it replaced, so the inner call puts element i at j and hands
            // j's old element to the outer set at i.
            calendar.elements.set(i, calendar.elements.set(j, calendar.elements.get(i)));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view.getId() == R.id.btnNext) {
            // With no ranges the spinner has no selection, so the month is left alone and reported
            // as unchanged.
            boolean monthChanged = ranges.isEmpty() ? false
                    : applyMonth(calendar, ranges.get(monthSpinner.getSelectedItemPosition()));
            // The order flag is just the checkbox state: a checked box reverses the photos once
            // each time this screen is completed.
            boolean orderChanged = reverseCheck.isChecked();
            if (orderChanged) {
                reverseMonthPhotos(calendar);
            }
            Intent result = new Intent();
            result.putExtra("CALENDAR", calendar);
            result.putExtra("IS_CHANGE_MONTH", monthChanged);
            result.putExtra("IS_CHANGE_ORDER", orderChanged);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
