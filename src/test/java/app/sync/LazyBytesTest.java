/*
 * Checks LazyBytes caching and how Truncated25Bytes handles input shorter than 25 bytes. The first
 * test counts computeBytes calls to show that the array is computed once and the same one is then
 * handed out again. The second checks that a three-byte input comes back unchanged.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class LazyBytesTest {

    @Test
    public void bytesAreComputedOnceWhileTheCopyIsHeld() {
        final int[] calls = {0};
        final byte[] data = new byte[30];
        Arrays.fill(data, (byte) 7);
        // The constructor gets the first 25 of 30 bytes, while computeBytes returns a fresh
        // 30-byte clone and counts each call.
        LazyBytes lazy = new LazyBytes(Arrays.copyOfRange(data, 0, 25)) {
            @Override
            public byte[] computeBytes() {
                calls[0]++;
                return data.clone();
            }
        };

        byte[] first = lazy.getBytes();
        // A second getBytes returns the very same array, and computeBytes has run only once.
        assertSame(first, lazy.getBytes());
        assertEquals(1, calls[0]);
    }

    @Test
    public void aShortArrayIsKeptWhole() {
        byte[] shortData = {1, 2, 3};
        // Three bytes are below the 25-byte limit, so all three come back.
        Truncated25Bytes holder = new Truncated25Bytes(shortData);
        assertArrayEquals(shortData, holder.getBytes());
    }
}
