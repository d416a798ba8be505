package fenralix.app.sticker;

import static fenralix.app.tumbler.TumblerFlowTest.next;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the 5x5 stickers (menu "sticker_make_5x5", Product 1), picks the design the shop
 * lists, waits for its files, taps a device photo for each of its frames and puts the made sticker
 * in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class StickerFlowTest {

    @Test
    public void aChosenDesignEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 800, 800);
        StickerDesignSelectActivity select = listed("sticker_make_5x5", StickerDesignSelectActivity.class, "기본 스티커");
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));

        StickerItem2 sticker = makeIntoCart(select, StickerDesignUpdateActivity.class, StoragePaths.stickerPXmlDir + "st01.xml",
                StickerMakeProductActivity.class, StickerEditActivity.class, "스티커 편집: 시트 1장, 사진 2장");
        assertEquals(1, sticker.productType);
        assertEquals("ST01", sticker.designCodes.get(0));
        assertEquals(1, sticker.loadItems(select).size());
        assertTrue(sticker.loadItems(select).get(0).designFound);
        assertEquals(2, sticker.loadItems(select).get(0).imageItems.stream().filter(photo -> photo != null).count());
    }

    /** A 2x2 sheet's frames are measured at its own size: four 300-pixel photos fill it, no low-resolution warning, and it ends in the cart. */
    @Test
    public void smallPhotosFillA2x2Sheet() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 4, 300, 300);
        StickerDesignSelectActivity select = listed("sticker_make_2x2", StickerDesignSelectActivity.class, "2x2 스티커");
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));
        StickerItem2 sticker = makeIntoCart(select, StickerDesignUpdateActivity.class, StoragePaths.stickerPXmlDir + "st02.xml",
                StickerMakeProductActivity.class, StickerEditActivity.class, "스티커 편집: 시트 1장, 사진 4장");
        assertEquals(2, sticker.productType);
    }

    /** The 2x2 sheet's four photos, all of one day, picked and the grid sorted again: their date's check circle stays on. */
    @Test
    public void aDateWithAllItsPhotosPickedStaysCheckedWhenSorted() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 4, 300, 300);
        StickerDesignSelectActivity select = listed("sticker_make_2x2", StickerDesignSelectActivity.class, "2x2 스티커");
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the preview is a Gallery
        StickerSelectImageActivity picker;
        try {
            picker = FrameFlow.next(next(select, StickerDesignUpdateActivity.class), StickerSelectImageActivity.class);
            FrameFlow.press(picker.findViewById(R.id.btnUpDownPreview)); // the preview folded away, the photos shown
            DevicePhotos.tap(picker, 4);
            FrameFlow.press(picker.findViewById(R.id.txtSortType));
            FrameFlow.tapFirst(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView());
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        ImageView check = FrameFlow.cell(picker.findViewById(R.id.recyclerView), 0).findViewById(R.id.imgAll);
        assertEquals(picker.getDrawable(R.drawable.circle_check_on_new_1).getConstantState(), check.getDrawable().getConstantState());
    }

    /**
     * The 2x2 and the 5x8 card sticker's picker shows its sheet under the shop's cut-out form: once
     * the photos are tapped and the preview opened again, a frame's corner takes the form's colour
     * and its middle the photo.
     */
    @Test
    public void thePickerShowsTheCutFormOverThePhotos() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 4, 1800, 1800);
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the preview is a Gallery
        try {
            assertCutForm("sticker_make_2x2", "2x2 스티커", "120x120_circle_form.png", 47, 47);
            assertCutForm("card_sticker_make", "커스텀 스티커", "5x8_card_form.png", 75, 120);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** The preview (half the sheet's size) of menuId's only design, named name, with its photos: form over the first frame's corner, its photo at (x, y). */
    static void assertCutForm(String menuId, String name, String form, int x, int y) throws Exception {
        StickerDesignSelectActivity select = listed(menuId, StickerDesignSelectActivity.class, name);
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));
        StickerSelectImageActivity picker = FrameFlow.next(next(select, StickerDesignUpdateActivity.class), StickerSelectImageActivity.class);
        FrameFlow.press(picker.findViewById(R.id.btnUpDownPreview)); // the preview folded away, the photos shown
        DevicePhotos.tap(picker, picker.requiredCount);
        FrameFlow.press(picker.findViewById(R.id.btnUpDownPreview)); // opened again: the sheet with its photos
        settle();
        Bitmap page = ((BitmapDrawable) ((ImageView) ((Gallery) picker.findViewById(R.id.gallery)).getSelectedView()).getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeFile(StoragePaths.stickerFormDir + form).getPixel(0, 0), page.getPixel(12, 12));
        assertTrue(DevicePhotos.shows(Bitmap.createBitmap(page, x, y, 1, 1), 4)); // the newest photo, the grid's first
    }

    /** A 5x8 card sticker, of the design list it shares with the custom sticker, is named in the cart by its kind, as on the order form. */
    @Test
    public void aCardStickerIsNamedByItsKind() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1800, 1800);
        StickerDesignSelectActivity select = listed("card_sticker_make", StickerDesignSelectActivity.class, "커스텀 스티커");
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));
        makeIntoCart(select, StickerDesignUpdateActivity.class, StoragePaths.stickerPXmlDir + "cs01.xml",
                StickerMakeProductActivity.class, StickerEditActivity.class, "스티커 편집: 시트 1장, 사진 1장");
        assertArrayEquals(new String[]{"5x8 스티커", "1매", "6,000원"}, FrameFlow.shownRow()); // the price file's card sticker price
    }

    /** The 2x2 stickers, the small tin case and the smart tok each list their own design; the tin case ends in the cart with its photo. */
    @Test
    public void eachMenuListsTheDesignsOfItsProduct() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1800, 1800);
        StickerDesignSelectActivity select = listed("tincase_make_small", fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity.class, "기본 틴케이스");
        FrameFlow.tapFirst((ListView) select.findViewById(R.id.listDesign));
        StickerItem2 tincase = makeIntoCart(select, StickerDesignUpdateActivity.class, StoragePaths.stickerPXmlDir + "tc01.xml",
                StickerMakeProductActivity.class, StickerEditActivity.class, "스티커 편집: 시트 1장, 사진 1장");
        assertEquals(9, tincase.productType);
        String[] row = FrameFlow.shownRow(); // named as the order form names it, the small tin case's price in the price file
        assertArrayEquals(new String[]{"small 틴케이스", "small / 화이트", "9,000원"}, row);
        assertEquals(2, FrameFlow.copy().getChildCount()); // 복사: a row of the same name, kind, price and picture
        assertArrayEquals(row, FrameFlow.shownRow());
        assertTrue(DevicePhotos.shows(ImageUtils.getCartImagePath(FrameFlow.cart().get(0).idx), 1));
        listed("sticker_make_2x2", StickerDesignSelectActivity.class, "2x2 스티커");
        listed("smarttok_make", fenralix.app.sticker.smattok.SmarttokDesignSelectActivity.class, "기본 스마트톡");
    }

    /** The design list the menu item menuId opens (of type), once the shop's list is read: its only design is named name. */
    public static StickerDesignSelectActivity listed(String menuId, Class<? extends StickerDesignSelectActivity> type, String name) throws Exception {
        StickerDesignSelectActivity select = FrameFlow.next(FrameFlow.menu(menuId), type);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name, list.getAdapter().getItem(0));
        return select;
    }

    /**
     * A goods editor shows the picture it draws for the cart (drawn, on screen with a size), the
     * magnet's editor its sheet in a pager, with the person's photo; the person presses its make button.
     */
    public static void make(Activity edit) throws InterruptedException {
        if (edit instanceof fenralix.app.magnet.MagnetEditActivity) {
            assertTrue(DevicePhotos.shows(FrameFlow.shown((ImageView) edit.findViewById(R.id.captured_layout_parent)), 1));
        } else {
            FrameFlow.shown((ImageView) edit.findViewById(R.id.imgPreview));
        }
        FrameFlow.press(edit.findViewById(R.id.btnMake));
    }

    /**
     * From the design list select: the design's update screen (of type update), which downloads
     * the design's xml, the photo picker, where a device photo is tapped for each frame, the make
     * screen (makeType) and the editor (editType), which shows info (its title: its line) and whose make button puts the
     * sticker in the cart, with its picture of the photo, and opens the cart. Returns the cart's only row, a sticker (type 21).
     */
    public static StickerItem2 makeIntoCart(Activity select, Class<? extends Activity> update, String xml,
            Class<? extends Activity> makeType, Class<? extends Activity> editType, String info) throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the picker's page preview is a Gallery
        Activity edit;
        try {
            Activity picker = FrameFlow.next(next(select, update), StickerSelectImageActivity.class);
            assertTrue(new File(xml).isFile());
            FrameFlow.press(picker.findViewById(R.id.btnUpDownPreview)); // the sheet's preview folded away, the photos shown
            FrameFlow.assertTappableCells(picker);
            DevicePhotos.tapInGallery(picker, ((StickerSelectImageActivity) picker).requiredCount);
            edit = next(FrameFlow.next(picker, makeType), editType);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertEquals(info, ((TextView) edit.findViewById(R.id.txtTitle)).getText() + ": " + ((TextView) edit.findViewById(R.id.txtInfo)).getText());
        make(edit);
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(21, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        StickerItem2 sticker = session.getSticker(cart.get(0).productIdx);
        assertTrue(DevicePhotos.shows(ImageUtils.getCartImagePath(cart.get(0).idx), 1));
        session.close();
        return sticker;
    }
}
