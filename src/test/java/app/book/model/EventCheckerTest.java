/*
 * Checks how EventChecker reads discount events from the discount XML cached in shared
 * preferences, which signIn writes before each checker is built. Product events become CartItem
 * entries and delivery events become CouponEvent entries. A missing delivery section leaves only
 * the delivery list empty, and a guest flag of "1" leaves no product events.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventCheckerTest {

    /**
     * Stores a logged-in, non-guest session with the given cached event XML. commit writes
     * synchronously, so the values are already in place when the EventChecker constructor runs.
     */
    private Context signIn(String cachedXml) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit()
                .putBoolean("loginstatus", true)
                .putString("guest", "0")
                .putString("discount_event_xml", cachedXml)
                .commit();
        return context;
    }

    @Test
    public void cachedEventsAreRead() {
        Context context = signIn("<result>"
                + "<product_price><event size=\"4x6\" discount_price=\"150\" limit_count=\"20\"/></product_price>"
                + "<delivery_price><event book_type=\"B\" size=\"A5\" cover=\"H\" price=\"0\" coupon_use=\"1\"/></delivery_price>"
                + "</result>");

        EventChecker checker = new EventChecker(context);

        // The attributes map to fields, and discount_price 150 and limit_count 20 come back as
        // numbers rather than strings.
        CartItem product = checker.events.productEvents.get(0);
        assertEquals("4x6", product.size);
        assertEquals(150, product.discountPrice);
        assertEquals(20, product.limitCount);
        CouponEvent delivery = checker.events.deliveryEvents.get(0);
        assertEquals("A5", delivery.size);
        assertEquals(1, delivery.couponUse);
    }

    @Test
    public void productEventsStayWhenDeliveryPricesAreMissing() {
        Context context = signIn("<result>"
                + "<product_price><event size=\"5x7\" discount_price=\"300\" limit_count=\"5\"/></product_price>"
                + "</result>");

        EventChecker checker = new EventChecker(context);

        assertEquals(1, checker.events.productEvents.size());
        assertTrue(checker.events.deliveryEvents.isEmpty());
    }

    @Test
    public void guestsGetNoEvents() {
        Context context = signIn("<result><product_price><event size=\"4x6\" discount_price=\"1\" limit_count=\"1\"/></product_price></result>");
        // Only the guest flag is overwritten after signIn, so the cached XML is still present and
        // the empty list comes from the guest flag alone.
        context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit().putString("guest", "1").commit();

        assertTrue(new EventChecker(context).events.productEvents.isEmpty());
    }
}
