package fenralix.app.longsticker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.config.LongStickerData;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoPrintFlowTest;
import photo.db.UploadSession;

/**
 * A person opens the long stickers (menu "long_sticker_make", Product 5), picks the design the
 * shop lists, taps two device photos for its two frames and puts the long sticker in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class LongStickerFlowTest {

    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the shadow's setSelection calls back at once
    }

    @After
    public void clear() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignWithTwoPhotosEndsInTheCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app); // as the main screen does on start
        DevicePhotos.add(app, 2, 1200, 1200);
        Intent start = new Intent(app, LongStickerDesignSelectActivity.class).putExtra("Product", 5);
        LongStickerDesignSelectActivity select = Robolectric.buildActivity(LongStickerDesignSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("기본 롱스티커", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        LongStickerSelectImageActivity photos = (LongStickerSelectImageActivity) next(select, LongStickerSelectImageActivity.class);
        assertEquals(2, photos.imageLimit);
        for (int i = 0; i < 100 && (photos.adapter == null || photos.adapter.getItemCount() < 3); i++) {
            settle();
        }
        RecyclerView grid = photos.recyclerView;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (grid.getAdapter().getItemViewType(i) != 2) continue;
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            PhotoPrintFlowTest.tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
            PhotoPrintFlowTest.idle();
        }
        assertEquals(2, SelectedPhotos.selected.size());
        photos.findViewById(R.id.btnNext).performClick();

        Activity make = next(photos, LongStickerMakeProductActivity.class);
        assertEquals(CartActivity.class.getName(), next(make, CartActivity.class).getClass().getName());
        UploadSession session = new UploadSession(make).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(30, cart.get(0).type);
        LongStickerData sticker = session.getLongSticker(cart.get(0).refId);
        session.close();
        assertEquals("LS01", sticker.designs.get(0).code);
        assertEquals(2, sticker.getPhotos().size());
    }

    /** Waits (up to ten seconds) for the screen to start the next one, which is then started. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            settle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Lets background tasks (real threads) run and the main looper's delayed messages come due. */
    static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }
}
