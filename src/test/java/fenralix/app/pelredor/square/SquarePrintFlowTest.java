package fenralix.app.pelredor.square;

import static org.junit.Assert.assertEquals;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;

import app.book.model.CartItem2;
import app.printsquare.ProductDownloadDialog;
import fenralix.app.R;
import frame.FrameFlow;

/**
 * Square prints as the main menu's "square_make" opens them: the product list fetched first, then
 * a 12x12 design, its photo and the paper settings, saved to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class SquarePrintFlowTest {

    @Test
    public void aTwelveInchDesignWithItsPhotoLandsInTheCart() throws Exception {
        FrameFlow.startPrints(2, 1300, 1300);
        Activity main = FrameFlow.menu("square_make");
        ((ProductDownloadDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnConfirm).performClick(); // first use: the update
        FrameFlow.idle();
        ProductSquareSelectActivity select = FrameFlow.next(main, ProductSquareSelectActivity.class);
        select.findViewById(R.id.btnTab12).performClick();
        assertEquals(2, select.filteredItems.size());
        select.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();
        FrameFlow.pickPhotos(select, 1);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(1, setting.images.size());
        assertEquals(10000, setting.productPrice);
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        CartItem2 print = FrameFlow.onePrint(3, 1);
        assertEquals(1, print.quantity);
    }
}
