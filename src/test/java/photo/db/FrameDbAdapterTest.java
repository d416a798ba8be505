/*
 * Checks that calling FrameDbAdapter.seedFrames twice leaves a single copy of the defaults. The
 * test expects ten frames in all, with exactly one numbered 33, and checks that frame's name and
 * its status of 1.
 */
package photo.db;

import static org.junit.Assert.assertEquals;

import app.book.model.DownloadRecord;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameDbAdapterTest {

    @Test
    public void defaultFramesAreSeededOnlyOnce() {
        FrameDbAdapter adapter = new FrameDbAdapter(RuntimeEnvironment.getApplication()).open();
        adapter.seedFrames();
        adapter.seedFrames();

        ArrayList<DownloadRecord> frames = adapter.loadFrames();
        // The helper is closed before the asserts run, which is fine because the loaded list is
        // already in memory.
        adapter.frameHelper.close();

        assertEquals(10, frames.size());
        int withIdx33 = 0;
        for (DownloadRecord frame : frames) {
            if (frame.number == 33) {
                withIdx33++;
                assertEquals("4x6_frame_33", frame.name);
                assertEquals(1, frame.status);
            }
        }
        assertEquals(1, withIdx33);
    }
}
