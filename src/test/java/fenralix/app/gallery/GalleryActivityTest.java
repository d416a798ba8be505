/*
 * Tests the two-page photo gallery against a fake media store that answers every query with rows
 * the test writes. openGallery writes real PNG files of the requested size, lists them as cursor
 * rows, registers the provider, clears the static selection and starts the activity. The tests
 * then tap grid cells or press buttons, deal with any low-resolution warning dialog, and check the
 * static SelectedPhotos list and the on-screen count. The static rows cursor is shared state: one
 * test swaps it while the activity is paused, so that a deleted photo disappears from the store.
 */
package fenralix.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.SelectedPhotos;
import app.upload.ImageWarningDialog;
import app.storage.StoragePaths;
import fenralix.app.R;
import frame.FrameFlow;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store: answers with the photos the test put in rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test reaches it
         * only through this field, and must set it before the gallery queries.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and order, so every query gets this same cursor
         * whatever it asks for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the two-page gallery over two device photos of the given size, taken on one day. */
    private static GalleryActivity openGallery(int width, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app); // as the main screen does at start
        // Saved with commit, which writes synchronously, so both flags are stored before the
        // activity starts and reads them.
        app.getSharedPreferences("fenralix_photo", 0).edit().putBoolean("gallery_help", false)
                .putBoolean("pref_key_trans_photo_card_guide", true).commit();
        File dir = new File(app.getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        MediaProvider.rows = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE,
                Media.WIDTH, Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        // Rows are added from id 2 down to id 1, so the newer photo (larger DATE_ADDED and
        // DATE_TAKEN) comes first, and both share bucket 7.
        for (long id = 2; id >= 1; id--) {
            File png = new File(dir, "p" + id + ".png");
            // A real file of the given size, so the path exists on disk and png.length() supplies
            // the SIZE column.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            MediaProvider.rows.addRow(new Object[] {id, png.getPath(), png.length(), width, height, 7,
                    "Camera", 1700000000L + id, 1700000000000L + id});
        }
        // Registers the fake under the media store's authority, so the gallery's content queries
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // AsyncTasks run inline on the calling thread, so loading finishes within the looper idles
        // that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // selected is static, so picks from an earlier test would carry over without this clear.
        SelectedPhotos.selected.clear();
        Intent open = new Intent(app, GalleryActivity.class).putExtra("TYPE", 25).putExtra("PAGES", 2);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        // Advances the main looper by one second so that posted work from creation runs before the
        // test looks at the grid.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return gallery;
    }

    private static void tap(GalleryActivity gallery, int position) {
        // Fails through assertOnScreen if the cell at that position is not laid out where the
        // screen shows it, before any tap is sent.
        View cell = gallery.photoRecyclerView.getLayoutManager().findViewByPosition(position);
        FrameFlow.assertOnScreen(cell);
        FrameFlow.tap(gallery.photoRecyclerView, cell);
        ShadowLooper.idleMainLooper();
    }

    /** Two device photos are listed under their date; tapping both fills the two pages; Next returns them. */
    @Test
    public void devicePhotosArePickedAndHandedBack() throws Exception {
        GalleryActivity gallery = openGallery(1200, 1800);
        assertEquals("모든 사진", gallery.titleText.getText().toString());
        // Three items for two photos: positions 1 and 2 are the photos tapped below, and position
        // 0 is the one other item.
        assertEquals(3, gallery.photoAdapter.getItemCount());
        tap(gallery, 1);
        tap(gallery, 2);
        assertEquals(2, SelectedPhotos.selected.size());
        // The second pick lands on page index 1, the second of the two pages.
        assertEquals(1, SelectedPhotos.selected.get(1).page);
        assertEquals("2", ((TextView) gallery.findViewById(R.id.txtSelCount)).getText().toString());

        FrameFlow.press(gallery.findViewById(R.id.btnNext));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    }

    /** A photo below the page's print size is added only once its warning is accepted, marked low. */
    @Test
    public void aLowResolutionPhotoIsAddedOnlyOnceTheWarningIsAccepted() throws Exception {
        GalleryActivity gallery = openGallery(300, 450);
        tap(gallery, 1);
        // The warning opens on the tap, and the photo is not yet in the selection while it shows.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof ImageWarningDialog && warning.isShowing());
        assertEquals(0, SelectedPhotos.selected.size());
        FrameFlow.press(warning.findViewById(R.id.btnConfirm));
        ShadowLooper.idleMainLooper();
        assertEquals(1, SelectedPhotos.selected.size());
        assertTrue(SelectedPhotos.selected.get(0).lowResolution);
    }

    /** Select all over two low-resolution photos, each warning accepted: each photo gets a page of its own. */
    @Test
    public void selectAllPutsAcceptedLowResolutionPhotosOnPagesOfTheirOwn() throws Exception {
        GalleryActivity gallery = openGallery(300, 450);
        FrameFlow.press(gallery.findViewById(R.id.btnAllSelect));
        // Select all raises one warning per low-resolution photo, one after another; each accept
        // is followed by an idle so that the next dialog is shown.
        for (int i = 0; i < 2; i++) {
            Dialog warning = ShadowDialog.getLatestDialog();
            assertTrue(warning instanceof ImageWarningDialog && warning.isShowing());
            FrameFlow.press(warning.findViewById(R.id.btnConfirm));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, SelectedPhotos.selected.size());
        assertEquals(1, SelectedPhotos.selected.get(1).page);
    }

    /** A photo lower in the grid is picked first; select all then picks the first photo too. */
    @Test
    public void selectAllAfterPickingTheSecondPhotoPicksTheFirstToo() throws Exception {
        GalleryActivity gallery = openGallery(1200, 1800);
        // Position 2 is the older photo, so select all has to add the one at position 1 on top of
        // the existing pick.
        tap(gallery, 2);
        FrameFlow.press(gallery.findViewById(R.id.btnAllSelect));
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) gallery.findViewById(R.id.txtSelCount)).getText().toString());
        for (int position = 1; position <= 2; position++) {
            View cell = gallery.photoRecyclerView.getLayoutManager().findViewByPosition(position);
            // iv_fill is the cell's selected marker and must show on both photo cells.
            assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_fill).getVisibility());
        }
    }

    /** The picked photo is deleted while the person is away; back in the gallery, remove all empties the selection. */
    @Test
    public void removeAllAfterThePickedPhotoWasDeletedEmptiesTheSelection() throws Exception {
        GalleryActivity gallery = openGallery(1200, 1800);
        tap(gallery, 1);
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // The activity is paused before the file and the store change, matching a person who
        // leaves the app.
        device.callActivityOnPause(gallery);
        // Another app deletes the newest photo, the one at the top of the grid.
        File dir = new File(gallery.getExternalFilesDir(null), "DCIM/Camera");
        new File(dir, "p2.png").delete();
        File kept = new File(dir, "p1.png");
        // A fresh cursor with the same columns but only photo 1, so later queries no longer list
        // the deleted p2.
        MediaProvider.rows = new MatrixCursor(MediaProvider.rows.getColumnNames());
        MediaProvider.rows.addRow(new Object[] {1L, kept.getPath(), kept.length(), 1200, 1800, 7, "Camera", 1700000001L, 1700000000001L});
        device.callActivityOnResume(gallery);
        ShadowLooper.idleMainLooper();
        FrameFlow.press(gallery.findViewById(R.id.btnAllRemoveSelected));
        // The count reads 0 even though the picked photo is gone from the grid.
        assertEquals("0", ((TextView) gallery.findViewById(R.id.txtSelCount)).getText().toString());
    }
}
