package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.storage.StoragePaths;
import calendar.CalendarProduct;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import photo.db.CalendarDb;
import photo.db.UploadSession;

/** The cart screen as the main screen's cart button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCalendarInTheCartIsListedCountedEditedAndDeleted() {
        CalendarProduct calendar = new CalendarProduct();
        calendar.productCode = 22;
        calendar.title = "우리 가족";
        long idx = new CalendarDb(app).saveCalendar(0, calendar);
        app.getSharedPreferences("fenralix_photo", 0).edit().putBoolean("HELP_CART", false).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        main.findViewById(R.id.cart_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, open).setup().get();
        idle();

        LinearLayout rows = cart.findViewById(R.id.layoutList);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("우리 가족", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        row.findViewById(R.id.btnCountUp).performClick();
        row.findViewById(R.id.btnCountUp).performClick();
        row.findViewById(R.id.btnCountDown).performClick();
        assertEquals("2", ((TextView) row.findViewById(R.id.txtCount)).getText().toString());
        UploadSession session = new UploadSession(app).open();
        assertEquals(2, session.loadCartItems().get(0).quantity);
        session.close();

        row.findViewById(R.id.btnEditBook).performClick();
        Intent edit = shadowOf(cart).getNextStartedActivity();
        assertEquals(CalendarDesignUpdateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(idx, ((CalendarProduct) edit.getSerializableExtra("Calendar")).productId);
        assertTrue(cart.isFinishing());

        cart = Robolectric.buildActivity(CartActivity.class, open).setup().get();
        idle();
        rows = cart.findViewById(R.id.layoutList);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkSelected)).setChecked(true);
        cart.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        idle();

        assertEquals(0, rows.getChildCount());
        session = new UploadSession(app).open();
        assertEquals(0, session.loadCartItems().size());
        session.close();
    }

    @Test
    public void deliveryIsChargedBelow30000WonAndFreeFromIt() {
        UploadSession session = new UploadSession(app).open();
        session.seed();
        session.addManualCart(2000L, 12500, 0, "x^y^z^ACC01^0,0,0,0,0,0,0^1, red");
        session.close();
        app.getSharedPreferences("fenralix_photo", 0).edit().putBoolean("HELP_CART", false).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        idle();

        View row = ((LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0);
        ((CheckBox) row.findViewById(R.id.chkSelected)).setChecked(true);
        assertEquals("12,500원", ((TextView) cart.findViewById(R.id.txtOrderPrice)).getText().toString());
        assertEquals("3,000원", ((TextView) cart.findViewById(R.id.txtDeliveryPrice)).getText().toString());
        assertEquals("15,500원", ((TextView) cart.findViewById(R.id.txtTotalPrice)).getText().toString());

        row.findViewById(R.id.btnCountUp).performClick();
        row.findViewById(R.id.btnCountUp).performClick();
        assertEquals("무료", ((TextView) cart.findViewById(R.id.txtDeliveryPrice)).getText().toString());
        assertEquals("37,500원", ((TextView) cart.findViewById(R.id.txtTotalPrice)).getText().toString());
    }
}
