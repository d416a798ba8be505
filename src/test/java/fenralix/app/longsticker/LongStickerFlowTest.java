/*
 * Drives the long sticker flow under Robolectric: two device photos are added, the menu opens the
 * design list, the first design is tapped, both photos are picked, and the make screen passes on
 * to the cart. The before and after methods turn the real spinner selection property on and off
 * around each test. Each wait polls settle from TumblerFlowTest for a bounded number of rounds, so
 * a load that never finishes ends in a failed assertion rather than a hang. The saved row is then
 * read back through UploadSession and checked field by field.
 */
package fenralix.app.longsticker;

import static fenralix.app.tumbler.TumblerFlowTest.next;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.config.LongStickerData;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoPrintFlowTest;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the long stickers (menu "long_sticker_make", Product 5), picks the design the
 * shop lists, taps two device photos for its two frames and puts the long sticker in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class LongStickerFlowTest {

    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the shadow's setSelection calls back at once
    }

    /**
     * Clearing the property returns later tests in the same JVM to the shadow's default spinner
     * behaviour.
     */
    @After
    public void clear() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignWithTwoPhotosEndsInTheCart() throws Exception {
        // Two photos, one for each of the design's two frames.
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 1200, 1200);
        LongStickerDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("long_sticker_make"), LongStickerDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        // The design list fills only after the shop's list is read, so this polls for at most 200
        // settles before checking the first item.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("기본 롱스티커", list.getAdapter().getItem(0));
        FrameFlow.tapFirst(list);

        LongStickerSelectImageActivity photos = (LongStickerSelectImageActivity) next(select, LongStickerSelectImageActivity.class);
        assertEquals(2, photos.imageLimit);
        // The picker's adapter and grid are set up late, so this polls until the adapter exists
        // and holds at least three items, for at most 100 settles.
        for (int i = 0; i < 100 && (photos.adapter == null || photos.adapter.getItemCount() < 3); i++) {
            settle();
        }
        RecyclerView grid = photos.recyclerView;
        PhotoPrintFlowTest.tapPhotos(grid);
        assertEquals(2, SelectedPhotos.selected.size());
        FrameFlow.press(photos.findViewById(R.id.btnNext));

        Activity make = next(photos, LongStickerMakeProductActivity.class);
        // The make screen starts the cart by itself, with no further tap.
        assertEquals(CartActivity.class.getName(), next(make, CartActivity.class).getClass().getName());
        UploadSession session = new UploadSession(make).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        // The cart row's type code for a long sticker is 30, and its productIdx keys the stored
        // sticker.
        assertEquals(30, cart.get(0).type);
        LongStickerData sticker = session.getLongSticker(cart.get(0).productIdx);
        session.close();
        assertEquals("LS01", sticker.designs.get(0).code);
        assertEquals(2, sticker.getPhotos().size());
        assertEquals(1, sticker.sheetCount);
        assertArrayEquals(new String[]{"기본 롱스티커", "5x20", "9,000원"}, FrameFlow.shownRow()); // the design; the price file's long sticker price
    }
}
