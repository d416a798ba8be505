package fenralix.app.dicabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.mivavex.page.ImageItem;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.dicabook.probook.DicaBookPageManageActivity;
import fenralix.app.pelredor.PhotoPrintFlowTest;
import frame.FrameFlow;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's pages drawn and read back
/** The DicaBook lines, pro and simple, from their design screen to the cart. */
public class DicaBookFlowTest {
    /** Android's galleries tell their listener of a new selection only (Robolectric's own shadow tells it on every setSelection). */
    @Before
    public void spinnersAsAndroidHasThem() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnersAsRobolectricHasThem() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper while background tasks (real threads in PAUSED mode) finish. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The screen from starts once its work is done (waited for), set up. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) Thread.sleep(20);
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return next;
    }

    @Test
    public void aDesignPickedForThe14x11ProBookLandsInTheCartAsADicaBook() throws Exception {
        // cover, the design's 15 spreads and the pro book's one more inner spread: 1 + 30 + 2 photos;
        // one more spread added on the page manage screen
        makeBook("makeprobook_14x11", 22, 33, 17, "프로포토북", "14x11 / 레더 / ", null, fenralix.app.dicabook.probook.DicaBookDesignSelectActivity.class, null,
                fenralix.app.dicabook.probook.DicaBookSelectImageActivity.class,
                fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
    }

    @Test
    public void aDesignPickedForThe5x7SimpleBookLandsInTheCartAsADicaBook() throws Exception {
        // the cover and the design's 8 spreads: 1 + 16 photos; the 16 pages the book price covers
        makeBook("simplebook_make_5x7", 19, 17, 9, "심플북", "5x7 / 거치대", "14,000원", fenralix.app.dicabook.simplebook.DicaBookDesignSelectActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookDesignUpdateActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookSelectImageActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity.class);
    }

    /** The simple book's photos all picked and the grid sorted again: their date's check circle stays on. */
    @Test
    public void aSimpleBookDateWithAllItsPhotosPickedStaysCheckedWhenSorted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(3, 1500, 2000);
        Activity designs = FrameFlow.next(FrameFlow.menu("simplebook_make_5x7"), fenralix.app.dicabook.simplebook.DicaBookDesignSelectActivity.class);
        ListView list = designs.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) idle();
        FrameFlow.tapFirst(list);
        Activity photos = FrameFlow.next(next(designs, fenralix.app.dicabook.simplebook.DicaBookDesignUpdateActivity.class),
                fenralix.app.dicabook.simplebook.DicaBookSelectImageActivity.class);
        androidx.recyclerview.widget.RecyclerView grid = photos.findViewById(R.id.recyclerView);
        PhotoPrintFlowTest.tapPhotos(grid);
        FrameFlow.press(photos.findViewById(R.id.txtSortType));
        FrameFlow.tapFirst(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView());
        ImageView check = FrameFlow.cell(grid, 0).findViewById(R.id.imgAll);
        assertSame(photos.getDrawable(R.drawable.circle_check_on_new_1).getConstantState(), check.getDrawable().getConstantState());
    }

    /**
     * From the main menu's menuId, picks the first design the shop serves for product, goes through
     * (update,) photos (the device's photos, one per slot, none warned as too small), make and edit to the cart,
     * where the row names the line, its size and kind (the pro book its pages) and its price (the pro
     * book's as its add-page dialog gave it), and its edit reopens the book's pages and photos in
     * the editor through the line's make screen; put in the cart again (the pro book with one more
     * spread), the book keeps its one row, and reopens with the edit.
     */
    private void makeBook(String menuId, int product, int photoCount, int pages, String line, String kind, String price, Class<? extends Activity> designScreen, Class<? extends Activity> update,
            Class<? extends Activity> photoScreen, Class<? extends Activity> makeScreen) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(photoCount, 1500, 2000); // portrait photos, larger than any slot needs
        Activity designs = FrameFlow.next(FrameFlow.menu(menuId), designScreen);
        ListView list = designs.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) idle(); // the shop's design list
        FrameFlow.idle();
        FrameFlow.assertOnScreen(list.getChildAt(0));
        FrameFlow.tap(list, list.getChildAt(0));
        FrameFlow.idle();
        String design = (String) list.getAdapter().getItem(0);

        Activity photos = FrameFlow.next(update == null ? designs : next(designs, update), photoScreen);
        PhotoPrintFlowTest.tapPhotos(photos.findViewById(R.id.recyclerView));
        assertEquals(photoCount, SelectedPhotos.selected.size());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof app.upload.ImageWarningDialog);
        if (!photos.isFinishing()) FrameFlow.press(photos.findViewById(R.id.btnNext));
        Activity make = next(photos, makeScreen);
        Activity edit = next(make, DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        Bitmap cover = turnPage(edit, pages);
        int photo = android.graphics.BitmapFactory.decodeFile(DicaBookEditActivity.pageList.get(0).images.get(0).path).getPixel(0, 0);
        assertTrue(shows(cover, photo)); // the cover, with the photo of its slot
        if (update == null) pages = addSpread(edit, pages); // the pro book: a spread added on its page manage screen
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        Activity cartScreen = next(edit, CartActivity.class);
        LinearLayout rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 250 && rows.getChildCount() == 0; i++) idle(); // the cart loads the shop's catalog first
        assertEquals(1, rows.getChildCount());
        assertEquals(line, ((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        String type = ((TextView) rows.getChildAt(0).findViewById(R.id.txtBookType)).getText().toString();
        assertTrue(type, type.startsWith(kind));
        if (update == null) assertTrue(type, type.endsWith(" / " + (pages - 2) * 2 + "p")); // single first and last inner pages
        assertEquals(update == null ? addedPrice : price, ((TextView) rows.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString());

        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(10, cart.get(0).type);
        assertEquals(String.valueOf(product), session.getDicaBook(cart.get(0).productIdx).productCode);
        assertEquals(design, session.getDicaBook(cart.get(0).productIdx).title);
        session.close();

        FrameFlow.press(rows.getChildAt(0).findViewById(R.id.btnEditBook));
        edit = next(next(cartScreen, makeScreen), DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        int placed = 0;
        for (BookPage page : DicaBookEditActivity.pageList) {
            for (ImageItem image : page.images) if (image != null && image.path != null) placed++;
        }
        assertEquals(photoCount, placed);

        // put in the cart again (the pro book with one more spread): its row takes the edit
        if (update == null) pages = addSpread(edit, pages);
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        cartScreen = next(edit, CartActivity.class);
        rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 250 && rows.getChildCount() == 0; i++) idle();
        assertEquals(1, rows.getChildCount());
        if (update == null) assertEquals(addedPrice, ((TextView) rows.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString());
        FrameFlow.press(rows.getChildAt(0).findViewById(R.id.btnEditBook));
        edit = next(next(cartScreen, makeScreen), DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
    }

    /**
     * The person presses 다음 and 이전 on the editor showing the first of pages: each page is drawn
     * on screen, the second another picture than the first, which shows again; the first's picture.
     */
    public static Bitmap turnPage(Activity edit, int pages) throws InterruptedException {
        Bitmap first = pageShown(edit);
        FrameFlow.press(edit.findViewById(R.id.btnNext));
        assertEquals("2 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        assertFalse(pageShown(edit).sameAs(first));
        FrameFlow.press(edit.findViewById(R.id.btnPrev));
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        assertTrue(pageShown(edit).sameAs(first));
        return first;
    }

    /** Whether picture has colour somewhere (a device photo is one colour). */
    private static boolean shows(Bitmap picture, int colour) {
        for (int x = 0; x < picture.getWidth(); x += 2) {
            for (int y = 0; y < picture.getHeight(); y += 2) {
                if (picture.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    /** The page picture the editor shows, drawn on screen with a size. */
    private static Bitmap pageShown(Activity edit) throws InterruptedException {
        return FrameFlow.shown((ImageView) edit.findViewById(R.id.imgPage));
    }

    /** The price the add-page dialog gave for the book with one spread more, as addSpread last saw it. */
    private static String addedPrice;

    /**
     * Two spreads added on the editor's page manage screen (the first add's dialog price kept as
     * addedPrice), the second moved in front of the first, the first dropped on the delete zone,
     * saved: the editor's book has the second where the first went; its page count after.
     */
    private static int addSpread(Activity edit, int pages) throws InterruptedException {
        FrameFlow.press(edit.findViewById(R.id.btnPageManage));
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).getNextStartedActivity();
        Activity manage = Robolectric.buildActivity(DicaBookPageManageActivity.class, request.intent).setup().visible().get();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the guide
        idle();
        for (int add = 0; add < 2; add++) {
            FrameFlow.press(manage.findViewById(R.id.btnAddPage));
            ArrayList<View> apply = new ArrayList<>(); // the price of the added pages: apply
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            dialog.findViewsWithText(apply, "적용", View.FIND_VIEWS_WITH_TEXT);
            ArrayList<View> prices = new ArrayList<>(); // the line of the pages with one spread more
            dialog.findViewsWithText(prices, (pages - 2) * 2 + 2 + "P  ", View.FIND_VIEWS_WITH_TEXT);
            String line = ((TextView) prices.get(0)).getText().toString();
            if (add == 0) addedPrice = line.substring(line.lastIndexOf(' ') + 1);
            FrameFlow.press(apply.get(0));
            idle();
        }
        BookPage first = DicaBookEditActivity.pageList.get(pages - 1), second = DicaBookEditActivity.pageList.get(pages);
        ViewGroup grid = manage.findViewById(R.id.dragableGrid);
        int cells = grid.getChildCount();
        while (swipeUp(manage, (View) grid.getParent(), grid.getChildAt(cells - 1))); // till the last page shows
        drag(manage, grid.getChildAt(cells - 1), grid.getChildAt(cells - 2));
        drag(manage, grid.getChildAt(cells - 1), manage.findViewById(R.id.delete_view));
        FrameFlow.press(manage.findViewById(R.id.btnSave));
        shadowOf(edit).receiveResult(request.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        assertEquals("1 / " + (pages + 1), ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        assertSame(second, DicaBookEditActivity.pageList.get(pages - 1));
        assertFalse(DicaBookEditActivity.pageList.contains(first));
        return pages + 1;
    }

    /** Whether cell is below the bottom of area of screen: then a finger's short swipe up over area. */
    private static boolean swipeUp(Activity screen, View area, View cell) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // laid out
        int[] at = new int[2], shown = new int[2];
        area.getLocationInWindow(at);
        cell.getLocationInWindow(shown);
        if (shown[1] + 5 < at[1] + area.getHeight()) return false;
        View window = screen.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        int bottom = at[1] + area.getHeight() - 5;
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, bottom, 0));
        for (int y = bottom; y > bottom - 40; y -= 10) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, at[0] + 5, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, at[0] + 5, bottom - 40, 0));
        return true;
    }

    /** A finger's long press on cell of screen, dragged onto target and lifted there. */
    private static void drag(Activity screen, View cell, View target) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // laid out
        int[] from = new int[2], to = new int[2];
        cell.getLocationInWindow(from);
        target.getLocationInWindow(to);
        View window = screen.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0] + 5, from[1] + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // held: the cell is lifted
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, to[0] + 5, to[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, to[0] + 5, to[1] + 5, 0));
    }
}
