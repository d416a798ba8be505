/*
 * Checks PelreDorBaseActivity's photo loading against media rows served by
 * PhotoStoreTest.MediaProvider: a finished load sets its static loaded and total counts and
 * broadcasts the count locally, and reloadPhotos reports whether the listed ids changed.
 */
package fenralix.app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelreDorBaseActivityTest {
    private PelreDorBaseActivity activity;

    @Before
    public void setUp() {
        // The activity's media queries reach the provider's static rows.
        Robolectric.setupContentProvider(PhotoStoreTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Only created, not started or resumed.
        activity = Robolectric.buildActivity(PelreDorBaseActivity.class).create().get();
    }

    private void setPhotoIds(long... ids) {
        MatrixCursor rows = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE, Media.WIDTH,
                Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        for (long id : ids)
            rows.addRow(new Object[] {id, "/sdcard/DCIM/" + id + ".jpg", 10L, 1, 1, 1, "DCIM", id, 0L});
        PhotoStoreTest.MediaProvider.rows = rows;
    }

    @Test
    public void aFinishedLoadEvensTheCountsAndBroadcastsThem() {
        final List<Integer> counts = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A value of -1 would mark a broadcast with no count extra.
                counts.add(intent.getIntExtra("count", -1));
            }
        }, new IntentFilter("gallery_broadcast_sending"));
        setPhotoIds(2, 1);

        activity.prepareData(1);
        // LocalBroadcastManager delivers through the main looper, so the broadcast arrives only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, PelreDorBaseActivity.loadedPhotoCount);
        assertEquals(2, PelreDorBaseActivity.totalPhotoCount);
        // One broadcast, carrying the count of the two rows.
        assertEquals("[2]", counts.toString());
    }

    @Test
    public void reloadingTellsWhetherTheGalleryChanged() {
        setPhotoIds(2, 1);
        activity.prepareData(0);

        setPhotoIds(2, 1);
        // The same ids 2 and 1, so nothing changed.
        assertFalse(activity.reloadPhotos());
        setPhotoIds(3, 1);
        // Id 3 in place of id 2 counts as a change, even though the gallery still holds two
        // photos.
        assertTrue(activity.reloadPhotos());
    }
}
