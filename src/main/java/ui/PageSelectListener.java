package ui;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photopack.PhotoPackPhotoSettingActivity;

/**
 * Page gallery of the photo pack setting screen: the page the gallery settles on is shown (title
 * and the photo the edit buttons act on), and the previous / next arrows are hidden at the ends.
 */
public class PageSelectListener implements AdapterView.OnItemSelectedListener {
    public final PhotoPackPhotoSettingActivity activity;

    public PageSelectListener(PhotoPackPhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.showPage(position);
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(position >= activity.pageCount - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
