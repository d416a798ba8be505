package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the photo frames ("FRAME_TYPE"
 * frameType): whether their files must be downloaded first. PhotoFrameDismissListener opens the
 * frames once that download is done.
 */
public abstract class PhotoFrameTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;
    public final String frameType;

    public PhotoFrameTask(MainHomeActivity.JsBridge frameTasks, String frameType) {
        this.frameTasks = frameTasks;
        this.frameType = frameType;
    }
}
