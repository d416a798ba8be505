package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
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

import app.book.model.CartItem2;
import app.ixritra.ui.IxriTraProject;
import fenralix.app.CartActivity;
import fenralix.app.R;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class IxriTraEditCartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewBookGoesToTheCartAsANewRowThoughAnOldCartRowIsStillRemembered() {
        IxriTraMakeProductActivity.bookLayout = new CartItem2(); // left from an earlier edit from the cart
        IxriTraMakeProductActivity.bookLayout.idx = 41;
        IxriTraEditActivity.project = new IxriTraProject();
        IxriTraEditActivity.project.title = "Spring Days";
        Intent intent = new Intent(app, IxriTraEditActivity.class).putExtra("fromcart", false);
        Activity edit = Robolectric.buildActivity(IxriTraEditActivity.class, intent).setup().get();

        edit.findViewById(R.id.btnCart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(12, cart.get(0).type);
        assertEquals("Spring Days", session.getIxriTra(cart.get(0).refId).title);
        session.close();
    }
}
