package app.net;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A POST to url; body, when set, is sent as the request body.
 */
public class HttpRequest2 {
    public final String url;
    public HttpResponse body;
    /** Set once the request is cancelled (under lock); a cancelled request is not sent again. */
    public boolean cancelled;
    /** Guards cancelled and call. */
    public final ReentrantLock lock = new ReentrantLock();
    /** The exchange in flight (WebClient sets it while it sends), null when none. */
    public Cancellable call;

    /** What stops an exchange in flight. */
    public interface Cancellable {
        void cancel();
    }

    public HttpRequest2(String url) {
        this.url = url;
    }
}
