package fenralix.app.pelredor.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.norvevex.DownloadDialog;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import frame.FrameFlow;

/**
 * Wallet prints as the main menu's "wallet_make" opens them: the product list fetched first, then
 * the first design, one photo for each of its two frames, saved to the cart from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletFlowTest {

    @Test
    public void aTwoFrameWalletPrintLandsInTheCart() throws Exception {
        Application app = FrameFlow.startPrints(2, 600, 800);
        assertTrue(a4.b_2.l(app));
        DownloadDialog download = new DownloadDialog(Robolectric.buildActivity(Activity.class).setup().get());
        download.show();
        download.findViewById(R.id.btnConfirm).performClick();
        FrameFlow.idle();
        assertTrue(download.downloadDone);

        ProductWalletSelectActivity select = Robolectric.buildActivity(ProductWalletSelectActivity.class).setup().get();
        assertEquals(2, select.photoList.size());
        select.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();
        FrameFlow.pickPhotos(select, SelectMainDuplicationActivity.class, 2);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photos.size());
        assertEquals(4500, setting.price);
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        FrameFlow.onePrint(1, 2);
    }
}
