package fenralix.app.cydavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import app.book.model.PageImage;
import app.cydavan.ui.CydaVanDownloadDialog;
import app.cydavan.ui.CydaVanDownloadDialog2;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import frame.FrameFlow;

/** A hard phone case, from the main menu through the case service's download, the case and photo screens to the cart. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCaseFlowTest {

    /** Idles the main looper until done holds (background tasks run on their own threads). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The case the list shows has its picture drawn (fetched and loaded in the background), on the screen with a size. */
    private static void assertCaseDrawn(android.widget.Gallery list) throws InterruptedException {
        waitFor(() -> list.getSelectedView() instanceof android.widget.ImageView);
        FrameFlow.shown((android.widget.ImageView) list.getSelectedView());
    }

    @Test
    public void aTwoPhotoHardCaseLandsInTheCart() throws Exception {
        FrameFlow.addPhotos(3, 400, 800);
        Activity main = FrameFlow.menu("case_hard_make");
        FrameFlow.idle();
        // First use: the case service's files are not on the device yet, so the download dialog asks first.
        CydaVanDownloadDialog2 download = (CydaVanDownloadDialog2) ShadowDialog.getLatestDialog();
        assertEquals(2, download.hardCases.size());
        FrameFlow.press(download.findViewById(R.id.btnConfirm));
        waitFor(() -> !download.isShowing());
        assertTrue(download.downloadDone);

        CydaVanSelectActivity select = FrameFlow.next(main, CydaVanSelectActivity.class);
        waitFor(() -> select.adapter != null);
        assertEquals("갤럭시S5[하드]", select.phoneNameView.getText().toString());
        assertCaseDrawn(select.gallery);
        // The second case design: two photos, one above the other.
        FrameFlow.press(select.findViewById(R.id.btnGoNextPage));
        assertEquals("사진 2매(하드) 화이트", select.caseNameView.getText().toString());
        assertCaseDrawn(select.gallery);
        FrameFlow.press(select.findViewById(R.id.btnNext));

        assertEquals(2, shadowOf(select).peekNextStartedActivity().getIntExtra("IMG_COUNT", 0));
        FrameFlow.pickPhotos(select, SelectMainDuplicationActivity.class, 2);

        CydaVanPhotoSettingActivity setting = FrameFlow.next(select, CydaVanPhotoSettingActivity.class);
        waitFor(() -> setting.caseInfo != null);
        assertEquals(2, setting.selectedPhotos.size());
        FrameFlow.assertOnScreen(setting.findViewById(R.id.ivPhoto)); // the case's picture, above the buttons
        FrameFlow.assertOnScreen(setting.findViewById(R.id.btnBottomPreview));
        FrameFlow.assertOnScreen(setting.findViewById(R.id.btnBottomNext));
        // The person zooms into the first photo in the case editor and saves it.
        FrameFlow.press(setting.findViewById(R.id.btnBottomEdit));
        ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
        // As on a device, the editor gets copies of the extras (through a Parcel), not the setting screen's list.
        Parcel parcel = Parcel.obtain();
        request.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copied = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        CydaVanEditActivity edit = Robolectric.buildActivity(CydaVanEditActivity.class, copied).setup().visible().get();
        FrameFlow.idle();
        FrameFlow.press(((FrameLayout) edit.findViewById(R.id.cydavanCell0)).getChildAt(0));
        FrameFlow.press(edit.findViewById(R.id.btnZoomIn));
        FrameFlow.press(edit.findViewById(R.id.btnSave));
        shadowOf(setting).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        FrameFlow.idle();
        // The case's picture draws the photo over 1.2 times its slot's width, past both of its edges.
        PageImage zoomed = setting.selectedPhotos.get(0);
        assertTrue(zoomed.edited && zoomed.cropLeft < 0 && zoomed.cropRight > setting.caseInfo.photos.get(0).width);
        assertEquals(1.2f * setting.caseInfo.photos.get(0).width, zoomed.cropRight - zoomed.cropLeft, 1f);
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        waitFor(() -> setting.cartIdx > 0);
        FrameFlow.idle();

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(3, cart.get(0).type);
        assertEquals(12900, setting.price);
        String[] row = FrameFlow.shownRow();
        assertEquals("갤럭시S5 / 하드케이스 12,900원", row[1] + " " + row[2]); // the phone, as the case list names it, and the price

        // 편집 opens the case's editor on its photos, and saving it keeps its one row
        CydaVanPhotoSettingActivity again = Robolectric.buildActivity(CydaVanPhotoSettingActivity.class, FrameFlow.editable(CydaVanPhotoSettingActivity.class)).setup().get();
        waitFor(() -> again.caseInfo != null);
        assertEquals(2, again.selectedPhotos.size());
        FrameFlow.press(again.findViewById(R.id.btnNext));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof app.upload.ResultDialog); // saved
        assertEquals(1, FrameFlow.cart().size());
        // 복사 adds a row of the same phone, price and picture; deleting it leaves the original's photos
        FrameFlow.shownRow();
        android.widget.LinearLayout rows = FrameFlow.copy();
        assertEquals(2, rows.getChildCount());
        row = FrameFlow.shownRow();
        assertEquals("갤럭시S5 / 하드케이스 12,900원", row[1] + " " + row[2]);
        long copy = FrameFlow.cart().get(0).idx;
        assertTrue(new java.io.File(app.storage.StoragePaths.ixritraPrefixDir + "cydavan_" + copy + ".png").isFile());
        FrameFlow.delete();
        assertEquals(1, FrameFlow.cart().size());
        photo.db.UploadSession session = new photo.db.UploadSession(again).open();
        assertEquals(2, session.loadPhotoPages(FrameFlow.cart().get(0).idx).size());
        assertEquals(0, session.loadPhotoPages(copy).size());
        session.close();
    }

    @Test
    public void aNote9CaseWithItsPhotoLandsInTheCart() throws Exception {
        FrameFlow.addPhotos(2, 400, 800);
        Activity main = FrameFlow.menu("case_note9_make");
        FrameFlow.idle();
        // First use: the Note9 case service's files are not on the device yet.
        CydaVanDownloadDialog download = (CydaVanDownloadDialog) ShadowDialog.getLatestDialog();
        FrameFlow.press(download.findViewById(R.id.btnConfirm));
        waitFor(() -> !download.isShowing());
        assertTrue(download.downloadDone);

        CydaVan9SelectActivity select = FrameFlow.next(main, CydaVan9SelectActivity.class);
        waitFor(() -> select.pages.length > 0);
        assertEquals("14900원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
        assertCaseDrawn(select.pager);
        FrameFlow.press(select.findViewById(R.id.btnNext));

        CydaVanPhotoSettingActivity setting = FrameFlow.next(select, CydaVanPhotoSettingActivity.class);
        waitFor(() -> setting.caseInfo != null);
        FrameFlow.press(setting.findViewById(R.id.btnBottomPreview));
        FrameFlow.pickPhotos(setting, 1);
        assertEquals(1, setting.selectedPhotos.size());
        assertEquals("갤럭시노트9 / 하드케이스", ((TextView) setting.findViewById(R.id.tvCydaVanInfo)).getText().toString());
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        waitFor(() -> setting.cartIdx > 0);
        FrameFlow.idle();

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(3, cart.get(0).type);
        String[] row = FrameFlow.shownRow();
        assertEquals("갤럭시노트9 / 하드케이스 14,900원", row[1] + " " + row[2]);
    }
}
