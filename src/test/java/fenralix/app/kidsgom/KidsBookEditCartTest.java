package fenralix.app.kidsgom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import fenralix.app.R;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class KidsBookEditCartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theMadeBookIsInTheCartEvenWhenThePersonStaysOnTheEditor() {
        KidsGomItem book = new KidsGomItem();
        book.title = "Our Days";
        book.pageCount = 24;
        KidsBookMakeProductActivity.sharedState = null; // a new book, not one opened from the cart
        Intent intent = new Intent(app, KidsBookEditActivity.class).putExtra("KidsBook", book);
        Activity edit = Robolectric.buildActivity(KidsBookEditActivity.class, intent).setup().get();

        edit.findViewById(R.id.btnCart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick(); // "stay here"
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(edit).getNextStartedActivity());
        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(11, cart.get(0).type);
        assertEquals("Our Days", session.getKidsBook(cart.get(0).productIdx).title);
        session.close();
    }
}
