package fenralix.app.pelredor.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Application app = FrameFlow.startPrints(2, 1300, 1300);
        assertTrue(b9.xl0.n(app));
        ProductDownloadDialog download = new ProductDownloadDialog(Robolectric.buildActivity(Activity.class).setup().get());
        download.show();
        download.findViewById(R.id.btnConfirm).performClick();
        FrameFlow.idle();
        assertTrue(download.finished);

        ProductSquareSelectActivity select = Robolectric.buildActivity(ProductSquareSelectActivity.class).setup().get();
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
