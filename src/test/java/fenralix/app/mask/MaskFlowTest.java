package fenralix.app.mask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens a mask of the main menu ("makemask_KIDS^W^L1"), fills its two frames with device
 * photos and puts the mask in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskFlowTest {

    @Test
    public void twoPhotosInTheLayoutEndInTheCart() throws Exception {
        MaskInfo mask = made("makemask_KIDS^W^L1");
        assertEquals(1, FrameFlow.cart().size());
        assertEquals("L1", mask.layoutCode);
        assertEquals(2, mask.imageItems.size());
        assertArrayEquals(new String[]{"KIDS", "사진 두 장 / 흰색 / 소형", "5,000원"}, FrameFlow.shownRow()); // its shape, colour and size; its price in the mask list
    }

    /** The mask of the main menu's menuId with its two frames filled with device photos, put in the cart; the mask of the cart's newest row. */
    public static MaskInfo made(String menuId) throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 600, 600);
        // the menu checks the mask service's versions and downloads its lists first
        MaskSelectImageActivity select = FrameFlow.next(FrameFlow.menu(menuId), MaskSelectImageActivity.class);
        RecyclerView grid = select.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() < 3); i++) {
            settle(); // the layout read, then the gallery shown once its photos are loaded and laid out
        }
        assertEquals(2, select.requiredCount);
        FrameFlow.assertTappableCells(select);
        FrameFlow.tapPhotos(select, 2);
        FrameFlow.press(select.findViewById(R.id.btnNext));

        Activity edit = FrameFlow.next(select, MaskEditActivity.class);
        fenralix.app.sticker.StickerFlowTest.make(edit);
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        CartItem2 row = session.loadCartItems().get(0);
        assertEquals(29, row.type);
        MaskInfo mask = session.getMask(row.productIdx);
        session.close();
        return mask;
    }

    static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }
}
