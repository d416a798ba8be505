package fenralix.app.metalframe;

import static org.junit.Assert.assertArrayEquals;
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
import frame.FrameDesignSelectBase;
import frame.FrameFlow;
import photo.db.UploadSession;
import product.download.ProductDownloadDialog;

/** A metal frame from the main menu: its service's download, a design from the list, its device photos picked in its gallery, saved to the cart. */
@RunWith(RobolectricTestRunner.class)
public class MetalFrameFlowTest {

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // its picture drawn and read back
    public void aDesignWithItsPhotosLandsInTheCartAtItsListedPrice() throws Exception {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 1300, 900); // large enough for the Oak's slots
        Activity main = FrameFlow.menu("frame_metal_make");
        FrameFlow.idle();
        // First use: the metal frame service's files are not on the device yet, so its download asks first.
        ProductDownloadDialog download = (ProductDownloadDialog) ShadowDialog.getLatestDialog();
        FrameFlow.press(download.findViewById(R.id.btnConfirm));
        MetalFrameDesignSelectActivity designs = FrameFlow.next(main, MetalFrameDesignSelectActivity.class);
        assertTrue(download.completed);
        FrameFlow.tapDesign(designs, 2); // the Oak: two photos
        String listed = FrameDesignSelectBase.priceText(designs.designs.get(2));
        Intent open = null;
        for (int i = 0; i < 200 && (open = shadowOf(designs).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertNotNull(open);
        MetalFrameSelectImageActivity gallery = Robolectric.buildActivity(MetalFrameSelectImageActivity.class, open)
                .setup().visible().get();
        assertEquals(2, gallery.maxSelectCount);
        DevicePhotos.tapInGallery(gallery, 2);

        MetalFramePhotoSettingActivity setting = FrameFlow.next(gallery, MetalFramePhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photoItems.size());
        // The sale price the design list shows for the design (priced by its size).
        assertTrue(listed, listed.endsWith("  22000원"));
        assertEquals("22,000원", ((TextView) setting.findViewById(R.id.tvPrice)).getText().toString());
        FrameFlow.press(setting.findViewById(R.id.btnNext));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(6, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        assertArrayEquals(new String[]{"메탈액자 8x10", "Oak", "22,000원"}, FrameFlow.shownRow()); // as its order-form line
        UploadSession session = new UploadSession(setting).open();
        assertEquals(3, session.getMetalFrame(cart.get(0).idx).design.id); // design "MF03"
        session.close();

        // 편집 opens the frame's settings on its photos, and saving them keeps the one row, its picture filled with its photos
        setting = Robolectric.buildActivity(MetalFramePhotoSettingActivity.class, FrameFlow.editable(MetalFramePhotoSettingActivity.class)).setup().get();
        FrameFlow.idle();
        assertEquals(2, setting.photoItems.size());
        // 사진 편집 of the first slot's photo opens on it in a frame of its own, and zooming it in keeps that zoom
        FrameFlow.press(setting.imageFrame.getChildAt(0));
        android.widget.ImageView edited = FrameFlow.zoomInOnce(setting).imageCell;
        assertTrue(edited.getWidth() > 0 && edited.getDrawable() != null);
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        assertEquals(1, FrameFlow.cart().size());
        session = new UploadSession(setting).open();
        app.mivavex.page.ImageItem zoomed = session.getMetalFrame(FrameFlow.cart().get(0).idx).photos.get(0);
        session.close();
        assertTrue(zoomed.cropRight > zoomed.cropLeft && zoomed.cropRight - zoomed.cropLeft < 1300 / 1.1f);
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(app.storage.ImageUtils.getCartImagePath(cart.get(0).idx));
        float scale = picture.getWidth() / setting.frameTemplate.width;
        for (app.book.model.FrameTemplate.FrameSlot slot : setting.frameTemplate.slots) { // a photo (green 120) fills each slot to its far corner
            int pixel = picture.getPixel((int) ((slot.left + slot.width * 0.95f) * scale), (int) ((slot.top + slot.height * 0.95f) * scale));
            assertEquals(120, android.graphics.Color.green(pixel), 8);
        }
    }
}
