package fenralix.app.xbanner;

import static fenralix.app.tumbler.TumblerFlowTest.pickOnePhotoAndMake;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.book.model.CouponBook;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the 6x13 X banner (menu "xbanner_make_6x13"), picks the design the shop lists,
 * picks one device photo for its frame and puts the banner in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class XbannerFlowTest {

    @Test
    public void aChosenDesignWithAPhotoEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 600, 600);
        assertEquals("Big sale", listed("xbanner_make_7.5x16.5").getAdapter().getItem(0)); // the 7.5x16.5 banner's own design
        XbannerDesignSelectActivity select = (XbannerDesignSelectActivity) listed("xbanner_make_6x13").getContext();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        assertEquals("Grand opening", list.getAdapter().getItem(0));
        FrameFlow.tapFirst(list);

        Activity edit = pickOnePhotoAndMake(select, XbannerEditActivity.class);

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(14, cart.get(0).type);
        CouponBook banner = session.getXbanner(cart.get(0).idx);
        session.close();
        assertEquals("XB01", banner.config.code);
        assertEquals("6x13", banner.config.sizeCode);
        assertEquals(1, banner.images.size());
        assertEquals("25,000원", fenralix.app.tumbler.TumblerFlowTest.cartRowPrice(edit)); // the design's price with its stand
    }

    /** The design list that the menu item menuId opens, once the shop's list is read: one design. */
    private static ListView listed(String menuId) throws Exception {
        ListView list = (ListView) FrameFlow.next(FrameFlow.menu(menuId), XbannerDesignSelectActivity.class).findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }
}
