package ui;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.cydavan.CydaVanSelectActivity;

/**
 * The phone case gallery: the shown page is the selected case (its name in the case label).
 */
public class GalleryItemListener implements AdapterView.OnItemSelectedListener {
    public final CydaVanSelectActivity activity;

    public GalleryItemListener(CydaVanSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.selectCase(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
