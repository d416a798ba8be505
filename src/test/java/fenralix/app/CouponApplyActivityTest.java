package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import calendar.CalendarProduct;
import fenralix.app.CartPaymentActivity.Coupon;
import photo.db.CalendarDb;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class CouponApplyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCalendarCouponPickedForTheCalendarLowersItsTotalAndIsHandedBack() {
        CalendarProduct calendar = new CalendarProduct();
        calendar.productCode = 22;
        calendar.title = "우리 가족";
        new CalendarDb(app).saveCalendar(0, calendar);
        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> items = session.loadCartItems();
        session.close();
        items.get(0).price = 20000;
        Coupon coupon = new Coupon();
        coupon.uid = 11;
        coupon.type = 1;
        coupon.name = "달력 3천원 할인";
        coupon.endDate = "2027-12-31";
        coupon.size = "CC";
        coupon.price = 3000;
        ArrayList<Coupon> coupons = new ArrayList<>();
        coupons.add(coupon);
        ArrayList<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        // as the payment screen's "apply coupon" of the cart's first row opens it
        CouponApplyActivity.allCartItems = items;
        Intent open = new Intent(app, CouponApplyActivity.class).putExtra("CartNo", 0).putExtra("CouponList", coupons);
        CouponApplyActivity screen = Robolectric.buildActivity(CouponApplyActivity.class, open).setup().get();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("20,000원", shown(screen, R.id.txtProductPrice));
        assertEquals("0원", shown(screen, R.id.txtDiscountPrice));
        assertEquals("23,000원", shown(screen, R.id.txtTotalPrice));

        RadioGroup list = screen.findViewById(R.id.radioGroup);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtCouponName)).getText().toString().equals("달력 3천원 할인")) {
                row.performClick();
            }
        }
        assertEquals("3,000원", shown(screen, R.id.txtDiscountPrice));
        assertEquals("20,000원", shown(screen, R.id.txtTotalPrice));

        screen.findViewById(R.id.btnCouponApply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("CouponNo", -1));
        assertEquals(3000, items.get(0).appliedAmount);
        assertEquals(11, items.get(0).couponUid);
    }
}
