package fenralix.app.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.output.designid.DesignIDSelectActivity;
import fenralix.app.output.designid.DesignIdMakeProductActivity;
import fenralix.app.tumbler.TumblerFlowTest;
import frame.FrameFlow;
import pages.PagePhoto;
import photo.db.UploadSession;
import product.ActionItem;

/**
 * A person taps a stationery output in the main menu (an A4 poster, a design ID), picks the first
 * design the shop lists, taps one device photo for its one frame and puts the output in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class OutputFlowTest {

    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the page preview is a Gallery
    }

    @After
    public void clear() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignIdWithOnePhotoEndsInTheCart() throws Exception {
        ActionItem designId = walk("designid_make", DesignIDSelectActivity.class, DesignIdMakeProductActivity.class);
        assertEquals(1, FrameFlow.cart().size());
        assertEquals(22, (int) designId.productType);
        assertEquals("did3x4_01", designId.design.code);
        assertArrayEquals(new String[]{"3x4 white", "3x4", "7,000원"}, FrameFlow.shownRow()); // the design, its size; its size's price in the ID photo list
        assertTrue(DevicePhotos.shows(app.storage.ImageUtils.getCartImagePath(FrameFlow.cart().get(0).idx), 1)); // the row's picture, of the photo
    }

    @Test
    public void anA3PosterListsItsOwnDesignsAndTakesAnOversizedPhotoThePersonAccepts() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 13001, 50); // a panorama over 13000 px a side
        OutputDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("poster_make_a3"), OutputDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            TumblerFlowTest.settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("A3 poster", list.getAdapter().getItem(0));

        FrameFlow.tapFirst(list);
        OutputSelectDuplicationImageActivity gallery = FrameFlow.openPicker(OutputSelectDuplicationImageActivity.class, shadowOf(select).getNextStartedActivity());
        FrameFlow.tapPhotos(gallery, 1);
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // a poster may use it anyway
        FrameFlow.next(gallery, OutputMakeProductActivity.class);
    }

    /** A slogan's frame is measured at the slogans' size (18x5): a photo 1600 pixels across falls short, and the person is told what it needs. */
    @Test
    public void aSloganTellsThePhotoSizeItsFrameNeeds() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1600, 1800);
        OutputDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("slogan_make_12x3.5"), OutputDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            TumblerFlowTest.settle();
        }
        FrameFlow.tapFirst(list);
        FrameFlow.tapPhotos(FrameFlow.openPicker(OutputSelectDuplicationImageActivity.class, shadowOf(select).getNextStartedActivity()), 1);
        assertEquals("photo1.png : 해상도가 낮습니다 (권장 2344x411 이상, 현재 1600x1800)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void anOutputEditedFromTheCartKeepsItsRowAndTheNextNewOneGetsItsOwn() throws Exception {
        ActionItem poster = walk("poster_make_a4", OutputDesignSelectActivity.class, OutputMakeProductActivity.class);
        assertEquals(11, (int) poster.productType);
        assertEquals("pf01_bg", poster.design.code);
        assertArrayEquals(new String[]{"Spring poster", "A4", "3,000원"}, FrameFlow.shownRow()); // the design; the A4's price in the price file
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        FrameFlow.idle();
        while (shadowOf(cart).getNextStartedActivity() != null) {
            // what the cart opened on its own
        }
        FrameFlow.shownRow(cart);
        FrameFlow.press(FrameFlow.row.findViewById(R.id.btnEditBook)); // the row's 편집
        Activity make = FrameFlow.next(cart, OutputMakeProductActivity.class);
        fenralix.app.sticker.StickerFlowTest.make(FrameFlow.next(make, OutputEditActivity.class));
        assertEquals(1, FrameFlow.cart().size());

        walk("poster_make_a4", OutputDesignSelectActivity.class, OutputMakeProductActivity.class);
        assertEquals(2, FrameFlow.cart().size());
    }

    /** The walk from the menu item menuId to the cart; the output of the cart's newest row. */
    public static ActionItem walk(String menuId, Class<? extends OutputDesignSelectActivity> selectType,
            Class<? extends Activity> makeType) throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 2400, 1800); // enough for the frames at the sizes the picker measures outputs at: a slogan's at 18x5, a poster's at A3
        Activity main = FrameFlow.menu(menuId);
        OutputDesignSelectActivity select = FrameFlow.next(main, selectType);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            TumblerFlowTest.settle();
        }
        FrameFlow.tapFirst(list);
        Intent open = shadowOf(select).getNextStartedActivity();
        assertNotNull(open);
        OutputSelectDuplicationImageActivity gallery = FrameFlow.openPicker(OutputSelectDuplicationImageActivity.class, open);
        assertEquals(1, gallery.maxImageCount);
        DevicePhotos.tapInGallery(gallery, 1);

        Activity make = FrameFlow.next(gallery, makeType);
        OutputEditActivity edit = FrameFlow.next(make, OutputEditActivity.class);
        assertEquals("페이지 1장, 사진 1장", ((TextView) edit.findViewById(R.id.txtInfo)).getText().toString());
        fenralix.app.sticker.StickerFlowTest.make(edit);
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(18, cart.get(0).type);
        UploadSession session = new UploadSession(edit).open();
        ActionItem output = session.getOutput(cart.get(0).productIdx);
        session.close();
        assertEquals(1, output.photoPages.size());
        assertEquals(1L, ((PagePhoto) output.photoPages.get(0).get(0)).id);
        return output;
    }
}
