package app.storage;

import static org.junit.Assert.assertEquals;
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
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        session.seed();
        session.close();
    }

    @Test
    public void copyAddsTheChosenNumberOfRowsLikeTheItemAndTellsTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        UploadSession session = new UploadSession(context).open();
        CartItem2 item = new CartItem2();
        item.idx = (int) session.addHtml5Cart(1234L, 2, 0, "A^B^C", "ORDER-1");
        session.close();
        final boolean[] told = {false};

        CartItemTask task = new CartItemTask(new CartItemTask.Listener() {
            @Override
            public void onItemCopied() {
                told[0] = true;
            }
        }, context, 2, item);
        task.doInBackground();
        task.onPostExecute(null);

        session.open();
        ArrayList<CartItem2> rows = session.loadCartItems();
        session.close();
        assertEquals(3, rows.size());
        for (CartItem2 row : rows) {
            assertEquals(36, row.type);
            assertEquals(2, row.quantity);
        }
        assertTrue(told[0]);
    }

    @Test
    public void aGoneRowIsNotCopied() {
        CartItem2 item = new CartItem2();
        item.idx = 99;
        assertEquals(0, CartItemTask.copyRows(RuntimeEnvironment.getApplication(), item, 3));
    }
}
