package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.book.model.BookData2;
import app.book.model.BookState;
import app.book.model.PageImage;
import fenralix.app.fourcut.FourCutItem;

@RunWith(RobolectricTestRunner.class)
public class CartProductLoadersTest {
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

    @Test
    public void fourCutComesBackWithTheCutsOfItsCartRowInOrder() {
        for (String path : new String[]{"/sdcard/1.jpg", "/sdcard/2.jpg", "/sdcard/3.jpg", "/sdcard/4.jpg"}) {
            ContentValues row = new ContentValues();
            row.put("cartidx", 4L);
            row.put("type", 19);
            row.put("count", 1);
            row.put("filepath", path);
            session.database.insert("PRINTFRAME_FILE", null, row);
        }

        FourCutItem fourCut = session.loadFourCut(4, RuntimeEnvironment.getApplication());
        assertEquals(4, fourCut.photos.size());
        assertEquals("/sdcard/3.jpg", fourCut.photos.get(2).path);
        assertEquals(0, session.loadFourCut(5, RuntimeEnvironment.getApplication()).photos.size());
    }

    @Test
    public void metalFrameDesignIsReadFromTheRowOfItsCart() {
        insertMetalFrame(5, "Gold");
        insertMetalFrame(6, "Silver");

        BookState frame = session.getMetalFrame(6);
        assertEquals("Silver", frame.design.name);
        assertEquals("Silver.xml", frame.design.xmlFile);
        assertEquals("3", frame.sizeType);
        assertEquals("", session.getMetalFrame(9).design.name);
    }

    @Test
    public void photoPackKeepsItsThemeCoverAndSize() {
        ContentValues info = new ContentValues();
        info.put("cartidx", 8L);
        info.put("covertype", "hard");
        info.put("sizetype", "4x6");
        info.put("themeidx", 12);
        session.database.insert("PHOTOPACK_INFO", null, info);

        BookData2 pack = session.getPhotoPack(8);
        assertEquals(12, pack.themeId);
        assertEquals("hard", pack.cover);
        assertEquals("4x6", pack.size);
    }

    @Test
    public void phoneCasePhotosKeepTheirEditAndMatrix() {
        ContentValues row = new ContentValues();
        row.put("cartidx", 3L);
        row.put("filepath", "/sdcard/case.jpg");
        row.put("isedit", true);
        row.put("cropright", 0.5f);
        for (int i = 0; i < 9; i++) {
            row.put("matrixvalue" + i, (float) i);
        }
        session.database.insert("CYDAVAN_FILE", null, row);

        ArrayList<PageImage> photos = session.loadPhotoPages(3);
        assertEquals(1, photos.size());
        assertEquals("/sdcard/case.jpg", photos.get(0).path);
        assertTrue(photos.get(0).edited);
        assertEquals(0.5f, photos.get(0).cropRight, 0f);
        assertEquals(8f, photos.get(0).matrix[8], 0f);
    }

    private void insertMetalFrame(long cartIdx, String name) {
        ContentValues values = new ContentValues();
        values.put("cartidx", cartIdx);
        values.put("sizetype", 3);
        values.put("id", 7);
        values.put("name", name);
        values.put("xml", name + ".xml");
        values.put("path", "/frames/" + name);
        values.put("type", "A");
        session.database.insert("METALFRAME_INFO", null, values);
    }
}
