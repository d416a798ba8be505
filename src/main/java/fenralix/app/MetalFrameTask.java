package fenralix.app;

import android.os.AsyncTask;

import java.util.ArrayList;

import app.book.model.ContentItem;

/**
 * The check MainHomeActivity's menu runs before opening the metal frames: whether their products
 * changed. MetalFrameDismissListener opens the frames once the download is done.
 */
public abstract class MetalFrameTask extends AsyncTask<String, Void, ArrayList<ContentItem>> {
    public final MainHomeActivity.JsBridge frameTasks;

    public MetalFrameTask(MainHomeActivity.JsBridge frameTasks) {
        this.frameTasks = frameTasks;
    }
}
