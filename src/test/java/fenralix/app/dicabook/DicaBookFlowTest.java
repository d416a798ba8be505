package fenralix.app.dicabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
        // cover, the design's spread and the pro book's one more inner spread: 1 + 2 + 2 photos; one
        // more spread added on the page manage screen
        makeBook("makeprobook_14x11", 22, 5, 3, "프로포토북", " / 레더 / ", fenralix.app.dicabook.probook.DicaBookDesignSelectActivity.class, null,
                fenralix.app.dicabook.probook.DicaBookSelectImageActivity.class,
                fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
    }

    @Test
    public void aDesignPickedForThe5x7SimpleBookLandsInTheCartAsADicaBook() throws Exception {
        // the cover and the design's spread: 1 + 2 photos
        makeBook("simplebook_make_5x7", 19, 3, 2, "심플북", " / 거치대", fenralix.app.dicabook.simplebook.DicaBookDesignSelectActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookDesignUpdateActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookSelectImageActivity.class,
                fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity.class);
    }

    /**
     * From the main menu's menuId, picks the first design the shop serves for product, goes through
     * (update,) photos (the device's photos, one per slot), make and edit to the cart,
     * where the row names the line and its kind, and its edit reopens the book's pages and photos in
     * the editor through the line's make screen; put in the cart again (the pro book with one more
     * spread), the book keeps its one row, and reopens with the edit.
     */
    private void makeBook(String menuId, int product, int photoCount, int pages, String line, String kind, Class<? extends Activity> designScreen, Class<? extends Activity> update,
            Class<? extends Activity> photoScreen, Class<? extends Activity> makeScreen) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(photoCount, 2000, 1500);
        Activity designs = FrameFlow.next(FrameFlow.menu(menuId), designScreen);
        ListView list = designs.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) idle(); // the shop's design list
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String design = (String) list.getAdapter().getItem(0);

        Activity photos = FrameFlow.next(update == null ? designs : next(designs, update), photoScreen);
        PhotoPrintFlowTest.tapPhotos(photos.findViewById(R.id.recyclerView));
        assertEquals(photoCount, SelectedPhotos.selected.size());
        if (!photos.isFinishing()) photos.findViewById(R.id.btnNext).performClick();
        Activity make = next(photos, makeScreen);
        Activity edit = next(make, DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        if (update == null) pages = addSpread(edit, pages); // the pro book: a spread added on its page manage screen
        edit.findViewById(R.id.btnCart).performClick();
        Activity cartScreen = next(edit, CartActivity.class);
        LinearLayout rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 250 && rows.getChildCount() == 0; i++) idle(); // the cart loads the shop's catalog first
        assertEquals(1, rows.getChildCount());
        assertEquals(line, ((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        String type = ((TextView) rows.getChildAt(0).findViewById(R.id.txtBookType)).getText().toString();
        assertTrue(type, type.contains(kind));

        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(10, cart.get(0).type);
        assertEquals(String.valueOf(product), session.getDicaBook(cart.get(0).refId).productCode);
        assertEquals(design, session.getDicaBook(cart.get(0).refId).title);
        session.close();

        rows.getChildAt(0).findViewById(R.id.btnEditBook).performClick();
        edit = next(next(cartScreen, makeScreen), DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        int placed = 0;
        for (BookPage page : DicaBookEditActivity.pageList) {
            for (ImageItem image : page.images) if (image != null && image.path != null) placed++;
        }
        assertEquals(photoCount, placed);

        // put in the cart again (the pro book with one more spread): its row takes the edit
        if (update == null) pages = addSpread(edit, pages);
        edit.findViewById(R.id.btnCart).performClick();
        cartScreen = next(edit, CartActivity.class);
        rows = cartScreen.findViewById(R.id.layoutList);
        for (int i = 0; i < 250 && rows.getChildCount() == 0; i++) idle();
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.btnEditBook).performClick();
        edit = next(next(cartScreen, makeScreen), DicaBookEditActivity.class);
        assertEquals("1 / " + pages, ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
    }

    /** A spread added on the editor's page manage screen (its price applied) and saved: the editor's page count after. */
    private static int addSpread(Activity edit, int pages) throws InterruptedException {
        edit.findViewById(R.id.btnPageManage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).getNextStartedActivity();
        Activity manage = Robolectric.buildActivity(DicaBookPageManageActivity.class, request.intent).setup().visible().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick(); // the guide
        idle();
        manage.findViewById(R.id.btnAddPage).performClick();
        ArrayList<View> apply = new ArrayList<>(); // the price of the added pages: apply
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(apply, "적용", View.FIND_VIEWS_WITH_TEXT);
        apply.get(0).performClick();
        idle();
        manage.findViewById(R.id.btnSave).performClick();
        shadowOf(edit).receiveResult(request.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        assertEquals("1 / " + (pages + 1), ((TextView) edit.findViewById(R.id.txtPage)).getText().toString());
        return pages + 1;
    }
}
