package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the four-cut prints: whether their
 * designs changed. FourCutDismissListener opens them once the download is done.
 */
public abstract class FourCutTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;

    public FourCutTask(MainHomeActivity.JsBridge frameTasks) {
        this.frameTasks = frameTasks;
    }
}
