package fenralix.app.pelredor.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.printid.IdPhotoDownloadDialog;
import fenralix.app.R;
import frame.FrameFlow;

/**
 * ID photos as the main menu's "identi_make" opens them: the product list fetched first, then the
 * second design, one photo picked, the guide closed and the photo saved to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoFlowTest {

    @Test
    public void aResumeIdPhotoLandsInTheCartAtItsSizesPrice() throws Exception {
        Application app = FrameFlow.startPrints(1, 600, 800);
        assertTrue(b9.xa_2.p(app));
        IdPhotoDownloadDialog download = new IdPhotoDownloadDialog(Robolectric.buildActivity(Activity.class).setup().get());
        download.show(); // it downloads at once
        FrameFlow.idle();
        assertTrue(download.completed);

        ProductIDSelectActivity select = Robolectric.buildActivity(ProductIDSelectActivity.class).setup().get();
        FrameFlow.idle();
        assertEquals(2, select.products.size());
        select.findViewById(R.id.btnGoNextPage).performClick();
        select.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();
        FrameFlow.pickPhotos(select, 1);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        assertEquals("idphoto resume", setting.photoData.name);
        setting.guideDialog.findViewById(R.id.txtClose).performClick();
        FrameFlow.idle();
        assertEquals(1, setting.photos.size());
        assertEquals(6000, setting.price);
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        FrameFlow.onePrint(0, 1);
    }
}
