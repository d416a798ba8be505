/*
 * Drives one partition print through its screens in a Robolectric run: the main menu entry, its
 * first-use update dialog, the product list, the photo picker and the settings screen. It ends by
 * checking the cart row and the saved output image. Each screen is reached from the one before it
 * through FrameFlow.next, so the steps must run in this order.
 */
package fenralix.app.pelredor.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import app.storage.ImageUtils;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import frame.FrameFlow;

/** Partition prints (the main menu's "division_make"): a 4x6 design, its two photos, saved to the cart. */
@RunWith(RobolectricTestRunner.class)
public class PartitionPrintFlowTest {

    @Test
    public void aDesignWithItsTwoPhotosLandsInTheCart() throws Exception {
        FrameFlow.startPrints(2, 800, 1000);
        Activity main = FrameFlow.menu("division_make");
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // first use: the update
        ProductPartitionSelectActivity select = FrameFlow.next(main, ProductPartitionSelectActivity.class);
        assertEquals(1, select.filteredProducts.size());
        FrameFlow.press(select.findViewById(R.id.btnNext));

        // The intent is only peeked rather than taken, so it stays queued for the picker step that
        // follows.
        assertEquals(2, shadowOf(select).peekNextStartedActivity().getIntExtra("IMG_COUNT", 0));
        FrameFlow.pickPhotos(select, SelectMainDuplicationActivity.class, 2);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photoSlots.size());
        FrameFlow.press(setting.findViewById(R.id.btnNext));

        CartItem2 print = FrameFlow.onePrint(4, 2); // the partition print kind
        // The print's output file is located by its cart index.
        assertTrue(new File(ImageUtils.getOutputPath(print.idx)).exists());
    }
}
