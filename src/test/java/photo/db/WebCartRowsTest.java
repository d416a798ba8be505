/*
 * Checks two cart entry points in UploadSession and its sign-out reset. addHtml5Cart and
 * addManualCart each add a CART_INFO row. The asserts show type 36 for the first and 35 for the
 * second, and which arguments land in quantity, price, status, optionInfo, basketNo and
 * productIdx. resetUserData is expected to clear the coupon data on cart rows and to empty
 * ORDER_INFO.
 */
package photo.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.book.model.CartItem2;

@RunWith(RobolectricTestRunner.class)
public class WebCartRowsTest {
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

    @Test
    public void webPageProductsLandInTheCartWithTheirData() {
        // Here 3 becomes the quantity and 1 the status, and the option string and basket number
        // are stored as given. The value 1000 is not asserted.
        session.addHtml5Cart(1000L, 3, 1, "a^B-77^s1^KEY01", "B-77");
        // Here 2000 becomes productIdx and 12500 the price. The quantity comes out as 1, and the
        // option string is stored unchanged.
        session.addManualCart(2000L, 12500, 0, "x^y^z^ACC01^0,0,0,0,0,0,0^1, red");

        ArrayList<CartItem2> items = session.loadCartItems();
        // The manual row was added last, so newest-first order puts it at index 0.
        assertEquals(2, items.size());
        CartItem2 accessory = items.get(0);
        assertEquals(35, accessory.type);
        assertEquals(1, accessory.quantity);
        assertEquals(12500, accessory.price);
        assertEquals("x^y^z^ACC01^0,0,0,0,0,0,0^1, red", accessory.optionInfo);
        assertEquals(2000, accessory.productIdx);
        CartItem2 web = items.get(1);
        assertEquals(36, web.type);
        assertEquals(3, web.quantity);
        assertEquals(1, web.status);
        assertEquals("a^B-77^s1^KEY01", web.optionInfo);
        assertEquals("B-77", web.basketNo);
    }

    @Test
    public void signingOutDropsCouponsAndOrdersButKeepsTheCart() {
        session.addManualCart(2000L, 9000, 0, "data");
        CartItem2 item = session.loadCartItems().get(0);
        item.appliedAmount = 3000;
        item.couponUid = 55;
        // The applied amount and coupon are written to the row so that resetUserData has something
        // to clear.
        session.updateCartItem(item);
        ContentValues order = new ContentValues();
        order.put("order_no", "O-1");
        session.database.insert("ORDER_INFO", null, order);

        session.resetUserData();

        CartItem2 kept = session.loadCartItems().get(0);
        assertEquals(0, kept.appliedAmount);
        assertEquals(0, kept.couponUid);
        assertEquals(9000, kept.price);
        // The coupon fields are back to 0 while the price stays at 9000, and the order row is
        // gone.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(session.database, "ORDER_INFO"));
    }
}
