package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.morako.ui.dragablegrid.DraggableGridView;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person picks the 8x8 hard cover photobook (product 3) in the main menu and taps the first
 * design of its catalog (design_8x8^H.xml): the design update fetches its backgrounds, then opens
 * photo selection with the book's pages laid out; from there (no photos yet) the book is made and
 * edited: two spreads added on the page manage screen, the last one moved to the front; it is put
 * in the cart, and the row's edit reopens it in the editor.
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the cart loads only then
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
        // cover, prolog, 22 / 2 - 1 inner spreads (the pages the base price covers), epilog; the cover
        // layout has one photo, the inner ones two or one
        assertEquals(13, IxriTraSelectImageActivity.pageList.size());
        assertEquals(1, IxriTraSelectImageActivity.pageList.get(0).imageFrames.size());
        assertEquals(2, IxriTraSelectImageActivity.pageList.get(2).imageFrames.size());
        assertEquals(1, IxriTraSelectImageActivity.pageList.get(3).imageFrames.size());

        // no photos yet: "not full, go on to editing?" yes
        Activity photos = Robolectric.buildActivity(IxriTraSelectImageActivity.class, next).setup().get();
        photos.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Activity make = start(photos, IxriTraMakeProductActivity.class);
        Activity edit = start(make, IxriTraEditActivity.class);

        // page manage: two spreads added, the last one dragged to the front, saved
        edit.findViewById(R.id.btnPageManage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).getNextStartedActivity();
        IxriTraPageManageActivity manage = Robolectric.buildActivity(IxriTraPageManageActivity.class, request.intent)
                .setup().visible().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick(); // the guide
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IxriTraPage epilog = IxriTraEditActivity.pages.lastElement();
        manage.findViewById(R.id.btnAddPage).performClick();
        manage.findViewById(R.id.btnAddPage).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IxriTraPage added = IxriTraEditActivity.pages.lastElement();
        DraggableGridView grid = manage.pageGrid;
        assertEquals(12, grid.getChildCount());
        drag(grid, grid.getChildAt(11), grid.getChildAt(0));
        manage.findViewById(R.id.btnSave).performClick();
        shadowOf(edit).receiveResult(request.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        // cover, prolog, the moved spread, the ten of the design and the other added one, epilog
        assertEquals(15, IxriTraEditActivity.pages.size());
        assertSame(added, IxriTraEditActivity.pages.get(2));
        assertSame(epilog, IxriTraEditActivity.pages.get(14));
        assertEquals(15, new HashSet<>(IxriTraEditActivity.pages).size());
        assertTrue(IxriTraEditActivity.pages.get(2).imageFrames.size() > 0); // laid out as a spread of the design
        assertTrue(IxriTraEditActivity.pages.get(13).imageFrames.size() > 0);

        edit.findViewById(R.id.btnCart).performClick();
        Activity cartScreen = start(edit, CartActivity.class);
        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(12, cart.get(0).type);
        assertEquals(26, session.getIxriTra(cart.get(0).refId).pageCount);
        session.close();

        // the row's edit reopens the book in the editor, its pages as saved
        LinearLayout rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 300 && rows.getChildCount() == 0; i++) { // the cart loads the shop's catalog first
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        rows.getChildAt(0).findViewById(R.id.btnEditBook).performClick();
        Activity remake = start(cartScreen, IxriTraMakeProductActivity.class);
        start(remake, IxriTraEditActivity.class);
        assertEquals(15, IxriTraEditActivity.pages.size());
        assertEquals(3, IxriTraEditActivity.pages.get(14).templateId); // the epilog
    }

    /** A finger's long press on cell, dragged onto target, both cells of grid. */
    private static void drag(View grid, View cell, View target) {
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // held: the cell is lifted
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, target.getLeft() + 5, target.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, target.getLeft() + 5, target.getTop() + 5, 0));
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
