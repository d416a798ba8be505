package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the mask product productCode: the
 * server's versions of the masks' config (remoteVersion) and layouts (layoutVersion), which
 * MaskDismissListener saves as the local ones once the download is done.
 */
public abstract class MaskTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;
    public final String productCode;
    public int remoteVersion = 0;
    public int layoutVersion = 0;

    public MaskTask(MainHomeActivity.JsBridge frameTasks, String productCode) {
        this.frameTasks = frameTasks;
        this.productCode = productCode;
    }
}
