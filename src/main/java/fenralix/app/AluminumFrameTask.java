package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the aluminium frames: the server's
 * version of their files (remoteVersion), which AluminumFrameDismissListener saves as the local
 * one once the download is done.
 */
public abstract class AluminumFrameTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;
    public int remoteVersion = 0;

    public AluminumFrameTask(MainHomeActivity.JsBridge frameTasks) {
        this.frameTasks = frameTasks;
    }
}
