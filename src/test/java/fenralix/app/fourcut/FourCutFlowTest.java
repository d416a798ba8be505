package fenralix.app.fourcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;

/** A person picks a four-cut design and four device photos, and saves the four-cut photo to the cart. */
@RunWith(RobolectricTestRunner.class)
public class FourCutFlowTest {

    @Test
    public void aDesignAndFourPhotosLandInTheCart() throws Exception {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(4);
        FourCutSelectActivity select = Robolectric.buildActivity(FourCutSelectActivity.class).setup().get();
        FrameFlow.idle();
        GridView grid = (GridView) select.findViewById(R.id.gridDesigns);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        FrameFlow.pickPhotos(select, 4);

        FourCutPhotoSettingActivity setting = FrameFlow.next(select, FourCutPhotoSettingActivity.class);
        assertEquals(4, setting.photos.size());
        setting.findViewById(R.id.btnSave).performClick();
        FrameFlow.idle();

        assertEquals(CartActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(FourCutPhotoSettingActivity.PRODUCT_TYPE, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
    }
}
