/*
 * Makes a photo card set through the menu's 3x5 entry: the first design is tapped, one photo is
 * picked and the card is added to the cart from the make screen. The test then checks the cart
 * row's type, price and shown line, and the card set read back through the upload session.
 */
package fenralix.app.photocard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.CartItem2;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;
import photocard.PhotoCardSet;

/** Photo cards, from the main menu's option screen through the picker (one photo) to the cart. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardFlowTest {

    @Test
    public void aOnePhotoDesignLandsInTheCart() throws Exception {
        // Two device photos are added although only one is picked, so the picker offers more
        // photos than the design takes.
        FrameFlow.addPhotos(2);
        PhotocardOptionActivity options = FrameFlow.next(FrameFlow.menu("photocard_make_3x5"), PhotocardOptionActivity.class);
        FrameFlow.tapDesign(options, 0);
        FrameFlow.pickPhotos(options, 1);

        PhotoCardMakeProductActivity make = FrameFlow.next(options, PhotoCardMakeProductActivity.class);
        FrameFlow.press(make.findViewById(R.id.btnCart));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(26, cart.get(0).type);
        assertEquals(8000, cart.get(0).price); // the design's sale price in the card list
        assertArrayEquals(new String[]{"포토카드", "17장 / 무광", "8,000원"}, FrameFlow.shownRow()); // as its order-form line
        UploadSession session = new UploadSession(make).open();
        // The set is read through the open session, which is closed before the asserts on it.
        PhotoCardSet cards = cart.get(0).getPhotoCardSet(session);
        session.close();
        assertEquals("PC01.xml", cards.templates.get(0).xmlFileName);
        assertEquals(1, cards.images.size());
    }
}
