/*
 * Exercises UploadSession against its SQLite database: search history, unread message count,
 * schema migration, frame photo loading, and cart item reads and updates. setUp only constructs
 * the session. Each test calls migrate and seed itself, or calls open first to plant an older
 * table. tearDown closes the session. Rows are inserted through session.database directly so that
 * the read methods can be checked against known values.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.book.model.ImageItem;
import app.book.model.SearchHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadSessionTest {
    private UploadSession session;

    @Before
    public void setUp() {
        session = new UploadSession(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Inserts a SEARCH_HISTORY row that holds only key_word.
     */
    private void insertWord(String word) {
        ContentValues values = new ContentValues();
        values.put("key_word", word);
        session.database.insert("SEARCH_HISTORY", null, values);
    }

    @Test
    public void searchWordsComeBackNewestFirst() {
        session.migrate();
        session.seed();
        // A freshly migrated and seeded table has no history.
        assertTrue(session.getSearchHistory().isEmpty());

        insertWord("album");
        insertWord("frame");

        List<SearchHistory> history = session.getSearchHistory();
        assertEquals(2, history.size());
        // "frame" was inserted after "album", so newest-first order puts it at index 0.
        assertEquals("frame", history.get(0).keyword);
        assertEquals("album", history.get(1).keyword);
    }

    @Test
    public void messageCountLeavesOutReadMessages() {
        session.migrate();
        session.seed();
        ContentValues unread = new ContentValues();
        unread.put("message_data", "{}");
        session.database.insert("FCM_MESSAGE", null, unread);
        ContentValues read = new ContentValues();
        read.put("message_data", "{}");
        read.put("is_read", 1);
        session.database.insert("FCM_MESSAGE", null, read);

        // The first row does not set is_read and the second sets it to 1. Only the first should be
        // counted.
        assertEquals(1, session.getMessageCount());
    }

    @Test
    public void migrateAddsMissingColumnsToAnOlderTable() {
        // Before migrate runs, the table is created in an older shape with only idx, type and
        // count, and one row is put into it.
        session.open();
        session.database.execSQL("CREATE TABLE CART_INFO (idx integer primary key autoincrement, type integer, count integer)");
        session.database.execSQL("INSERT INTO CART_INFO (type, count) VALUES (3, 1)");
        session.close();

        // migrate must add the missing columns to the existing table without losing its row.
        session.migrate();
        session.seed();

        Cursor cursor = session.database.rawQuery("SELECT status, upload_status, basket_no FROM CART_INFO", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(0, cursor.getInt(0));
        // basket_no is expected to be null for the old row, while status reads 0.
        assertTrue(cursor.isNull(2));
        cursor.close();
        // The old row has the new status column's default 0, so it counts as in the cart.
        assertEquals(1, session.getCount());
    }

    /**
     * Inserts a PRINTFRAME_FILE row for a cart id, with thumbnail id 1234, rotation 90, crop left
     * 0.25, matrix values 0 to 8 and isedit set. The zoom goes into imagebottom. The asserts below
     * show how loadPhoto maps these columns onto ImageItem fields.
     */
    private void insertFramePhoto(long cartId, String path, float zoom) {
        ContentValues cv = new ContentValues();
        cv.put("cartidx", cartId);
        cv.put("thumbnailId", 1234L);
        cv.put("filepath", path);
        cv.put("rotation", 90);
        cv.put("imagebottom", zoom);
        cv.put("cropleft", 0.25f);
        for (int i = 0; i < 9; i++) {
            cv.put("matrixvalue" + i, (float) i);
        }
        cv.put("isedit", true);
        session.database.insert("PRINTFRAME_FILE", null, cv);
    }

    @Test
    public void framePhotoIsReadBackForItsCart() {
        session.migrate();
        session.seed();
        insertFramePhoto(1, "/sdcard/a.jpg", 1.5f);
        insertFramePhoto(2, "/sdcard/b.jpg", 2.0f);

        // Cart 2's row must be picked, not cart 1's.
        ImageItem photo = session.loadPhoto(2);
        assertEquals("/sdcard/b.jpg", photo.path);
        assertEquals(1234L, photo.lastModified);
        assertEquals(90, photo.orderIndex);
        assertEquals(2.0f, photo.zoom, 0f);
        assertEquals(0.25f, photo.cropX, 0f);
        // matrixvalue8 was written as 8, so the last matrix entry reads 8.
        assertEquals(8f, photo.matrix[8], 0f);
        assertTrue(photo.selected);

        // A cart with no frame row still gives an ImageItem, with an empty path.
        assertEquals("", session.loadPhoto(9).path);
    }

    @Test
    public void cartItemsAreUpdatedAndReadBackNewestFirst() {
        session.migrate();
        session.seed();
        ContentValues row = new ContentValues();
        row.put("type", 2);
        row.put("count", 1);
        long first = session.database.insert("CART_INFO", null, row);
        row.put("type", 3);
        long second = session.database.insert("CART_INFO", null, row);

        // loadCartItem takes the row id as a string.
        CartItem2 item = session.loadCartItem(String.valueOf(first));
        item.uploadStatus = 6;
        item.basketNo = "B-17";
        // updateCartItem writes uploadStatus and basketNo back to the row with the item's idx.
        session.updateCartItem(item);

        ArrayList<CartItem2> items = session.loadCartItems();
        assertEquals(2, items.size());
        // In newest-first order the second insert comes first. The updated first row comes second,
        // with its type 2 intact.
        assertEquals(second, items.get(0).idx);
        assertEquals(6, items.get(1).uploadStatus);
        assertEquals("B-17", items.get(1).basketNo);
        assertEquals(2, items.get(1).type);
        // An unknown id gives null.
        assertNull(session.loadCartItem("99"));
    }
}
