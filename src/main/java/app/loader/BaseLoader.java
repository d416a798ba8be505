/*
 * Holds a loader's id, listener and lifecycle flags, where reset starts true and the other flags
 * false. It also offers cancellation of a pending background load and a debug string.
 */
package app.loader;

import app.config.CountText;

import android.content.Context;

import debug.ClassTags;

import java.util.Objects;

public class BaseLoader<D> {
    public int id;
    public LoadListener<D> loadListener;
    public boolean started = false;
    public boolean abandoned = false;
    public boolean reset = true;
    public boolean contentChanged = false;

    public interface LoadListener<D> {
    }

    public boolean cancelLoad() {
        // Only an AsyncLoader holds a task that can be cancelled.
        AsyncLoader asyncLoader = (AsyncLoader) this;
        // With no current task there is nothing to cancel, so the result is false.
        if (asyncLoader.task == null) {
            return false;
        }
        // A cancel while stopped records contentChanged.
        if (!asyncLoader.started) {
            asyncLoader.contentChanged = true;
        }
        // When an earlier cancelled task is still recorded, the current task is just dropped
        // without cancelling its future, and the result is false.
        if (asyncLoader.cancelledTask != null) {
            Objects.requireNonNull(asyncLoader.task);
            asyncLoader.task = null;
            return false;
        }
        Objects.requireNonNull(asyncLoader.task);
        LoadFuture loadTask = asyncLoader.task;
        // The cancelled flag is set before cancel(false), so the task is marked even if cancel
        // fails.
        loadTask.cancelled.set(true);
        boolean cancel = loadTask.delegate.cancel(false);
        // Only a successful cancel is remembered, which makes the next call take the early branch
        // above.
        if (cancel) {
            asyncLoader.cancelledTask = asyncLoader.task;
        }
        asyncLoader.task = null;
        return cancel;
    }

    public BaseLoader(Context context) {
        // The application context is looked up but not stored.
        context.getApplicationContext();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        ClassTags.appendClassTag(this, sb);
        // For example id 3 yields the class tag, then " id=", the count text for 3, then "}".
        return CountText.appendCount(sb.append(" id="), id, "}");
    }
}
