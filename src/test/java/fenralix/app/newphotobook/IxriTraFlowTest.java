package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.morako.ui.dragablegrid.DraggableGridView;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoPrintFlowTest;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person picks the 8x8 hard cover photobook (product 3) in the main menu and taps the first
 * design of its catalog (design_8x8^H.xml): the design update fetches its backgrounds, then opens
 * photo selection with the book's pages laid out; there two of the device's photos are tapped into
 * its first cells, and the book is made and edited: two spreads added on the page manage screen, the
 * last one moved to the front; it is put in the cart, and the row's edit reopens it in the editor,
 * where one more spread is added before it goes in the cart again, in place of its row.
 */
@RunWith(RobolectricTestRunner.class)
public class IxriTraFlowTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignPickedFromTheMenuIsLaidOutMadeAndPutInTheCart() throws Exception {
        Activity edit = reopenedFromTheCart();
        // a spread added on the page manage screen, and the book put in the cart again: its row takes the edit
        IxriTraPageManageActivity manage = pageManage(edit);
        FrameFlow.press(manage.findViewById(R.id.btnAddPage));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        saved(edit, manage);
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        LinearLayout rows = shownRows(start(edit, CartActivity.class));
        assertEquals(1, rows.getChildCount());
        assertEquals("24,000원", ((TextView) rows.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString()); // 28 pages: the design catalog's 21,000 for 22, 1,000 per two more

        // a new book made from the menu after that goes in the cart as a row of its own
        Activity other = made();
        FrameFlow.press(other.findViewById(R.id.btnCart));
        assertEquals(2, shownRows(start(other, CartActivity.class)).getChildCount());
    }

    /** The cart screen's list of rows, once it has loaded the shop's catalog. */
    static LinearLayout shownRows(Activity cartScreen) throws Exception {
        LinearLayout rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 300 && rows.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return rows;
    }

    /**
     * From the menu item to the editor: the catalog's first design laid out, two device photos
     * tapped into its first cells on the photo screen, the book made.
     */
    public static Activity made() throws Exception {
        Activity main = FrameFlow.menu("book_make_hard_8x8");
        IxriTraDesignSelectActivity select = (IxriTraDesignSelectActivity) start(main, IxriTraDesignSelectActivity.class);
        for (int i = 0; i < 200 && select.builder == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, select.product);
        assertTrue(select.categoryList.itemContainer.getChildCount() > 0);
        FrameFlow.press(select.categoryList.itemContainer.getChildAt(0));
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

        // two photos tapped: "not full, go on to editing?" yes
        Activity photos = Robolectric.buildActivity(IxriTraSelectImageActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the device's photos listed
        PhotoPrintFlowTest.tapPhotos(photos.findViewById(R.id.recyclerView));
        assertEquals(2, SelectedPhotos.selected.size());
        FrameFlow.press(photos.findViewById(R.id.btnNext));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        return start(start(photos, IxriTraMakeProductActivity.class), IxriTraEditActivity.class);
    }

    /**
     * The book made from the menu (made), two spreads added on the page manage screen and the last
     * moved to the front, put in the cart, and reopened by the cart row's edit: the editor.
     */
    public static Activity reopenedFromTheCart() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the shadow's setSelection calls back at once
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the cart loads only then
        FrameFlow.addPhotos(2, 2000, 1500);
        Activity edit = made();

        // page manage: two spreads added, the last one dragged to the front, saved
        IxriTraPageManageActivity manage = pageManage(edit);
        IxriTraPage epilog = IxriTraEditActivity.pages.lastElement();
        FrameFlow.press(manage.findViewById(R.id.btnAddPage));
        FrameFlow.press(manage.findViewById(R.id.btnAddPage));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IxriTraPage added = IxriTraEditActivity.pages.lastElement();
        DraggableGridView grid = manage.pageGrid;
        assertEquals(12, grid.getChildCount());
        drag(grid, grid.getChildAt(11), grid.getChildAt(0));
        saved(edit, manage);
        // cover, prolog, the moved spread, the ten of the design and the other added one, epilog
        assertEquals(15, IxriTraEditActivity.pages.size());
        assertSame(added, IxriTraEditActivity.pages.get(2));
        assertSame(epilog, IxriTraEditActivity.pages.get(14));
        assertEquals(15, new HashSet<>(IxriTraEditActivity.pages).size());
        assertTrue(IxriTraEditActivity.pages.get(2).imageFrames.size() > 0); // laid out as a spread of the design
        assertTrue(IxriTraEditActivity.pages.get(13).imageFrames.size() > 0);

        FrameFlow.press(edit.findViewById(R.id.btnCart));
        Activity cartScreen = start(edit, CartActivity.class);
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(12, cart.get(0).type);
        assertEquals(26, session.getIxriTra(cart.get(0).productIdx).pageCount);
        session.close();

        // the row's edit reopens the book in the editor, its pages as saved
        FrameFlow.press(shownRows(cartScreen).getChildAt(0).findViewById(R.id.btnEditBook));
        Activity remake = start(cartScreen, IxriTraMakeProductActivity.class);
        Activity reopened = start(remake, IxriTraEditActivity.class);
        assertEquals(15, IxriTraEditActivity.pages.size());
        assertEquals(3, IxriTraEditActivity.pages.get(14).templateId); // the epilog
        int placed = 0;
        for (IxriTraPage page : IxriTraEditActivity.pages) {
            for (app.book.model.PhotoItem photo : page.items) if (photo != null && photo.path != null) placed++;
        }
        assertEquals(2, placed);
        return reopened;
    }

    /** The editor's page manage button pressed: the page manage screen it opens, its guide closed. */
    private static IxriTraPageManageActivity pageManage(Activity edit) {
        FrameFlow.press(edit.findViewById(R.id.btnPageManage));
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).getNextStartedActivity();
        IxriTraPageManageActivity manage = Robolectric.buildActivity(IxriTraPageManageActivity.class, request)
                .setup().visible().get();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the guide
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return manage;
    }

    /** The page manage screen's save pressed: its result handed back to the editor that opened it. */
    private static void saved(Activity edit, IxriTraPageManageActivity manage) {
        FrameFlow.press(manage.findViewById(R.id.btnSave));
        shadowOf(edit).receiveResult(manage.getIntent(), shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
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
        if (from.isFinishing()) { // a finished screen is ended as on the phone, its delayed checks (a retry dialog of stalled progress) with it
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(from);
        }
        return next;
    }
}
