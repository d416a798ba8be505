package fenralix.app.magnet;

import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.sticker.StickerFlowTest;
import fenralix.app.sticker.StickerItem2;
import frame.FrameFlow;

/** A person opens the 7x7 magnets (menu "makemagnet_7x7"), taps a magnet design of the shop's list, waits for its files, taps a device photo for its frame and puts the magnet, made in its own screens, in the cart. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class MagnetFlowTest {

    @Test
    public void aTappedDesignEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 800, 800);
        MagnetDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("makemagnet_7x7"), MagnetDesignSelectActivity.class);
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
        assertEquals(1, magnet.loadSpecialItems(select).get(0).imageNodes.size());
    }
}
