package fenralix.app.dicabook;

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
import book.DicaBookData;
import fenralix.app.R;
import photo.db.SavedProductDb;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class DicaBookEditCartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static DicaBookData book(String title) {
        DicaBookData book = new DicaBookData();
        book.productCode = "19";
        book.title = title;
        return book;
    }

    @Test
    public void aBookReopenedFromTheCartKeepsItsRowAndTakesTheEdit() {
        SavedProductDb.addToCart(app, 0, 10, "dicabook", book("first"));
        UploadSession session = new UploadSession(app).open();
        DicaBookEditActivity.cartItem = session.loadCartItems().get(0);
        session.close();

        Intent intent = new Intent(app, DicaBookEditActivity.class).putExtra("DicaBook", book("edited"));
        Activity edit = Robolectric.buildActivity(DicaBookEditActivity.class, intent).setup().get();
        edit.findViewById(R.id.btnCart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DicaBookEditActivity.cartItem = null;

        session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals("edited", session.getDicaBook(cart.get(0).refId).title);
        session.close();
    }
}
