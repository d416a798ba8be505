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
import org.robolectric.shadows.ShadowDialog;

import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.sticker.StickerFlowTest;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerSelectImageActivity;
import fenralix.app.tumbler.TumblerFlowTest;
import frame.FrameFlow;

/** A person opens the 7x7 magnets (the menu's "makemagnet_7x7" opens nothing, so the design list is opened with "selcategorycode" as the sticker picker's back opens it), taps a magnet design of the shop's list, waits for its files, goes back from the photo picker to the list and taps the design again, taps a device photo for its frame and puts the magnet, made in its own screens, in the cart. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class MagnetFlowTest {

    @Test
    public void aTappedDesignEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1200, 1200); // above the magnet's frame at its print resolution
        Activity main = FrameFlow.menu("makemagnet_7x7");
        FrameFlow.idle();
        assertNull(shadowOf(main).getNextStartedActivity()); // the menu's magnet item opens nothing
        Intent start = new Intent(main, MagnetDesignSelectActivity.class).putExtra("selcategorycode", "7x7");
        MagnetDesignSelectActivity select = tapDesign(Robolectric.buildActivity(MagnetDesignSelectActivity.class, start).setup().get());
        Activity picker; // its back button, confirmed, opens the design list again, of the magnet's size
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the picker's page preview is a Gallery
        try {
            picker = FrameFlow.next(TumblerFlowTest.next(select, MagnetDesignUpdateActivity.class), StickerSelectImageActivity.class);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        FrameFlow.press(picker.findViewById(R.id.btnBack));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        select = tapDesign(FrameFlow.next(picker, MagnetDesignSelectActivity.class));

        StickerItem2 magnet = StickerFlowTest.makeIntoCart(select, MagnetDesignUpdateActivity.class, StoragePaths.magnetXmlDir + "mg01.xml",
                MagnetMakeProductActivity.class, MagnetEditActivity.class, "자석 편집 (1쪽, 사진 1장): 시트 1장, 사진 1장");
        assertEquals(13, magnet.productType);
        assertEquals("MG01", magnet.designCodes.get(0));
        assertEquals("7,000원", FrameFlow.shownPrice()); // the magnet's price in the price file
        assertEquals(1, magnet.loadSpecialItems(select).get(0).imageNodes.size());
    }

    /** The design list select, once it has read the shop's list, its only design tapped. */
    static MagnetDesignSelectActivity tapDesign(MagnetDesignSelectActivity select) throws Exception {
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        FrameFlow.tapFirst(list);
        return select;
    }
}
