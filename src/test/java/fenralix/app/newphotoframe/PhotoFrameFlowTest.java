package fenralix.app.newphotoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.SavedProductDb;
import product.PhotoFrameProduct;

/** A line frame (the main menu's "simple_lineframe_make"): a design, its photo, made and put in the cart at its price. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameFlowTest {

    @Test
    public void aDesignWithItsPhotoLandsInTheCart() throws Exception {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 900, 1300);
        // The person looks at the cp frames first; the line frames keep a list of their own.
        PhotoFrameDesignSelectActivity cpFrames = FrameFlow.next(FrameFlow.menu("cp_solidframe_make"),
                PhotoFrameDesignSelectActivity.class);
        waitForDesigns(cpFrames);
        assertEquals("CP01", cpFrames.designAdapter.designs.get(0).code);
        PhotoFrameDesignSelectActivity designs = FrameFlow.next(FrameFlow.menu("simple_lineframe_make"),
                PhotoFrameDesignSelectActivity.class);
        waitForDesigns(designs);
        designs.designListView.performItemClick(null, 0, 0);
        PhotoFrameSelectImageActivity gallery = Robolectric.buildActivity(PhotoFrameSelectImageActivity.class,
                started(designs)).setup().visible().get();
        assertEquals(1, gallery.requiredCount);
        DevicePhotos.tapInGallery(gallery, 1);

        PhotoFrameMakeProductActivity make = FrameFlow.next(gallery, PhotoFrameMakeProductActivity.class);
        FrameFlow.idle();
        PhotoFrameEditActivity edit = FrameFlow.next(make, PhotoFrameEditActivity.class);
        edit.findViewById(R.id.btnCart).performClick();

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(13, cart.get(0).type);
        assertEquals(12000, cart.get(0).price); // LF01's sale price in the line frame list
        SavedProductDb saved = new SavedProductDb(edit);
        PhotoFrameProduct frame = (PhotoFrameProduct) saved.load(cart.get(0).idx, PhotoFrameEditActivity.KIND);
        saved.close();
        assertEquals("LF01", frame.itemCode);
        assertEquals(1, frame.images.size());
    }

    static void waitForDesigns(PhotoFrameDesignSelectActivity designs) throws InterruptedException {
        for (int i = 0; i < 200 && designs.designAdapter.getCount() == 0; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
    }

    /** The activity from starts from a background thread. */
    static Intent started(Activity from) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 200 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertNotNull(intent);
        return intent;
    }
}
