package fenralix.app.ixritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxritraColorsTest {

    @Before
    public void clear() {
        IxritraColors.photos.clear();
        IxritraColors.albums.clear();
    }

    @Test
    public void setPathSplitsFolderFileAndExtension() {
        IxritraColors.Photo photo = new IxritraColors.Photo();
        assertTrue(photo.setPath("/sdcard/DCIM/Camera/a.b.JPG"));
        assertEquals("a.b.JPG", photo.fileName);
        assertEquals("Camera", photo.folderName);
        assertEquals("JPG", photo.extension);
    }

    @Test
    public void setPathRejectsMissingFileName() {
        IxritraColors.Photo photo = new IxritraColors.Photo();
        assertFalse(photo.setPath(null));
        assertFalse(photo.setPath("/sdcard/DCIM/"));
        assertFalse(photo.setPath("noseparator.jpg"));
        assertNull(photo.path);
    }

    @Test
    public void photosAreCountedAndAlbumsFoundByFolder() {
        IxritraColors.Album album = new IxritraColors.Album();
        album.index = 7;
        album.path = "/sdcard/DCIM";
        IxritraColors.albums.add(album);
        for (int i = 0; i < 3; i++) {
            IxritraColors.Photo photo = new IxritraColors.Photo();
            photo.id = 100 + i;
            photo.albumIndex = i < 2 ? 7 : 8;
            IxritraColors.photos.add(photo);
        }
        assertEquals(2, IxritraColors.countPhotos(7));
        assertEquals(7, IxritraColors.findAlbumIndex("/sdcard/DCIM"));
        assertEquals(-1, IxritraColors.findAlbumIndex("/sdcard/Pictures"));
        assertSame(IxritraColors.photos.get(2), IxritraColors.findPhoto(102));
        assertNull(IxritraColors.findPhoto(5));
    }

    @Test
    public void drawingColoursMatchTheXmlCodes() {
        assertEquals(IxritraColors.colorCodes.length, IxritraColors.colors.length);
        for (int i = 0; i < IxritraColors.colors.length; i++) {
            assertEquals(Color.parseColor(IxritraColors.colorCodes[i]), IxritraColors.colors[i]);
        }
    }
}
