package fenralix.app.pelredor.polaroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.pelredor.ProductDownloadDialog;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;

/**
 * Polaroid prints as the main menu's "polaroid_make" opens them: the product list fetched first,
 * then the two-photo original design, its photos picked, saved to the cart from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PolaroidFlowTest {

    @Test
    public void aTwoPhotoOriginalPolaroidLandsInTheCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePhotos.add(app, 2, 800, 700);
        downloadProducts(app);

        ProductPolaroidSelectActivity select = Robolectric.buildActivity(ProductPolaroidSelectActivity.class).setup().get();
        assertEquals(2, select.filteredItems.size());
        select.findViewById(R.id.btnGoNextPage).performClick();
        assertEquals("polaroid duo", select.titleView.getText().toString());
        select.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();
        FrameFlow.pickPhotos(select, 2);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.selectedImages.size());
        assertEquals(4500, setting.price);
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        FrameFlow.onePrint(2, 2);
    }

    /** The update the main menu runs before the first start: the product list and its layouts. */
    private static void downloadProducts(Application app) {
        StoragePaths.initialize(app); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(b9.xa_2.q(app));
        ProductDownloadDialog download = new ProductDownloadDialog(Robolectric.buildActivity(Activity.class).setup().get());
        download.show();
        download.findViewById(R.id.btnConfirm).performClick();
        FrameFlow.idle();
        assertTrue(download.completed);
    }

    @Test
    public void eachTabShowsOnlyTheDesignsOfItsPaperSizeAtThatSizesPrice() {
        downloadProducts(RuntimeEnvironment.getApplication());
        ProductPolaroidSelectActivity select = Robolectric.buildActivity(ProductPolaroidSelectActivity.class).setup().get();
        select.findViewById(R.id.btnTabMedium).performClick();
        assertEquals(1, select.filteredItems.size());
        assertEquals("polaroid square", select.titleView.getText().toString());
        assertEquals("→5,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());

        select.findViewById(R.id.btnTabWide).performClick(); // a size with a price but no designs
        assertEquals(0, select.filteredItems.size());
        assertEquals("상품정보가 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
