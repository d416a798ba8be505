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
        FrameFlow.press(((ProductDownloadDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnConfirm)); // first use: the update
        ProductSquareSelectActivity select = FrameFlow.next(main, ProductSquareSelectActivity.class);
        FrameFlow.press(select.findViewById(R.id.btnTab12));
        assertEquals(2, select.filteredItems.size());
        FrameFlow.press(select.findViewById(R.id.btnNext));
        FrameFlow.pickPhotos(select, 1);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(1, setting.images.size());
        assertEquals(10000, setting.productPrice);
        FrameFlow.press(setting.findViewById(R.id.btnNext));

        CartItem2 print = FrameFlow.onePrint(3, 1);
        assertEquals(1, print.quantity);
    }
}
