/*
 * Holds bytes that a subclass computes on demand and caches through a weak reference. getBytes
 * recomputes them once the collector clears that cache, starting from the shared EMPTY_REF, whose
 * get() returns null, and locks the instance while doing so.
 */
package app.sync;

import java.lang.ref.WeakReference;

public abstract class LazyBytes extends ByteContainer {
    public static final WeakReference EMPTY_REF = new WeakReference((byte[]) null);
    public WeakReference cachedRef = EMPTY_REF;

    public abstract byte[] computeBytes();

    public LazyBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    public final byte[] getBytes() {
        byte[] bytes;
        synchronized (this) {
            // Recomputes the bytes once the cached copy has been collected
            bytes = (byte[]) this.cachedRef.get();
            if (bytes == null) {
                bytes = computeBytes();
                this.cachedRef = new WeakReference(bytes);
            }
        }
        return bytes;
    }
}
