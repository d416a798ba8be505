package fenralix.app.diagonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import design.BasketInfo;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/** A diagonal frame, from the main menu through its design screen and picker (two photos) to the cart. */
@RunWith(RobolectricTestRunner.class)
public class DiagonalFrameFlowTest {

    /** The colour of a (one-colour) device photo. */
    static int colour(app.mivavex.page.ImageItem photo) {
        return BitmapFactory.decodeFile(photo.path).getPixel(0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's picture drawn
    public void aPortraitTwoPhotoDesignLandsInTheCart() throws Exception {
        // Big enough for the 8x10 frame's slots at 150 dpi, so that no low-resolution warning comes up.
        FrameFlow.addPhotos(3, 1200, 1500);
        Activity main = FrameFlow.menu("diagonal_make");
        DiagonalFrameDesignSelectActivity designs = FrameFlow.next(main, DiagonalFrameDesignSelectActivity.class);
        designs.optionLayout.getChildAt(1).performClick();
        FrameFlow.tapDesign(designs, 2);

        DiagonalSelectImageActivity picker = FrameFlow.next(designs, DiagonalSelectImageActivity.class);
        // The preview of the frame fills the screen; folding it shows the photo grid.
        picker.findViewById(R.id.btnUpDownPreview).performClick();
        FrameFlow.idle();
        FrameFlow.tapPhotos(picker, 2);
        picker.findViewById(R.id.btnNext).performClick();
        DiagonalEditActivity edit = FrameFlow.next(picker, DiagonalEditActivity.class);
        assertEquals(2, DiagonalEditActivity.frameDocument.frames.size());
        // The page as the portrait frame hangs (its 2540 x 2032 layout turned), its two photos stacked.
        assertTrue(((TextView) edit.findViewById(R.id.txtOption)).getText().toString().endsWith("(2032 x 2540)"));
        Bitmap picture = FrameFlow.picture(edit);
        assertEquals(819, picture.getWidth());
        assertEquals(1024, picture.getHeight());
        assertEquals(colour(edit.frame.images.get(0)), picture.getPixel(409, 256));
        assertEquals(colour(edit.frame.images.get(1)), picture.getPixel(409, 768));
        edit.findViewById(R.id.btnCart).performClick();
        FrameFlow.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(28, cart.get(0).type);
        UploadSession session = new UploadSession(edit).open();
        BasketInfo frame = cart.get(0).getBasketInfo(session);
        session.close();
        assertEquals("DG03", frame.code);
        assertEquals("height", frame.orientation);
        assertEquals(2, frame.images.size());
        // The design's paper and sale price in the diagonal list.
        assertEquals("mat", frame.kind);
        assertEquals(22000, frame.price);
        assertEquals("22,000원", FrameFlow.shownPrice());
    }
}
