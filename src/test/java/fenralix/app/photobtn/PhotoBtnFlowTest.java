package fenralix.app.photobtn;

import static fenralix.app.tumbler.TumblerFlowTest.next;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static fenralix.app.tumbler.TumblerFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.CartItem2;
import app.book.model.IxriTraLayout;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import photo.db.UploadSession;

/**
 * A person opens the photo button (menu "photobtn_make"), picks the design the shop lists, keeps
 * its first option, picks one device photo for its round frame and puts the button in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBtnFlowTest {

    @Test
    public void aChosenDesignWithAPhotoEndsInTheCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app);
        DevicePhotos.add(app, 1, 600, 600);
        Intent start = new Intent(app, PhotoBtnDesignSelectActivity.class).putExtra("selected_category", 0);
        PhotoBtnDesignSelectActivity select = Robolectric.buildActivity(PhotoBtnDesignSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("Round 58mm", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        Activity option = next(select, PhotoBtnOptionSelectActivity.class);
        option.findViewById(R.id.btnMake).performClick();
        SinglePageSelectImageActivity photos = (SinglePageSelectImageActivity) next(option, SinglePageSelectImageActivity.class);
        assertEquals(1, photos.requiredCount);
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() < 2; i++) {
            settle();
        }
        assertEquals(2, grid.getAdapter().getItemViewType(1));
        tap(grid, grid.findViewHolderForAdapterPosition(1).itemView);

        Activity edit = next(photos, PhotoBtnEditActivity.class);
        edit.findViewById(R.id.btnMake).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(15, cart.get(0).type);
        IxriTraLayout button = session.getPhotoButton(cart.get(0).idx, edit);
        session.close();
        assertEquals("PB01", button.bookState.designCode);
        assertEquals(1, button.overlays.size());
    }
}
