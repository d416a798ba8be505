/*
 * Runs the canvas frame order end to end. The main menu's item opens the design list, the third
 * design (CV03) takes two picked photos, and the make screen puts it in the cart. The stored row
 * is then read back through an upload session.
 */
package fenralix.app.canvas;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.CartItem2;
import canvas.AnimalBookInfo;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/** A canvas frame, from the main menu's item "cp_canvas_make" through the picker to the cart. */
@RunWith(RobolectricTestRunner.class)
public class CanvasFrameFlowTest {

    @Test
    public void aDesignWithTwoPickedPhotosLandsInTheCart() throws Exception {
        // There are three device photos but only two are picked, so the frame must hold the picked
        // ones, not all of them.
        FrameFlow.addPhotos(3);
        CanvasFrameDesignSelectActivity designs = FrameFlow.next(FrameFlow.menu("cp_canvas_make"), CanvasFrameDesignSelectActivity.class);
        FrameFlow.tapDesign(designs, 2);
        assertEquals("CV03", designs.canvasFrame.themeCode);
        FrameFlow.pickPhotos(designs, 2);

        CanvasFrameMakeProductActivity make = FrameFlow.next(designs, CanvasFrameMakeProductActivity.class);
        assertEquals(2, make.getImages().size());
        FrameFlow.press(make.findViewById(R.id.btnCart));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(20, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        // The frame's title, layout file and photos are read through an open session, which is
        // closed once they are read.
        UploadSession session = new UploadSession(make);
        session.open();
        AnimalBookInfo frame = cart.get(0).getAnimalBook(session);
        session.close();
        assertEquals("Oak", frame.title);
        assertEquals("CV03.xml", frame.xmlName);
        assertEquals(2, frame.photos.size());
    }
}
