package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the diagonal frames: the server's
 * version of their files (remoteVersion), which DiagonalFrameDismissListener saves as the local
 * one once the download is done.
 */
public abstract class DiagonalFrameTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;
    public int remoteVersion = 0;

    public DiagonalFrameTask(MainHomeActivity.JsBridge frameTasks) {
        this.frameTasks = frameTasks;
    }
}
