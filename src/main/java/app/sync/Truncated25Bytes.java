package app.sync;

import java.util.Arrays;

public final class Truncated25Bytes extends ByteContainer {
    public final byte[] data;

    /**
     * Arrays shorter than 25 bytes are zero-padded in the base copy. A null array throws.
     */
    public Truncated25Bytes(byte[] bytes) {
        // The base gets only the first 25 bytes; the whole array is kept here
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.data = bytes;
    }

    @Override
    public final byte[] getBytes() {
        return this.data;
    }
}
