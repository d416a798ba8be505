package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.book.model.BookInfo;
import app.book.model.CartItem2;
import app.book.model.ContentItem2;
import app.book.model.MediaFile;
import app.mivavex.page.ImageItem;

@RunWith(RobolectricTestRunner.class)
public class PrintCartItemsTest {
    private UploadSession session;

    @Before
    public void setUp() {
        session = new UploadSession(RuntimeEnvironment.getApplication());
        session.migrate();
        session.seed();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private ImageItem photo(String path, float left) {
        ImageItem item = new ImageItem();
        item.path = path;
        item.id = 7;
        item.left = left;
        item.right = left + 100;
        item.bottom = 80;
        return item;
    }

    @Test
    public void aPrintWithSettingsIsSavedAndItsPhotosReadBack() {
        ArrayList<ImageItem> photos = new ArrayList<>();
        photos.add(photo("/a.jpg", 10));
        photos.add(photo("/b.jpg", 20));
        long id = session.saveCartItem(RuntimeEnvironment.getApplication(), null, 0, 2, 1, 1, 0,
                new ContentItem2(), new BookInfo(), photos, 1200);
        assertTrue(id > 0);
        CartItem2 row = session.loadCartItem(String.valueOf(id));
        assertEquals(5, row.type);
        assertEquals(2, row.printSize);

        ArrayList<ImageItem> read = session.loadImageItems(id);
        assertEquals(2, read.size());
        assertEquals("/b.jpg", read.get(1).path);
        assertEquals(20, read.get(1).left, 0);
        assertEquals(120, read.get(1).right, 0);
    }

    @Test
    public void savingAgainReplacesThePhotosOfTheSameRow() {
        ArrayList<ImageItem> photos = new ArrayList<>();
        photos.add(photo("/a.jpg", 10));
        photos.add(photo("/b.jpg", 20));
        long id = session.saveCartItem(RuntimeEnvironment.getApplication(), null, 0, 1, 0, 1, 1,
                new ContentItem2(), new BookInfo(), photos, 0);
        photos.remove(1);
        assertEquals(id, session.saveCartItem(RuntimeEnvironment.getApplication(), null, id, 1, 0, 1, 1,
                new ContentItem2(), new BookInfo(), photos, 0));
        assertEquals(1, session.loadImageItems(id).size());
        assertEquals(1, session.loadCartItems().size());
    }

    @Test
    public void aPhotoPrintJobCountsItsPrints() {
        CartItem2 job = new CartItem2();
        MediaFile first = new MediaFile();
        first.filePath = "/a.jpg";
        first.zoomLevel = 3;
        first.sampleRate = 2;
        MediaFile second = new MediaFile();
        second.filePath = "/b.jpg";
        second.zoomLevel = 10;
        second.sampleRate = 3;
        job.photos.add(first);
        job.mediaFiles.add(second);

        long idx = session.insertItem(job);
        session.insertPhotos(job);
        assertEquals(idx, job.idx);
        CartItem2 row = session.loadCartItem(String.valueOf(idx));
        assertEquals(0, row.type);
        assertEquals(5, row.quantity);
        assertEquals(3, row.printSize);
        assertEquals(2, session.loadImageItems(idx).size());
    }
}
