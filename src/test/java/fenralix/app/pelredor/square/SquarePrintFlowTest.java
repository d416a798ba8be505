package fenralix.app.pelredor.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

import app.book.model.CartItem2;
import app.printsquare.ProductDownloadDialog;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainActivity;
import frame.FrameFlow;

/**
 * Square prints as the main menu's "square_make" opens them: the product list fetched first, then
 * a 12x12 design, its photo and the paper settings, saved to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class SquarePrintFlowTest {

    @Test
    public void aTwelveInchDesignWithItsPhotoLandsInTheCart() throws Exception {
        ProductSquareSelectActivity select = opened(2);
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

    /** 12x12's picker left by back, then 다음 on 5x5, which has no design: the network message, and no picker for 12x12's layout. */
    @Test
    public void nextOnASizeWithoutDesignsOpensNoPicker() throws Exception {
        ProductSquareSelectActivity select = opened(1);
        FrameFlow.press(select.findViewById(R.id.btnNext));
        ShadowActivity.IntentForResult picking = shadowOf(select).getNextStartedActivityForResult();
        shadowOf(select).getNextStartedActivity();
        Activity picker = FrameFlow.openPicker(SelectMainActivity.class, picking.intent);
        FrameFlow.press(picker.findViewById(R.id.btnBack));
        shadowOf(select).receiveResult(picking.intent, shadowOf(picker).getResultCode(), null);

        FrameFlow.press(select.findViewById(R.id.btnTab5));
        FrameFlow.press(select.findViewById(R.id.btnNext));
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals("네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    /** The square screen opened from the main menu with photos on the device, its first-use update taken and 12x12 chosen. */
    static ProductSquareSelectActivity opened(int photos) throws Exception {
        FrameFlow.startPrints(photos, 1300, 1300);
        Activity main = FrameFlow.menu("square_make");
        FrameFlow.press(((ProductDownloadDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnConfirm)); // first use: the update
        ProductSquareSelectActivity select = FrameFlow.next(main, ProductSquareSelectActivity.class);
        FrameFlow.press(select.findViewById(R.id.btnTab12));
        return select;
    }
}
