package listeners;

import android.os.Handler;
import android.os.Message;

import fenralix.app.airophotobook.AiroSelectImageActivity;
import fenralix.app.utils.HorizontalListView;

/**
 * Scrolls the selected-photo strip to its end, so the photo picked last is in view.
 */
public class ScrollCallback implements Handler.Callback {

    public final HorizontalListView listView;

    public ScrollCallback(AiroSelectImageActivity activity, HorizontalListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        listView.scrollTo(listView.maxX);
        return true;
    }
}
