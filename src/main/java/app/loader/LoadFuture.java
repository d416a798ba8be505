package app.loader;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One load of an AsyncLoader: the future that runs it and whether it was cancelled.
 */
public class LoadFuture {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final Future<?> delegate;

    public LoadFuture(Future<?> delegate) {
        this.delegate = delegate;
    }
}
