/*
 * Tests PhotoStore's reading of the media store through MediaProvider, a content provider
 * registered under MediaStore.AUTHORITY that answers with static MatrixCursor rows; other test
 * classes reuse it by setting those rows themselves. Each test sets rows, calls
 * PhotoStore.loadPhotos, then reads PhotoStore's static photos and albums and its lookups by id.
 */
package fenralix.app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers every query of the media authority with the rows the test set, from their first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared with the other tests; while it is null, every query returns no cursor.
         */
        public static MatrixCursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The same cursor is returned to each query, so it is rewound before its first row;
            // without this a second load would find it already read to its end.
            if (rows != null) rows.moveToPosition(-1);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void setRows(Object[]... rows) {
        MediaProvider.rows = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE, Media.WIDTH,
                Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        for (Object[] row : rows)
            MediaProvider.rows.addRow(row);
        // Registered again so that PhotoStore's queries reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void photosAreReadFromMediaStoreAndGroupedIntoAlbums() {
        // Noon on 5 March 2023 in the default time zone, as DATE_TAKEN in milliseconds.
        long taken = new GregorianCalendar(2023, Calendar.MARCH, 5, 12, 0).getTimeInMillis();
        // Album 10 holds ids 3 and 1, album 20 holds only id 2, which has no DATE_TAKEN.
        setRows(new Object[] {3L, "/sdcard/DCIM/Camera/c.jpg", 300L, 40, 30, 10, "Camera", 1700000300L, taken},
                new Object[] {2L, "/sdcard/Pictures/b.png", 200L, 0, 0, 20, "Pictures", 1700000200L, 0L},
                new Object[] {1L, "/sdcard/DCIM/Camera/a.JPEG", 100L, 10, 10, 10, "Camera", 1700000100L, taken});

        PhotoStore.loadPhotos(app);

        assertEquals(3, PhotoStore.photos.size());
        PhotoStore.PhotoEntry newest = PhotoStore.getPhoto(3L);
        assertEquals("/sdcard/DCIM/Camera/c.jpg", newest.path);
        assertEquals("c.jpg", newest.fileName);
        assertEquals("/sdcard/DCIM/Camera", newest.folderPath);
        assertEquals("jpg", newest.extension);
        assertEquals(300L, newest.fileSize);
        assertEquals(40, newest.width);
        assertEquals(10, newest.albumId);
        // DATE_ADDED is in seconds: 1700000300 becomes 1700000300000 milliseconds.
        assertEquals(Long.valueOf(1700000300000L), newest.createdAt);
        // Month and day are written without leading zeros.
        assertEquals("2023.3.5", newest.dateText);
        // The extension keeps the file name's case.
        assertEquals("JPEG", PhotoStore.getPhoto(1L).extension);
        // No DATE_TAKEN leaves the date text empty.
        assertEquals("", PhotoStore.getPhoto(2L).dateText);

        // Albums come in the order of their newest photo, which is also their cover.
        assertEquals(2, PhotoStore.albums.size());
        // Camera comes first because its newest photo, id 3, was added after Pictures' id 2, and
        // id 3 is also its cover.
        PhotoStore.PhotoAlbum camera = PhotoStore.albums.elementAt(0);
        assertEquals("Camera", camera.name);
        assertEquals(2, camera.photoCount);
        assertEquals(3L, camera.coverPhotoId);
        assertEquals("Pictures", PhotoStore.getAlbum(20).name);
        assertEquals(2, PhotoStore.countPhotosInAlbum(10));
        // Unknown ids give null rather than an error.
        assertNull(PhotoStore.getPhoto(99L));
        assertNull(PhotoStore.getAlbum(99));
    }

    @Test
    public void aRowWithoutPathIsLeftOut() {
        // A row whose DATA column is null.
        setRows(new Object[] {5L, null, 100L, 10, 10, 30, "Lost", 1700000100L, 0L});

        PhotoStore.loadPhotos(app);

        assertTrue(PhotoStore.photos.isEmpty());
        assertTrue(PhotoStore.albums.isEmpty());
    }

    @Test
    public void withoutACursorTheListsBecomeEmpty() {
        setRows(new Object[] {5L, "/sdcard/a.jpg", 100L, 10, 10, 30, "Sd", 1700000100L, 0L});
        PhotoStore.loadPhotos(app);
        // The next query gets no cursor.
        MediaProvider.rows = null;

        // The photo and album from the earlier load must not survive a load that finds no cursor.
        PhotoStore.loadPhotos(app);

        assertTrue(PhotoStore.photos.isEmpty());
        assertTrue(PhotoStore.albums.isEmpty());
    }
}
