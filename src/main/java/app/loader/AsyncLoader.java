package app.loader;

import android.content.Context;

/**
 * A loader whose load runs as a task; task is the one in flight, cancelledTask one cancelled but
 * not yet finished.
 */
public class AsyncLoader<D> extends BaseLoader<D> {
    public LoadFuture task;
    public LoadFuture cancelledTask;

    public AsyncLoader(Context context) {
        super(context);
    }
}
