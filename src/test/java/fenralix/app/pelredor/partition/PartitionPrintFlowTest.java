package fenralix.app.pelredor.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import frame.FrameFlow;

/** Partition prints (the main menu's "division_make"): a 4x6 design, its two photos, saved to the cart. */
@RunWith(RobolectricTestRunner.class)
public class PartitionPrintFlowTest {

    @Test
    public void aDesignWithItsTwoPhotosLandsInTheCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(app, 2, 800, 1000);
        ProductPartitionSelectActivity select = Robolectric.buildActivity(ProductPartitionSelectActivity.class).setup().get();
        assertEquals(1, select.filteredProducts.size());
        select.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(select).getNextStartedActivity();
        assertEquals(2, request.intent.getIntExtra("IMG_COUNT", 0));
        Activity picker = FrameFlow.openPicker(SelectMainDuplicationActivity.class, request.intent);
        FrameFlow.tapPhotos(picker, 2);
        if (!picker.isFinishing()) picker.findViewById(R.id.btnNext).performClick();
        shadowOf(select).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        FrameFlow.idle();

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photoSlots.size());
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        CartItem2 print = FrameFlow.onePrint(4, 2); // the partition print kind
        assertTrue(new File(ImageUtils.getOutputPath(print.idx)).exists());
    }
}
