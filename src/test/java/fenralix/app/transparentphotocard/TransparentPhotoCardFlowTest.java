/*
 * Walks a transparent photo card order from the main menu entry to the cart. The test picks a
 * design and two photos on the option screen, then presses the cart button on the make screen. It
 * then checks the stored cart row's type and price, and the upload plan read through an opened
 * session. Finally it checks the row as the cart shows it.
 */
package fenralix.app.transparentphotocard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        TransparentPhotoCardOptionActivity options = FrameFlow.next(FrameFlow.menu("transparency_card_make"),
                TransparentPhotoCardOptionActivity.class);
        FrameFlow.tapDesign(options, 2);
        FrameFlow.pickPhotos(options, 2);

        CardMakeProductActivity make = FrameFlow.next(options, CardMakeProductActivity.class);
        FrameFlow.press(make.findViewById(R.id.btnCart));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(25, cart.get(0).type);
        assertEquals(22000, cart.get(0).price); // the design's sale price in the card list
        UploadSession session = new UploadSession(make).open();
        // The plan is read through the open session, which is closed as soon as it is read.
        UploadPlan plan = cart.get(0).getPlan(session);
        session.close();
        assertEquals("Oak", plan.name);
        assertEquals("P", plan.paperType);
        // One image per picked photo: two added, two in the plan.
        assertEquals(2, plan.images.size());
        assertArrayEquals(new String[]{"투명포토카드", "17장", "22,000원"}, FrameFlow.shownRow()); // as its order-form line
    }
}
