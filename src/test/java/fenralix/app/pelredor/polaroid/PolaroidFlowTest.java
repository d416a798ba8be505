package fenralix.app.pelredor.polaroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.pelredor.ProductDownloadDialog;
import fenralix.app.R;
import frame.FrameFlow;

/**
 * Polaroid prints as the main menu's "polaroid_make" opens them: the product list fetched first,
 * then a tab's design, its photos picked, saved to the cart from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PolaroidFlowTest {

    @Test
    public void aTwoPhotoOriginalPolaroidLandsInTheCart() throws Exception {
        FrameFlow.addPhotos(2, 800, 700);
        ProductPolaroidSelectActivity select = open();
        assertEquals(2, select.filteredItems.size());
        FrameFlow.press(select.findViewById(R.id.btnGoNextPage));
        assertEquals("polaroid duo", select.titleView.getText().toString());
        FrameFlow.press(select.findViewById(R.id.btnNext));
        FrameFlow.pickPhotos(select, 2);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.selectedImages.size());
        assertEquals(4500, setting.price);
        FrameFlow.press(setting.findViewById(R.id.btnNext));

        FrameFlow.onePrint(2, 2);
    }

    /** 편집 opens the print's settings on its photos and saving keeps its one row and its copies, which 삭제 then takes out. */
    @Test
    public void aPolaroidEditedFromTheCartKeepsItsRowAndDeletes() throws Exception {
        editedFromTheCart();
        assertEquals(2, FrameFlow.onePrint(2, 2).quantity);
        assertEquals("9,000원", FrameFlow.shownPrice());
        FrameFlow.delete();
        assertEquals(0, FrameFlow.cart().size());
    }

    /** The polaroid made and put in the cart twice, then opened by 편집, its first photo applied in 사진 편집, and saved again. */
    public static void editedFromTheCart() throws Exception {
        new PolaroidFlowTest().aTwoPhotoOriginalPolaroidLandsInTheCart();
        FrameFlow.shownRow();
        FrameFlow.press(FrameFlow.row.findViewById(R.id.btnCountUp));
        PhotoSettingActivity setting = org.robolectric.Robolectric.buildActivity(PhotoSettingActivity.class,
                FrameFlow.editable(PhotoSettingActivity.class)).setup().get();
        FrameFlow.idle();
        assertEquals(2, setting.selectedImages.size());
        FrameFlow.press(((android.view.ViewGroup) setting.findViewById(R.id.reImageFrame)).getChildAt(0));
        FrameFlow.apply(setting, FrameFlow.openEditor(setting));
        FrameFlow.press(setting.findViewById(R.id.btnNext));
    }

    /** Tapping the date of three photos picks the two the duo takes, and Next goes on with them. */
    @Test
    public void aDateOfThreePhotosTappedForTheDuoPicksTwo() throws Exception {
        FrameFlow.addPhotos(3, 800, 700);
        ProductPolaroidSelectActivity select = open();
        FrameFlow.press(select.findViewById(R.id.btnGoNextPage));
        FrameFlow.press(select.findViewById(R.id.btnNext));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
        shadowOf(select).getNextStartedActivity();
        Activity picker = FrameFlow.openPicker(fenralix.app.pelredor.id.SelectMainActivity.class, request.intent);
        androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemViewType(0)); // the date's row
        FrameFlow.tap(grid, FrameFlow.cell(grid, 0));
        FrameFlow.press(picker.findViewById(R.id.btnNext));
        assertTrue(picker.isFinishing());
        shadowOf(select).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        FrameFlow.idle();
        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.selectedImages.size());
    }

    /** The main menu's "polaroid_make": on first use its update (the product list and layouts) is confirmed first. */
    private static ProductPolaroidSelectActivity open() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = FrameFlow.menu("polaroid_make");
        ProductDownloadDialog download = (ProductDownloadDialog) ShadowDialog.getLatestDialog();
        FrameFlow.press(download.findViewById(R.id.btnConfirm));
        return FrameFlow.next(main, ProductPolaroidSelectActivity.class);
    }

    @Test
    public void eachTabShowsOnlyTheDesignsOfItsPaperSizeAtThatSizesPrice() throws Exception {
        ProductPolaroidSelectActivity select = open();
        FrameFlow.press(select.findViewById(R.id.btnTabMedium));
        assertEquals(1, select.filteredItems.size());
        assertEquals("polaroid square", select.titleView.getText().toString());
        assertEquals("→5,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
    }

    /** The 와이드 tab's design made with one photo lands in the cart and is ordered. */
    @Test
    public void aWidePolaroidIsMadeAndOrdered() throws Exception {
        FrameFlow.addPhotos(1, 800, 600);
        ProductPolaroidSelectActivity select = open();
        FrameFlow.press(select.findViewById(R.id.btnTabWide));
        assertEquals("polaroid wide", select.titleView.getText().toString());
        assertEquals("→5,500원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
        FrameFlow.press(select.findViewById(R.id.btnNext));
        FrameFlow.pickPhotos(select, 1);
        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        FrameFlow.onePrint(2, 1);
        assertArrayEquals(new String[]{"폴라로이드사진인화", "polaroid wide", "5,500원"}, FrameFlow.shownRow());
        assertArrayEquals(new String[]{"폴라로이드사진인화", "와이드/polaroid wide/유광/보정", "5,500원"},
                fenralix.app.PaymentActivityTest.orderLine());
    }
}
