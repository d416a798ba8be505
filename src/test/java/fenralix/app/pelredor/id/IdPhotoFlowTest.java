package fenralix.app.pelredor.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mivavex.page.ImageItem;
import fenralix.app.R;
import frame.FrameFlow;

/**
 * ID photos as the main menu's "identi_make" opens them: the product list fetched first, then the
 * second design, one photo picked, the guide read and closed, the photo zoomed in the editor and applied twice more with no change,
 * matte paper chosen and saved to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoFlowTest {

    @Test
    public void aResumeIdPhotoLandsInTheCartAtItsSizesPrice() throws Exception {
        saved();
        FrameFlow.onePrint(0, 1);
        assertArrayEquals(new String[]{"증명사진인화", "idphoto resume", "6,000원"}, FrameFlow.shownRow()); // named by the kind and product made
        FrameFlow.editable(PhotoSettingActivity.class);
    }

    /** Opened without its design, the screen says the photo is wrong and closes. */
    @Test
    public void openedWithoutItsDesignItClosesWithItsMessage() {
        PhotoSettingActivity setting = Robolectric.buildActivity(PhotoSettingActivity.class).setup().get();
        assertEquals("잘못된 사진입니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
    }

    /**
     * The ID photo made with its 600x800 photo turned once in 사진 편집, reopened by 편집 (shown turned on its crop, and
     * opened turned in 사진 편집), and saved with no change in 사진 편집: its turn and crop saved again.
     */
    public static void turnedFromTheCart() throws Exception {
        saved(R.id.btn_rotate_right);
        ImageItem made = saved(FrameFlow.onePrint(0, 1));
        FrameFlow.shownRow();
        PhotoSettingActivity setting = Robolectric.buildActivity(PhotoSettingActivity.class,
                FrameFlow.editable(PhotoSettingActivity.class)).setup().get();
        closeGuide(setting);
        ImageItem shown = setting.photos.get(0);
        assertEquals(90f, shown.rotation, 0); // shown turned, at its turned sides and saved crop
        assertArrayEquals(new float[]{800, 600, made.cropLeft, made.cropTop, made.cropRight, made.cropBottom},
                new float[]{shown.width, shown.height, shown.cropLeft, shown.cropTop, shown.cropRight, shown.cropBottom}, 0.5f);
        PhotoEditActivity edit = FrameFlow.openEditor(setting);
        assertTrue(edit.imageCell.imageWidth > edit.imageCell.imageHeight); // 사진 편집 opens it turned, then applies it with no change
        FrameFlow.apply(setting, edit);
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        ImageItem again = saved(FrameFlow.onePrint(0, 1));
        assertArrayEquals(new float[]{90, made.cropLeft, made.cropTop, made.cropRight, made.cropBottom},
                new float[]{again.rotation, again.cropLeft, again.cropTop, again.cropRight, again.cropBottom}, 800f / 300); // to a pixel of the editor's frame
    }

    /** The guide turned to its second page, which shows both page dots, one 닫기 and 다시 보지 않기, and closed by its 닫기. */
    private static void closeGuide(PhotoSettingActivity setting) {
        FrameFlow.press(setting.guideDialog.findViewById(R.id.txtOk));
        for (int id : new int[]{R.id.imagePage1, R.id.imagePage2, R.id.txtClose}) FrameFlow.assertOnScreen(setting.guideDialog.findViewById(id));
        android.widget.TextView close = setting.guideDialog.findViewById(R.id.txtOk);
        assertArrayEquals(new String[]{"다시 보지 않기", "닫기"}, new String[]{
                ((android.widget.TextView) setting.guideDialog.findViewById(R.id.txtClose)).getText().toString(), close.getText().toString()});
        FrameFlow.press(close);
    }

    /** The photo the cart's row holds. */
    private static ImageItem saved(app.book.model.CartItem2 row) {
        photo.db.UploadSession session = new photo.db.UploadSession(org.robolectric.RuntimeEnvironment.getApplication()).open();
        ImageItem photo = session.loadImageItems(row.idx).get(0);
        session.close();
        return photo;
    }

    /** The resume design made with one photo, zoomed in 사진 편집 (after the editor's buttons first) and applied twice more unchanged, on matte paper, saved to the cart. */
    private static void saved(int... first) throws Exception {
        FrameFlow.startPrints(1, 600, 800);
        Activity main = FrameFlow.menu("identi_make"); // on first use the product list downloads at once
        FrameFlow.idle();
        ProductIDSelectActivity select = FrameFlow.next(main, ProductIDSelectActivity.class);
        FrameFlow.idle();
        assertEquals(2, select.products.size());
        FrameFlow.press(select.findViewById(R.id.btnGoNextPage));
        FrameFlow.press(select.findViewById(R.id.btnNext));
        FrameFlow.pickPhotos(select, 1);

        PhotoSettingActivity setting = FrameFlow.next(select, PhotoSettingActivity.class);
        assertEquals("idphoto resume", setting.photoData.name);
        closeGuide(setting);
        android.widget.ImageView preview = setting.findViewById(R.id.ivPhoto); // the photo in its design, a fifth of the phone's height or more
        assertTrue(FrameFlow.shown(preview) != null && preview.getHeight() > preview.getResources().getDisplayMetrics().heightPixels / 5);
        assertEquals(1, setting.photos.size());
        assertEquals(6000, setting.price);
        FrameFlow.zoomInOnce(setting, first); // the photo zoomed in once and applied
        for (int i = 0; i < 2; i++) FrameFlow.apply(setting, FrameFlow.openEditor(setting)); // then 적용 twice with no change
        FrameFlow.press(setting.findViewById(R.id.imgChangeSetting)); // its print settings: matte paper
        android.app.Dialog paper = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        FrameFlow.press(paper.findViewById(R.id.chkGlossy));
        FrameFlow.press(paper.findViewById(R.id.btnConfirm));
        FrameFlow.press(setting.findViewById(R.id.btnNext));
    }
}
