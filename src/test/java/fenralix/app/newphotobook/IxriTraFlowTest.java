package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person picks the 8x8 hard cover photobook (product 3) in the main menu and taps the first
 * design of its catalog (design_8x8^H.xml): the design update fetches its backgrounds, then opens
 * photo selection with the book's pages laid out; from there (no photos yet) the book is made,
 * edited and put in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class IxriTraFlowTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignPickedFromTheMenuIsLaidOutMadeAndPutInTheCart() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the shadow's setSelection calls back at once
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        Activity main = FrameFlow.menu("book_make_hard_8x8");
        IxriTraDesignSelectActivity select = (IxriTraDesignSelectActivity) start(main, IxriTraDesignSelectActivity.class);
        for (int i = 0; i < 200 && select.builder == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, select.product);
        assertTrue(select.categoryList.itemContainer.getChildCount() > 0);
        select.categoryList.itemContainer.getChildAt(0).performClick();
        Activity update = start(select, IxriTraDesignUpdateActivity.class);

        Intent next = next(update);
        assertEquals(IxriTraSelectImageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(StoragePaths.ixritraBackgroundDir + "bg_page.xml").exists());
        // cover, prolog, 16 / 2 - 1 inner spreads, epilog; the cover layout has one photo, the inner ones two or one
        assertEquals(10, IxriTraSelectImageActivity.pageList.size());
        assertEquals(1, IxriTraSelectImageActivity.pageList.get(0).imageFrames.size());
        assertEquals(2, IxriTraSelectImageActivity.pageList.get(2).imageFrames.size());
        assertEquals(1, IxriTraSelectImageActivity.pageList.get(3).imageFrames.size());

        // no photos yet: "not full, go on to editing?" yes
        Activity photos = Robolectric.buildActivity(IxriTraSelectImageActivity.class, next).setup().get();
        photos.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Activity make = start(photos, IxriTraMakeProductActivity.class);
        Activity edit = start(make, IxriTraEditActivity.class);
        edit.findViewById(R.id.btnCart).performClick();
        assertEquals(CartActivity.class.getName(), next(edit).getComponent().getClassName());
        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        session.close();
        assertEquals(1, cart.size());
        assertEquals(12, cart.get(0).type);
    }

    private static Activity start(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = next(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Intent next(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }
}
