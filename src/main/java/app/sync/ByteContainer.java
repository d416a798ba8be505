package app.sync;

import java.util.Arrays;

/**
 * Bytes compared by content; the hash comes from the bytes given to the constructor.
 */
public abstract class ByteContainer {
    public final int hash;

    public ByteContainer(byte[] bytes) {
        this.hash = Arrays.hashCode(bytes);
    }

    public abstract byte[] getBytes();

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ByteContainer)) {
            return false;
        }
        ByteContainer that = (ByteContainer) other;
        return that.hash == hash && Arrays.equals(that.getBytes(), getBytes());
    }
}
