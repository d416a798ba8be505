/*
 * Handler that ignores the message contents and calls loadMainPage(17) on the main home activity
 * for each message it handles.
 */
package app.callbacks;

import android.os.Handler;
import android.os.Message;

import fenralix.app.MainHomeActivity;

public class MainHandler extends Handler {
    public final MainHomeActivity mainActivity;

    public MainHandler(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        mainActivity.loadMainPage(17);
    }
}
