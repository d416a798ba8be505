package fenralix.app.pelredor.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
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
        made();
    }

    /** The wallet made with its first 600x800 photo turned once (and zoomed in) in 사진 편집 before it is saved. */
    public static void madeWithItsFirstPhotoTurned() throws Exception {
        made(R.id.btn_rotate_right);
    }

    /** The first design made with two photos, its first photo edited in 사진 편집 with the editor's buttons given (none: not edited), saved to the cart. */
    private static void made(int... edit) throws Exception {
        FrameFlow.startPrints(2, 600, 800);
        Activity main = FrameFlow.menu("wallet_make");
        FrameFlow.press(((DownloadDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnConfirm)); // first use: the update
        ProductWalletSelectActivity select = FrameFlow.next(main, ProductWalletSelectActivity.class);
        assertEquals(2, select.photoList.size());
        FrameFlow.press(select.findViewById(R.id.btnNext));
        FrameFlow.pickPhotos(select, SelectMainDuplicationActivity.class, 2);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photos.size());
        assertEquals(4500, setting.price);
        if (edit.length > 0) {
            FrameFlow.press(setting.imageFrame.getChildAt(0));
            FrameFlow.zoomInOnce(setting, edit);
        }
        FrameFlow.press(setting.findViewById(R.id.btnNext));

        FrameFlow.onePrint(1, 2);
        assertEquals("지갑사진인화", FrameFlow.shownRow()[0]);
    }
}
