package fenralix.app.magnet;

import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.StoragePaths;
import fenralix.app.R;
import fenralix.app.sticker.StickerFlowTest;
import fenralix.app.sticker.StickerItem2;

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

        StickerItem2 magnet = StickerFlowTest.makeIntoCart(select, MagnetDesignUpdateActivity.class, StoragePaths.magnetXmlDir + "mg01.xml");
        assertEquals(13, magnet.productType);
        assertEquals("MG01", magnet.designCodes.get(0));
        assertEquals(1, magnet.loadSpecialItems(select).get(0).imageNodes.size());
    }
}
