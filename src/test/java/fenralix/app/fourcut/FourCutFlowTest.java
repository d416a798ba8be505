package fenralix.app.fourcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;

/** From the main menu's "4cut_make_U5x7", a person picks a four-cut design and four device photos, and saves the four-cut photo to the cart. */
@RunWith(RobolectricTestRunner.class)
public class FourCutFlowTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the designs' pictures drawn and read back
    public void aDesignAndFourPhotosLandInTheCart() throws Exception {
        FrameFlow.addPhotos(4);
        madeOfTheDevicesPhotos();
    }

    /**
     * The design "Hearts" made from the menu of the device's first four photos, into the cart; 편집 and save again there.
     * Gives the first cut's picture as the four-cut screen showed it.
     */
    public static Bitmap madeOfTheDevicesPhotos() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = FrameFlow.menu("4cut_make_U5x7");
        FrameFlow.idle(); // first use: the designs' update downloads, then the design screen opens
        FourCutSelectActivity select = FrameFlow.next(main, FourCutSelectActivity.class);
        FrameFlow.idle();
        assertTrue(new File(StoragePaths.fourCutXmlDir + "4c02_bg.xml").isFile());
        GridView grid = (GridView) select.findViewById(R.id.gridDesigns);
        assertEquals(2, grid.getAdapter().getCount());
        Bitmap noImage = BitmapFactory.decodeResource(select.getResources(), R.drawable.bg_no_image);
        for (int design = 0; design < 2; design++) { // each design's cell draws the design's own picture
            assertFalse(FrameFlow.shown((ImageView) ((ViewGroup) grid.getChildAt(design)).getChildAt(0)).sameAs(noImage));
        }
        // a grid's cell takes the finger's tap where the screen shows it ("Hearts")
        FrameFlow.assertOnScreen(grid.getChildAt(1));
        FrameFlow.tap(grid, grid.getChildAt(1));
        FrameFlow.idle();
        FrameFlow.pickPhotos(select, 4);

        FourCutPhotoSettingActivity setting = FrameFlow.next(select, FourCutPhotoSettingActivity.class);
        assertEquals(4, setting.photos.size());
        Bitmap firstCut = FrameFlow.shown((ImageView) setting.findViewById(FourCutPhotoSettingActivity.CUT_VIEWS[0]));
        for (int cut : FourCutPhotoSettingActivity.CUT_VIEWS) { // each cut shows its photo on the screen, above the buttons
            FrameFlow.shown((android.widget.ImageView) setting.findViewById(cut));
        }
        FrameFlow.assertOnScreen(setting.findViewById(R.id.btnChangePhoto));
        FrameFlow.press(setting.findViewById(R.id.btnSave));

        assertEquals(CartActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(FourCutPhotoSettingActivity.PRODUCT_TYPE, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        assertArrayEquals(new String[]{"Hearts", "무광", "6,000원"}, FrameFlow.shownRow()); // the design, its paper; the four-cut's price in the price file

        // 편집 opens the editor titled by the design on the row's photos, and saving keeps the one row and its copies
        FrameFlow.press(FrameFlow.row.findViewById(R.id.btnCountUp));
        setting = org.robolectric.Robolectric.buildActivity(FourCutPhotoSettingActivity.class, FrameFlow.editable(FourCutPhotoSettingActivity.class)).setup().get();
        assertEquals("Hearts", ((android.widget.TextView) setting.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(4, setting.photos.size());
        FrameFlow.press(setting.findViewById(R.id.btnSave));
        assertEquals(1, FrameFlow.cart().size());
        assertEquals("12,000원", FrameFlow.shownPrice());
        return firstCut;
    }
}
