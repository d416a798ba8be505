/*
 * Checks how UploadSession links cart rows to an order and completes that order, using a fresh
 * application context for each test. Each test opens and seeds the session first and closes it
 * afterwards. Cart rows are inserted straight into CART_INFO so that their generated idx values
 * can be compared with what the session reads back. One test links two of three cart rows to an
 * order and then clears them. The other completes an order and reads its ORDER_INFO row directly.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.book.model.CartItem2;
import app.book.model.DeliveryInfo;
import app.book.model.UploadListener;

@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {
    private UploadSession session;

    @Before
    public void setUp() {
        session = new UploadSession(RuntimeEnvironment.getApplication());
        session.open();
        session.seed();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Inserts a bare CART_INFO row holding only type and count, and wraps it in a CartItem2. The
     * insert's long row id is narrowed to int for idx.
     */
    private CartItem2 cartRow(int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("count", 1);
        CartItem2 item = new CartItem2();
        item.idx = (int) session.database.insert("CART_INFO", null, values);
        item.type = type;
        return item;
    }

    @Test
    public void anOrderHoldsTheRowsAddedToItAndClearingRemovesOnlyThose() {
        CartItem2 first = cartRow(9);
        CartItem2 kept = cartRow(0);
        CartItem2 second = cartRow(23);
        UploadListener order = new UploadListener();
        session.begin(order, "user1");
        // The rows are linked in the order second, then first, and the asserts below expect
        // getOrderItems to return them in that linking order, not by row id.
        session.addItem(second, order, "user1");
        session.addItem(first, order, "user1");
        // The in-memory list mirrors the linked rows, because clearCart is handed the order object
        // rather than only its idx.
        order.items.add(second);
        order.items.add(first);

        ArrayList<CartItem2> items = session.getOrderItems(order.idx);
        assertEquals(2, items.size());
        assertEquals(second.idx, items.get(0).idx);
        assertEquals(first.idx, items.get(1).idx);

        // Afterwards only the unlinked row of type 0 should remain in the cart, and the order
        // should have no linked items left.
        session.clearCart(order);
        ArrayList<CartItem2> left = session.loadCartItems();
        assertEquals(1, left.size());
        assertEquals(kept.idx, left.get(0).idx);
        assertTrue(session.getOrderItems(order.idx).isEmpty());
    }

    @Test
    public void completingAnOrderMarksItPaidWithTheDeliveryAddress() {
        UploadListener order = new UploadListener();
        session.begin(order, "user1");
        DeliveryInfo info = new DeliveryInfo();
        info.name = "홍길동";
        info.payMethod = 9;
        // Completing with 1 is expected to store status 1, together with the user id passed to
        // begin and the name and pay method taken from the DeliveryInfo.
        session.completeOrder(order, info, 1);

        Cursor cursor = session.database.query("ORDER_INFO", null, "idx = ?",
                new String[]{String.valueOf(order.idx)}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("status")));
        assertEquals("user1", cursor.getString(cursor.getColumnIndex("userid")));
        assertEquals("홍길동", cursor.getString(cursor.getColumnIndex("username")));
        assertEquals(9, cursor.getInt(cursor.getColumnIndex("paymethod")));
        cursor.close();
    }
}
