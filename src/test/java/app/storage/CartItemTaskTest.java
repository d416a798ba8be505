/*
 * Checks CartItemTask and its static copyRows against the app's database under Robolectric, with
 * tables seeded before each test. One test runs the task's background and result steps directly on
 * the test thread and counts the rows and the listener call. Another copies one cart row of each
 * saved-product kind. It checks that each copy gets a new id of its own and that the picture file
 * named after the old id is copied under the new id. A row id that does not exist copies nothing.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class CartItemTaskTest {

    @Before
    public void createTables() {
        // Each test starts from tables created and seeded here; the session is closed so later
        // sessions open their own connection.
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        session.seed();
        session.close();
    }

    @Test
    public void copyAddsTheChosenNumberOfRowsLikeTheItemAndTellsTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        UploadSession session = new UploadSession(context).open();
        CartItem2 item = new CartItem2();
        // addHtml5Cart returns the new row id as a long; CartItem2 keeps it as an int.
        item.idx = (int) session.addHtml5Cart(1234L, 2, 0, "A^B^C", "ORDER-1");
        session.close();
        final boolean[] told = {false};

        CartItemTask task = new CartItemTask(new CartItemTask.Listener() {
            @Override
            public void onItemCopied() {
                told[0] = true;
            }
        }, context, 2, item);
        // Both steps are called directly on the test thread instead of executing the task, so the
        // copy and the listener call finish before the assertions.
        task.doInBackground();
        task.onPostExecute(null);

        session.open();
        ArrayList<CartItem2> rows = session.loadCartItems();
        session.close();
        // Asking for 2 copies leaves 3 rows: the source and its two copies, all with type 36 and
        // quantity 2, the same as the source.
        assertEquals(3, rows.size());
        for (CartItem2 row : rows) {
            assertEquals(36, row.type);
            assertEquals(2, row.quantity);
        }
        assertTrue(told[0]);
    }

    @Test
    public void aCopiedBookIsNamedByAnIdOfItsOwnUnderWhichItsPictureIsCopied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(context);
        fenralix.app.mivavex.MivaVexModel insta = new fenralix.app.mivavex.MivaVexModel();
        book.DicaBookData dica = new book.DicaBookData();
        app.ixritra.ui.IxriTraProject photobook = new app.ixritra.ui.IxriTraProject();
        photocard.PhotoCardSet cards = new photocard.PhotoCardSet();
        cards.id = "1700000000000";
        // Each entry holds the cart type, the product kind name, the saved object, the id its
        // picture file is named by, and the folder that file lives in. The photocard id is a
        // string; the others are longs.
        Object[][] books = {{8, "mivavex", insta, (long) insta.id, StoragePaths.ixritraPrefixDir},
                {10, "dicabook", dica, (long) dica.id, StoragePaths.ixritraPrefixDir},
                {12, "ixritra", photobook, photobook.createdTime, StoragePaths.ixritraPrefixDir},
                {26, "photocard", cards, cards.id, StoragePaths.photoCardThumbDir}};
        for (Object[] made : books) {
            new java.io.File((String) made[4]).mkdirs();
            // The picture holds a single byte equal to the cart type, so the copied file's content
            // shows which source it came from.
            java.nio.file.Files.write(java.nio.file.Paths.get(made[4] + "" + made[3] + ".png"), new byte[]{(byte) (int) made[0]});
            CartItem2 item = new CartItem2();
            item.type = (int) made[0];
            item.idx = photo.db.SavedProductDb.addToCart(context, 0, item.type, (String) made[1], (java.io.Serializable) made[2]);
            // copyRows returns how many rows it added, here one per call.
            assertEquals(1, CartItemTask.copyRows(context, item, 1));
        }
        UploadSession session = new UploadSession(context).open();
        ArrayList<CartItem2> rows = session.loadCartItems();
        // These indices assume loadCartItems lists the newest row first. With eight rows, each
        // copy then sits just before its source: index 0 is the photocard copy and index 6 the
        // first-made copy.
        Object[] copies = {(long) session.getMivaVex(rows.get(6).idx).id, (long) session.getDicaBook(rows.get(4).idx).id,
                session.getIxriTra(rows.get(2).idx).createdTime, session.getPhotoCard(rows.get(0).idx).id};
        session.close();
        for (int i = 0; i < books.length; i++) {
            // The copy must carry a different id, and a picture file named by that new id must
            // hold the same byte as the source's.
            assertNotEquals(books[i][3], copies[i]);
            assertArrayEquals(new byte[]{(byte) (int) books[i][0]}, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(books[i][4] + "" + copies[i] + ".png")));
        }
    }

    @Test
    public void aGoneRowIsNotCopied() {
        CartItem2 item = new CartItem2();
        item.idx = 99;
        // No row has id 99, so nothing is copied whatever count is asked for.
        assertEquals(0, CartItemTask.copyRows(RuntimeEnvironment.getApplication(), item, 3));
    }
}
