package fenralix.app.metalframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;
import product.download.ProductDownloadDialog;

/** A metal frame from the main menu: its service's download, a design from the list, one device photo picked in its gallery, saved to the cart. */
@RunWith(RobolectricTestRunner.class)
public class MetalFrameFlowTest {

    @Test
    public void aDesignWithItsPhotoLandsInTheCart() throws Exception {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 900, 1300);
        Activity main = FrameFlow.menu("frame_metal_make");
        FrameFlow.idle();
        // First use: the metal frame service's files are not on the device yet, so its download asks first.
        ProductDownloadDialog download = (ProductDownloadDialog) ShadowDialog.getLatestDialog();
        download.findViewById(R.id.btnConfirm).performClick();
        MetalFrameDesignSelectActivity designs = FrameFlow.next(main, MetalFrameDesignSelectActivity.class);
        assertTrue(download.completed);
        FrameFlow.tapDesign(designs, 0);
        Intent open = null;
        for (int i = 0; i < 200 && (open = shadowOf(designs).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertNotNull(open);
        MetalFrameSelectImageActivity gallery = Robolectric.buildActivity(MetalFrameSelectImageActivity.class, open)
                .setup().visible().get();
        assertEquals(1, gallery.maxSelectCount);
        DevicePhotos.tapInGallery(gallery, 1);

        MetalFramePhotoSettingActivity setting = FrameFlow.next(gallery, MetalFramePhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(1, setting.photoItems.size());
        // The sale price of the design's size in the metal frame list.
        assertEquals("12,000원", ((TextView) setting.findViewById(R.id.tvPrice)).getText().toString());
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(6, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        assertEquals("12,000원", FrameFlow.shownPrice());
        UploadSession session = new UploadSession(setting).open();
        assertEquals(1, session.getMetalFrame(cart.get(0).idx).design.id); // design "MF01"
        session.close();
    }
}
