package fenralix.app.transparentphotocard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import card.UploadPlan;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/** Transparent photo cards, from the main menu's option screen through the picker to the cart. */
@RunWith(RobolectricTestRunner.class)
public class TransparentPhotoCardFlowTest {

    @Test
    public void aTwoPhotoDesignLandsInTheCart() throws Exception {
        FrameFlow.addPhotos(2);
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), TransparentPhotoCardOptionActivity.class);
        menu.putExtra("TYPE", 25);
        TransparentPhotoCardOptionActivity options = Robolectric.buildActivity(TransparentPhotoCardOptionActivity.class, menu)
                .setup().get();
        FrameFlow.tapDesign(options, 2);
        FrameFlow.pickPhotos(options, 2);

        CardMakeProductActivity make = FrameFlow.next(options, CardMakeProductActivity.class);
        make.findViewById(R.id.btnCart).performClick();
        FrameFlow.idle();

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(25, cart.get(0).type);
        UploadSession session = new UploadSession(make).open();
        UploadPlan plan = cart.get(0).getPlan(session);
        session.close();
        assertEquals("Oak", plan.name);
        assertEquals("P", plan.paperType);
        assertEquals(2, plan.images.size());
    }
}
