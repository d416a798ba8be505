package fenralix.app.magnet;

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
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerMakeProductActivity;
import photo.db.UploadSession;

/** A person taps a magnet design of the shop's list, waits for its files and puts the magnet in the cart. */
@RunWith(RobolectricTestRunner.class)
public class MagnetFlowTest {

    @Test
    public void aTappedDesignEndsInTheCart() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MagnetDesignSelectActivity.class).putExtra("selcategorycode", "7x7");
        MagnetDesignSelectActivity select = Robolectric.buildActivity(MagnetDesignSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();

        Activity update = next(select, MagnetDesignUpdateActivity.class);
        Activity make = next(update, StickerMakeProductActivity.class);
        assertTrue(new File(StoragePaths.magnetXmlDir + "mg01.xml").isFile());
        Activity edit = next(make, StickerEditActivity.class);
        edit.findViewById(R.id.btnMake).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(21, cart.get(0).type);
        StickerItem2 magnet = session.getSticker(cart.get(0).refId);
        session.close();
        assertEquals(13, magnet.productType);
        assertEquals("MG01", magnet.designCodes.get(0));
        assertEquals(1, magnet.loadSpecialItems(edit).get(0).imageNodes.size());
    }
}
