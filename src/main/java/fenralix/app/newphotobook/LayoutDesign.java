package fenralix.app.newphotobook;

import android.view.View;

/**
 * The add-page button of the page manage screen: adds a blank spread after the last page.
 */
public class LayoutDesign implements View.OnClickListener {

    public final IxriTraPageManageActivity activity;

    public LayoutDesign(IxriTraPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.addPage();
    }
}
