package fenralix.app.namesticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the 39x13 name stickers (menu "namesticker_make_39x13"), takes the layout, types a
 * name, adds it and puts the name sticker in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class NameStickerFlowTest {

    @Test
    public void theChosenSizeEndsInTheCart() throws Exception {
        NameStickerSizeLayoutActivity layout = FrameFlow.next(FrameFlow.menu("namesticker_make_39x13"), NameStickerSizeLayoutActivity.class);
        ListView list = (ListView) layout.findViewById(R.id.listDesign);
        FrameFlow.tapFirst(list);

        NameStickerEditActivity edit = FrameFlow.next(layout, NameStickerEditActivity.class);
        ((EditText) edit.findViewById(R.id.edtName)).setText("김하늘");
        FrameFlow.press(edit.findViewById(R.id.btnAddName));
        FrameFlow.press(edit.findViewById(R.id.btnMake));
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(27, cart.get(0).type);
        NameStickerItem sticker = session.getNameSticker(cart.get(0).productIdx);
        session.close();
        assertEquals("39x13", sticker.getSizeCode());
        assertEquals(1, sticker.getCount());
        assertEquals("김하늘", sticker.stickers.get(0).text);
        assertTrue(sticker.stickers.get(0).isValid()); // its drawn frame, the preview its upload sends
        assertTrue(new File(StoragePaths.stickerPrefixDir + sticker.id + ".png").isFile()); // the sheet, its delegate
        assertArrayEquals(new String[]{"김하늘", "39x13", "7,000원"}, FrameFlow.shownRow()); // its size's price in the price file
    }

    /** A name sticker edited from the cart and saved keeps its row; the next new one from the menu gets its own. */
    @Test
    public void aNameStickerEditedFromTheCartKeepsItsRowAndTheNextNewOneGetsItsOwn() throws Exception {
        NameStickerSizeLayoutActivity layout = FrameFlow.next(FrameFlow.menu("namesticker_make_39x13"), NameStickerSizeLayoutActivity.class);
        FrameFlow.tapFirst((ListView) layout.findViewById(R.id.listDesign));
        NameStickerEditActivity edit = FrameFlow.next(layout, NameStickerEditActivity.class);
        ((EditText) edit.findViewById(R.id.edtName)).setText("김하늘");
        FrameFlow.press(edit.findViewById(R.id.btnAddName));
        FrameFlow.press(edit.findViewById(R.id.btnMake));
        assertArrayEquals(new String[]{"김하늘", "39x13", "7,000원"}, FrameFlow.shownRow());
        edit = Robolectric.buildActivity(NameStickerEditActivity.class, FrameFlow.editable(NameStickerEditActivity.class)).setup().get(); // the row's 편집
        FrameFlow.press(edit.findViewById(R.id.btnMake));
        assertEquals(1, FrameFlow.cart().size());

        layout = FrameFlow.next(FrameFlow.menu("namesticker_make_39x13"), NameStickerSizeLayoutActivity.class);
        FrameFlow.tapFirst((ListView) layout.findViewById(R.id.listDesign));
        edit = FrameFlow.next(layout, NameStickerEditActivity.class);
        ((EditText) edit.findViewById(R.id.edtName)).setText("이바다");
        FrameFlow.press(edit.findViewById(R.id.btnAddName));
        FrameFlow.press(edit.findViewById(R.id.btnMake));
        assertEquals(2, FrameFlow.cart().size());
        assertArrayEquals(new String[]{"이바다", "39x13", "7,000원"}, FrameFlow.shownRow()); // the new one, the newest row
    }
}
