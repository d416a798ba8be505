// Stand-in for Google Play services' Task, known in the decompiled code only as z9.i_2 (not
// served by Maven Central): an already finished task. s() says whether it succeeded, o() is its
// result, n() its exception; d(listener) and b(activity, listener) tell the listener at once.
package z9;

import android.app.Activity;

public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean s() {
        return exception == null;
    }

    public T o() {
        return result;
    }

    public Exception n() {
        return exception;
    }

    public i_2<T> d(d_2<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public i_2<T> b(Activity activity, d_2<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
