package fenralix.app.photobtn;

import static fenralix.app.tumbler.TumblerFlowTest.next;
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
import app.book.model.IxriTraLayout;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the photo button (menu "photobtn_make"), picks the design the shop lists, picks
 * the second of the options the shop names, picks one device photo for its round frame and puts the button in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBtnFlowTest {

    @Test
    public void aChosenDesignWithAPhotoEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 600, 600);
        PhotoBtnDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("photobtn_make"), PhotoBtnDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("Round 58mm", list.getAdapter().getItem(0));
        FrameFlow.tapFirst(list);

        Activity option = next(select, PhotoBtnOptionSelectActivity.class);
        FrameFlow.press(option.findViewById(R.id.txtOption));
        android.view.View second = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2); // the second of the shop's options
        FrameFlow.assertOnScreen((android.view.View) second.getParent()); // the options' group (the option's own id, 2, names no resource)
        FrameFlow.tap((android.view.View) second.getParent(), second);
        settle();
        assertEquals("자석버튼", ((android.widget.TextView) option.findViewById(R.id.txtOption)).getText().toString());
        FrameFlow.press(option.findViewById(R.id.btnMake));
        Activity edit = pickOnePhotoAndMake(option, PhotoBtnEditActivity.class);

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(15, cart.get(0).type);
        IxriTraLayout button = session.getPhotoButton(cart.get(0).idx, edit);
        session.close();
        assertEquals("PB01", button.bookState.designCode);
        assertEquals(1, button.overlays.size());
        assertEquals(1, button.option);
        assertEquals("5,000원", fenralix.app.tumbler.TumblerFlowTest.cartRowPrice(edit)); // the design's price with that option
    }
}
