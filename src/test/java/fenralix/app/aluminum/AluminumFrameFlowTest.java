package fenralix.app.aluminum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import common.AluminumFrame;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/** An aluminum frame, from the main menu through its design screen and picker to the cart. */
@RunWith(RobolectricTestRunner.class)
public class AluminumFrameFlowTest {

    @Test
    public void aLandscapeDesignWithItsPhotoLandsInTheCart() throws Exception {
        // Big enough for the 8x10 frame at 150 dpi, so that no low-resolution warning comes up.
        FrameFlow.addPhotos(2, 1600, 1300);
        Activity main = FrameFlow.menu("aluminum_make");
        AluminumFrameDesignSelectActivity designs = FrameFlow.next(main, AluminumFrameDesignSelectActivity.class);
        // The screen opens on the landscape designs; the person looks at the portrait ones, then back.
        waitForDesigns(designs);
        FrameFlow.press(designs.optionLayout.getChildAt(1));
        waitForDesigns(designs);
        assertEquals(1, designs.designs.size());
        FrameFlow.press(designs.optionLayout.getChildAt(0));
        FrameFlow.tapDesign(designs, 0);

        AluminumSelectImageActivity picker = FrameFlow.next(designs, AluminumSelectImageActivity.class);
        assertEquals("width", picker.aluminumFrame.orientation);
        assertEquals("AL01", picker.aluminumFrame.code);
        FrameFlow.tapPhotos(picker, 1);
        AluminumEditActivity edit = FrameFlow.next(picker, AluminumEditActivity.class);
        // AL01's landscape page
        assertEquals(2540f, AluminumEditActivity.currentDesign.getWidth(), 0f);
        android.graphics.Bitmap picture = FrameFlow.picture(edit); // the page as its layout lays it out
        assertEquals(1024, picture.getWidth());
        assertEquals(819, picture.getHeight());
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(24, cart.get(0).type);
        assertEquals("25,000원", FrameFlow.shownPrice()); // AL01's discount price in the frame list
        UploadSession session = new UploadSession(edit).open();
        AluminumFrame frame = cart.get(0).getAluminum(session);
        session.close();
        assertEquals("Aluminum 8x10", frame.name);
        assertEquals("8x10", frame.label);
        assertEquals(1, frame.pageImages.size());
        assertEquals(25000, frame.price);
    }

    /** Waits until the design list read in the background is shown. */
    static void waitForDesigns(AluminumFrameDesignSelectActivity designs) throws InterruptedException {
        for (int i = 0; i < 200 && designs.designs.isEmpty(); i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
    }
}
