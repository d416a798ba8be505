package fenralix.app.diagonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

    /** The colour of a device photo's upper half. */
    static int colour(app.mivavex.page.ImageItem photo) {
        return BitmapFactory.decodeFile(photo.path).getPixel(0, 0);
    }

    /** count device photos of 1200 x 1500 pixels (enough for an 8x10 frame's slots at 150 dpi), each its lower half black to show which way up it is. */
    static void addPhotos(int count) throws Exception {
        FrameFlow.addPhotos(count, 1200, 1500);
        for (int i = 1; i <= count; i++) {
            java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/photo" + i + ".png");
            Bitmap photo = BitmapFactory.decodeFile(file.getPath()).copy(Bitmap.Config.ARGB_8888, true);
            android.graphics.Canvas canvas = new android.graphics.Canvas(photo);
            canvas.clipRect(0, 750, 1200, 1500);
            canvas.drawColor(Color.BLACK);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's picture drawn
    public void aPortraitTwoPhotoDesignLandsInTheCart() throws Exception {
        addPhotos(3);
        Activity main = FrameFlow.menu("diagonal_make");
        DiagonalFrameDesignSelectActivity designs = FrameFlow.next(main, DiagonalFrameDesignSelectActivity.class);
        FrameFlow.press(designs.optionLayout.getChildAt(1));
        FrameFlow.tapDesign(designs, 2);

        DiagonalSelectImageActivity picker = FrameFlow.next(designs, DiagonalSelectImageActivity.class);
        // The preview of the frame fills the screen; folding it shows the photo grid.
        FrameFlow.press(picker.findViewById(R.id.btnUpDownPreview));
        FrameFlow.tapPhotos(picker, 2);
        FrameFlow.press(picker.findViewById(R.id.btnNext));
        DiagonalEditActivity edit = FrameFlow.next(picker, DiagonalEditActivity.class);
        assertEquals(2, DiagonalEditActivity.frameDocument.frames.size());
        // The page as the portrait frame hangs (its 2032 x 2540 layout), its two photos stacked, upright.
        assertTrue(((TextView) edit.findViewById(R.id.txtOption)).getText().toString().endsWith("(2032 x 2540)"));
        Bitmap picture = FrameFlow.picture(edit);
        assertEquals(819, picture.getWidth());
        assertEquals(1024, picture.getHeight());
        assertEquals(colour(edit.frame.images.get(0)), picture.getPixel(409, 100));
        assertEquals(Color.BLACK, picture.getPixel(409, 430));
        assertEquals(colour(edit.frame.images.get(1)), picture.getPixel(409, 600));
        assertEquals(Color.BLACK, picture.getPixel(409, 950));
        FrameFlow.press(edit.findViewById(R.id.btnCart));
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

    /** The landscape 5x7 design (its 1270 x 1778 layout turned) with one photo, shown upright, put in the cart. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's picture drawn
    public void aLandscapeOnePhotoDesignShowsItsPhotoUpright() throws Exception {
        addPhotos(1);
        DiagonalFrameDesignSelectActivity designs = FrameFlow.next(FrameFlow.menu("diagonal_make"), DiagonalFrameDesignSelectActivity.class);
        FrameFlow.press(designs.optionLayout.getChildAt(0));
        FrameFlow.tapDesign(designs, 0);
        DiagonalSelectImageActivity picker = FrameFlow.next(designs, DiagonalSelectImageActivity.class);
        // one photo: the picker shows no preview to fold, and the photo's tap opens the editor
        FrameFlow.tapPhotos(picker, 1);
        DiagonalEditActivity edit = FrameFlow.next(picker, DiagonalEditActivity.class);
        assertTrue(((TextView) edit.findViewById(R.id.txtOption)).getText().toString().endsWith("(1778 x 1270)"));
        Bitmap picture = FrameFlow.picture(edit);
        assertEquals(731, picture.getHeight());
        assertEquals(colour(edit.frame.images.get(0)), picture.getPixel(512, 150));
        assertEquals(Color.BLACK, picture.getPixel(512, 600));
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        assertEquals(1, FrameFlow.cart().size());
    }
}
