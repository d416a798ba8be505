package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.upload.ConfirmDialog;
import app.upload.UploadDialog;
import photo.db.UploadSession;

/** The cart's order button: its items go up to the shop's server (the stub server), then payment opens. */
@RunWith(RobolectricTestRunner.class)
public class CartUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Runnable> background = new ArrayList<>();

    void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.isEmpty()) return;
            background.remove(0).run();
        }
    }

    /** The cart of a signed-in member holding one accessory of the shop's web page, opened, ordered and confirmed. */
    CartActivity orderAll(String optionInfo) {
        UploadSession session = new UploadSession(app).open();
        session.seed();
        session.addManualCart(2000L, 12500, 0, optionInfo);
        session.close();
        app.getSharedPreferences("fenralix_photo", 0).edit().putBoolean("HELP_CART", false)
                .putBoolean("loginstatus", true).putString("autologin_userid", "tester").commit();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        CartActivity cart = Robolectric.buildActivity(CartActivity.class, new Intent(app, CartActivity.class)).setup().get();
        idle();
        cart.findViewById(R.id.btnOrderAll).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        idle();
        return cart;
    }

    @Test
    public void anAccessoryOrderedFromTheCartIsHeldByTheServerThenPaymentOpens() throws Exception {
        CartActivity cart = orderAll("x^y^z^ACC01^0,0,0,0,0,0,0^1, red");
        UploadDialog upload = (UploadDialog) ShadowDialog.getLatestDialog();
        assertEquals("업로드가 완료 되었습니다.", ((TextView) upload.findViewById(R.id.txtTitle)).getText().toString());
        UploadSession session = new UploadSession(app).open();
        String basketNo = session.loadCartItems().get(0).basketNo;
        session.close();
        Properties held = new Properties();
        String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");
        try (FileInputStream in = new FileInputStream(new File(uploads, "baskets/" + basketNo + "/basket.properties"))) {
            held.load(in);
        }
        assertEquals("ACC01", held.getProperty("book_type"));
        assertEquals("tester", held.getProperty("user_id"));
        assertEquals("complete", held.getProperty("status"));

        upload.findViewById(R.id.btnConfirm).performClick();
        idle();
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("loadUrl").contains("?basket_no=" + basketNo + "&user_id=tester"));
    }

    @Test
    public void anItemTheServerGivesNoBasketShowsTheErrorAndStaysInTheCart() {
        orderAll("x^y^z^^0,0,0,0,0,0,0^1, red");

        ConfirmDialog error = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(R.id.txtMessage)).getText().toString().contains("장바구니번호를 받지 못했습니다."));
        error.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UploadDialog && d.isShowing()));
        UploadSession session = new UploadSession(app).open();
        CartItem2 item = session.loadCartItems().get(0);
        session.close();
        assertEquals(0, item.status);
        assertTrue(item.basketNo == null || item.basketNo.isEmpty());
    }
}
