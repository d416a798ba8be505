package fenralix.app.pelredor.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;
import frame.FrameFlow;

/**
 * ID photos as the main menu's "identi_make" opens them: the product list fetched first, then the
 * second design, one photo picked, the guide closed, the photo zoomed in the editor, matte paper chosen and saved to
 * the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoFlowTest {

    @Test
    public void aResumeIdPhotoLandsInTheCartAtItsSizesPrice() throws Exception {
        FrameFlow.startPrints(1, 600, 800);
        Activity main = FrameFlow.menu("identi_make"); // on first use the product list downloads at once
        FrameFlow.idle();
        ProductIDSelectActivity select = FrameFlow.next(main, ProductIDSelectActivity.class);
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
        FrameFlow.zoomInOnce(setting); // the photo zoomed in once and applied
        setting.findViewById(R.id.imgChangeSetting).performClick(); // its print settings: matte paper
        android.app.Dialog paper = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        paper.findViewById(R.id.chkGlossy).performClick();
        paper.findViewById(R.id.btnConfirm).performClick();
        FrameFlow.idle();
        setting.findViewById(R.id.btnNext).performClick();
        FrameFlow.idle();

        FrameFlow.onePrint(0, 1);
        assertArrayEquals(new String[]{"증명사진인화", "idphoto resume", "6,000원"}, FrameFlow.shownRow()); // named by the kind and product made
        FrameFlow.editable(PhotoSettingActivity.class);
    }
}
