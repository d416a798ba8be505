package fenralix.app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.MatrixCursor;
import android.provider.MediaStore.Images.Media;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setRows(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE, Media.WIDTH,
                Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        for (Object[] row : rows)
            cursor.addRow(row);
        shadowOf(app.getContentResolver()).setCursor(Media.EXTERNAL_CONTENT_URI, cursor);
    }

    @Test
    public void photosAreReadFromMediaStoreAndGroupedIntoAlbums() {
        long taken = new GregorianCalendar(2023, Calendar.MARCH, 5, 12, 0).getTimeInMillis();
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
        assertEquals(Long.valueOf(1700000300000L), newest.createdAt);
        assertEquals("2023.3.5", newest.dateText);
        assertEquals("JPEG", PhotoStore.getPhoto(1L).extension);
        // No DATE_TAKEN leaves the date text empty.
        assertEquals("", PhotoStore.getPhoto(2L).dateText);

        // Albums come in the order of their newest photo, which is also their cover.
        assertEquals(2, PhotoStore.albums.size());
        PhotoStore.PhotoAlbum camera = PhotoStore.albums.elementAt(0);
        assertEquals("Camera", camera.name);
        assertEquals(2, camera.photoCount);
        assertEquals(3L, camera.coverPhotoId);
        assertEquals("Pictures", PhotoStore.getAlbum(20).name);
        assertEquals(2, PhotoStore.countPhotosInAlbum(10));
        assertNull(PhotoStore.getPhoto(99L));
        assertNull(PhotoStore.getAlbum(99));
    }

    @Test
    public void aRowWithoutPathIsLeftOut() {
        setRows(new Object[] {5L, null, 100L, 10, 10, 30, "Lost", 1700000100L, 0L});

        PhotoStore.loadPhotos(app);

        assertTrue(PhotoStore.photos.isEmpty());
        assertTrue(PhotoStore.albums.isEmpty());
    }
}
