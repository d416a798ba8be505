package fenralix.app.mask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import photo.db.UploadSession;

/**
 * A person opens a mask of the main menu ("makemask_KIDS^W^L1"), fills its two frames with device
 * photos and puts the mask in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskFlowTest {

    @Test
    public void twoPhotosInTheLayoutEndInTheCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app); // as the main screen does on start
        DevicePhotos.add(app, 2, 600, 600);
        // the menu's mask check fetches the mask list and the layout list first
        MaskLayouts.loadMaskList(app, true);
        assertEquals(1, MaskLayoutHelper.getLayoutVersion(app));

        Intent start = new Intent(app, MaskSelectImageActivity.class).putExtra("ProductCode", "makemask_KIDS^W^L1");
        MaskSelectImageActivity select = Robolectric.buildActivity(MaskSelectImageActivity.class, start).setup().get();
        for (int i = 0; i < 100 && select.requiredCount == 0; i++) {
            settle();
        }
        assertEquals(2, select.requiredCount);
        DevicePhotos.pick(2);
        SelectedPhotos.selected.get(1).slot = 1;
        select.findViewById(R.id.btnNext).performClick();

        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(MaskEditActivity.class.getName(), next.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(MaskEditActivity.class, next).setup().get();
        edit.findViewById(R.id.btnMake).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(29, cart.get(0).type);
        MaskInfo mask = session.getMask(cart.get(0).refId);
        session.close();
        assertEquals("L1", mask.layoutCode);
        assertEquals(2, mask.imageItems.size());
    }

    static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }
}
