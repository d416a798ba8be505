/*
 * Drives a calendar order end to end under Robolectric. It reuses the calendar flow test to put a
 * calendar in the cart, CartProductUploadTest to upload it as member "alice", and
 * PaymentActivityTest to open the order form. From the form's first row it opens the coupon
 * screen, whose background tasks wait in a list until runAll runs them. It picks the calendar
 * coupon, checks the screen's discount and total, then hands the result back to the form and
 * checks the form's coupon and lowered total.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CouponApplyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ShadowPausedAsyncTask.overrideExecutor fills this queue, and its tasks run only when runAll
     * drains it, in the order they were added.
     */
    private final ArrayList<Runnable> background = new ArrayList<>();

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper first so posted work can queue its tasks, then runs queued tasks one
     * at a time, idling after each so results posted back are delivered and any task they add is
     * also run; it returns once the queue is empty.
     */
    void runAll() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the editor's page drawn and read back
    public void theShopsCalendarCouponIsUsableForTheCalendarAndLowersTheOrdersTotal() throws Exception {
        // a calendar made into the cart, ordered by a member the shop keeps coupons for, left unpaid for the order form
        try {
            new fenralix.app.newcalendar.CalendarFlowTest().aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart();
        } finally {
            // Cleared in finally so a value the calendar flow may have set doesn't carry into the
            // rest of this test, even if that flow throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.member = "alice";
        cart.uploaded();
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done": the shop's order page
        CartPaymentActivity form = PaymentActivityTest.orderForm(cart.cart);
        // Installed before the coupon screen is built, so its coupon loading waits in background
        // until runAll runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add); // its coupons come from the shop
        View row = ((LinearLayout) form.findViewById(R.id.layoutList)).getChildAt(0);
        frame.FrameFlow.press(row.findViewById(R.id.txtApplyCoupon));
        ShadowActivity.IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        CouponApplyActivity screen = Robolectric.buildActivity(CouponApplyActivity.class, open.intent).setup().get();
        // Runs the coupon loading and the screen update it posts, so the price views below are
        // filled.
        runAll();
        assertEquals("11,000원", shown(screen, R.id.txtProductPrice)); // the 6x8 desk calendar
        assertEquals("0원", shown(screen, R.id.txtDiscountPrice));

        RadioGroup usable = screen.findViewById(R.id.radioGroup);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < usable.getChildCount(); i++) {
            names.add(((TextView) usable.getChildAt(i).findViewById(R.id.txtCouponName)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Calendar 3000"));
        assertFalse(names.contains("Photobook 8x8 3000"));
        String before = shown(screen, R.id.txtTotalPrice);
        // names was collected in child order, so its index is also the radio group's child index.
        frame.FrameFlow.press(usable.getChildAt(names.indexOf("Calendar 3000")));
        assertEquals("3,000원", shown(screen, R.id.txtDiscountPrice));
        // For example, if before reads "11,000원", stripping non-digits gives 11000, and
        // subtracting 3000 gives "8,000원".
        assertEquals(String.format("%,d원", Integer.parseInt(before.replaceAll("[^0-9]", "")) - 3000),
                shown(screen, R.id.txtTotalPrice));

        frame.FrameFlow.press(screen.findViewById(R.id.btnCouponApply));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String formTotal = form.totalPriceView.getText().toString(); // the form's total (its rows have a price view of that id too)
        // Delivers the coupon screen's result intent to the form, as if that screen had finished;
        // runAll then processes any work this starts.
        shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        runAll();
        assertEquals(13, form.cart.items.get(0).couponUid);
        assertEquals(String.format("%,d원", Integer.parseInt(formTotal.replaceAll("[^0-9]", "")) - 3000),
                form.totalPriceView.getText().toString());
    }
}
