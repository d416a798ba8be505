package fenralix.app.sticker;

import static fenralix.app.tumbler.TumblerFlowTest.next;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import photo.db.UploadSession;

/**
 * A person opens the 5x5 stickers (menu "sticker_make_5x5", Product 1), picks the design the shop
 * lists, waits for its files and puts the made sticker in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerFlowTest {

    @Test
    public void aChosenDesignEndsInTheCart() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StickerDesignSelectActivity.class).putExtra("Product", 1);
        StickerDesignSelectActivity select = Robolectric.buildActivity(StickerDesignSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("기본 스티커", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        StickerItem2 sticker = makeIntoCart(select, StickerDesignUpdateActivity.class, StoragePaths.stickerPXmlDir + "st01.xml");
        assertEquals(1, sticker.productType);
        assertEquals("ST01", sticker.designCodes.get(0));
        assertEquals(1, sticker.loadItems(select).size());
        assertTrue(sticker.loadItems(select).get(0).designFound);
    }

    /**
     * From the design list select: the design's update screen (of type update), the make screen,
     * which downloads the design's xml, and the editor, whose make button puts the sticker in the
     * cart and opens it. Returns the cart's only row, a sticker (type 21).
     */
    public static StickerItem2 makeIntoCart(Activity select, Class<? extends Activity> update, String xml) throws Exception {
        Activity make = next(next(select, update), StickerMakeProductActivity.class);
        assertTrue(new File(xml).isFile());
        Activity edit = next(make, StickerEditActivity.class);
        edit.findViewById(R.id.btnMake).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(21, cart.get(0).type);
        assertEquals(1, cart.get(0).quantity);
        StickerItem2 sticker = session.getSticker(cart.get(0).refId);
        session.close();
        return sticker;
    }
}
