package fenralix.app.magnet;

import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.sticker.StickerFlowTest;
import fenralix.app.sticker.StickerItem2;
import frame.FrameFlow;

/** A person opens the 7x7 magnets (the menu's "makemagnet_7x7" opens nothing, so the design list is opened with "selcategorycode" as the sticker picker's back opens it), taps a magnet design of the shop's list, waits for its files, taps a device photo for its frame and puts the magnet, made in its own screens, in the cart. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class MagnetFlowTest {

    @Test
    public void aTappedDesignEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 800, 800);
        Activity main = FrameFlow.menu("makemagnet_7x7");
        FrameFlow.idle();
        assertNull(shadowOf(main).getNextStartedActivity()); // the menu's magnet item opens nothing
        Intent start = new Intent(main, MagnetDesignSelectActivity.class).putExtra("selcategorycode", "7x7");
        MagnetDesignSelectActivity select = Robolectric.buildActivity(MagnetDesignSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();

        StickerItem2 magnet = StickerFlowTest.makeIntoCart(select, MagnetDesignUpdateActivity.class, StoragePaths.magnetXmlDir + "mg01.xml",
                MagnetMakeProductActivity.class, MagnetEditActivity.class, "자석 편집 (1쪽, 사진 1장): 시트 1장, 사진 1장");
        assertEquals(13, magnet.productType);
        assertEquals("MG01", magnet.designCodes.get(0));
        assertEquals("7,000원", FrameFlow.shownPrice()); // the magnet's price in the price file
        assertEquals(1, magnet.loadSpecialItems(select).get(0).imageNodes.size());
    }
}
