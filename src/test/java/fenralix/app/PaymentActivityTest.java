package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCardPaymentTheGatewayLeftUnpaidKeepsTheOrderOpenAndTheCartFull() throws Exception {
        // a print job ordered from the cart and uploaded: the order carries the number the server gave
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.printJob();
        String orderNo = cart.uploaded().getProperty("basket_no");
        ArrayList<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        // the card company's app hands the person back to the shop's app
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("fenralix://paymentresult?P_OID=" + orderNo + "&P_STATUS=00"));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, back).setup().get();
        assertEquals(1, payment.order.items.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(payment.paymentCompleted);
        WebView web = payment.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/settlement/card_result.asp"));
        UploadSession session = new UploadSession(app).open();
        Cursor row = session.database.rawQuery("select status from ORDER_INFO where idx = " + payment.order.idx, null);
        row.moveToFirst();
        assertEquals(0, row.getInt(0));
        row.close();
        assertEquals(1, session.loadCartItems().size());
        session.close();
    }
}
