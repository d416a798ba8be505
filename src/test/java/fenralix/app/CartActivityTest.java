/*
 * Robolectric tests that drive the cart screen the way a person would: other flow tests or the
 * main screen's bridge put rows in the cart, the cart is opened from the main screen's cart
 * button, and the tests check each row's title, kind, price, count, the order totals, the edit
 * button, deletion and the quotation request. The static helpers opened, shown, idle and accessory
 * are also called from CartProductUploadTest and CartUploadTest. opened makes AsyncTasks run
 * synchronously and mounts external storage before it builds any screen, so the cart's loads have
 * finished when it returns.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.HelpDialog;
import calendar.CalendarProduct;
import frame.FrameFlow;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import fenralix.app.newcalendar.CalendarFlowTest;
import photo.db.CalendarDb;
import photo.db.UploadSession;

/** The cart screen as the main screen's cart button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    /**
     * The Robolectric application, used to open UploadSession and CalendarDb on the same database
     * the screens write to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of the TextView with this id inside the given row; the cast fails if the id
     * names another kind of view.
     */
    static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Robolectric's main looper is paused, so posted UI work runs only here; assertions made
        // after a press need this for updates posted by the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cart as the main screen's cart button opens it (main, else a new main screen), its tasks run at once. */
    static CartActivity opened(MainHomeActivity main) {
        // Each AsyncTask runs on the calling thread at execute time, so the cart's background
        // loads complete inside setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points StoragePaths at Robolectric's external storage directory, so cart images are
        // written and looked up inside the test sandbox.
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A given main screen keeps whatever it has already put in the cart, as with accessory();
        // null builds a fresh one.
        if (main == null) main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        FrameFlow.press(main.findViewById(R.id.cart_button));
        // The cart is built from the intent the cart button started, so it gets the same extras
        // the real launch would.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // The loop walks a copy of the shown dialogs so that presses inside it cannot disturb the
        // iteration; help dialogs from earlier openings are already closed and are skipped.
        for (Dialog help : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) { // the first opening's help: "don't show again" ticked, closed
            if (!(help instanceof HelpDialog) || !help.isShowing()) continue;
            FrameFlow.press(help.findViewById(R.id.chkNoMore));
            FrameFlow.press(help.findViewById(R.id.btnClose));
        }
        return cart;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the editor's page drawn and read back
    public void aCalendarAndAPrintJobInTheCartAreListedPricedCountedEditedAndDeleted() throws Exception {
        try { // the calendar made from the design screen to the cart
            new CalendarFlowTest().aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart();
        } finally {
            // The calendar flow sets this property; clearing it in finally keeps it from leaking
            // into later tests even when the flow throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        UploadSession session = new UploadSession(app).open();
        // At this point the calendar is the only row, so index 0 is it; its productId is kept for
        // the edit intent and the deletion checks below.
        long idx = session.loadCartItems().get(0).loadCalendar(session).productId;
        session.close();
        new CartProductUploadTest().printJob(); // two 4x6 photos, of one and two prints
        CartActivity cart = opened(null);

        LinearLayout rows = cart.findViewById(R.id.layoutList);
        // The print job was added last and is listed first, with the calendar second.
        assertEquals(2, rows.getChildCount());
        View prints = rows.getChildAt(0);
        assertEquals("사진인화", shown(prints, R.id.txtTitle));
        // 3장 is the first photo's one print plus the second photo's two.
        assertEquals("4x6 3장", shown(prints, R.id.txtBookType));
        assertEquals("750원", shown(prints, R.id.txtPriceValue));
        View row = rows.getChildAt(1);
        assertEquals("탁상 슬림", shown(row, R.id.txtTitle)); // the 6x8 desk calendar
        assertEquals("탁상 슬림 달력 (유광)", shown(row, R.id.txtBookType));
        assertEquals("11,000원", shown(row, R.id.txtPriceValue));
        FrameFlow.press(row.findViewById(R.id.btnCountUp));
        FrameFlow.press(row.findViewById(R.id.btnCountUp));
        // Two presses take the quantity from 1 to 3, and 11,000 × 3 = 33,000.
        assertEquals("33,000원", shown(row, R.id.txtPriceValue));
        session = new UploadSession(app).open();
        // The new quantity is already in the database after the presses; cart item 1 is the
        // calendar, matching the row order.
        assertEquals(3, session.loadCartItems().get(1).quantity);
        session.close();
        FrameFlow.press(row.findViewById(R.id.btnCountDown));
        // One press down brings 3 to 2.
        assertEquals("2", shown(row, R.id.txtCount));
        session = new UploadSession(app).open();
        assertEquals(2, session.loadCartItems().get(1).quantity);
        session.close();

        FrameFlow.press(row.findViewById(R.id.btnEditBook));
        Intent edit = shadowOf(cart).getNextStartedActivity();
        assertEquals(CalendarDesignUpdateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(idx, ((CalendarProduct) edit.getSerializableExtra("Calendar")).productId);
        // Opening the editor also finishes the cart.
        assertTrue(cart.isFinishing());

        // Help dialogs shown so far; if the count is unchanged after reopening, the ticked "don't
        // show again" was kept.
        long helps = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HelpDialog).count();
        cart = opened(null);
        assertEquals(helps, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HelpDialog).count()); // no help the second time
        rows = cart.findViewById(R.id.layoutList);
        FrameFlow.press(rows.getChildAt(0).findViewById(R.id.chkSelected));
        FrameFlow.press(rows.getChildAt(1).findViewById(R.id.chkSelected));
        FrameFlow.press(cart.findViewById(R.id.btnDelete));
        // Deletion goes through a confirmation dialog, and idle lets its posted work finish.
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        idle();

        // rows belongs to the reopened cart (reassigned above), so this checks the current screen.
        assertEquals(0, rows.getChildCount());
        session = new UploadSession(app).open();
        assertEquals(0, session.loadCartItems().size());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(session.database, "PRINTFRAME_FILE")); // the print job's photos
        session.close();
        // Deleting the row also removes the calendar record kept under the saved productId.
        assertNull(new CalendarDb(app).findCalendar(idx));
    }

    @Test
    public void anXBannerMadeFromItsDesignIsListedUnderItsDesignsNameSizeAndPrice() throws Exception {
        new fenralix.app.xbanner.XbannerFlowTest().aChosenDesignWithAPhotoEndsInTheCart(); // design XB01, 6x13
        CartActivity cart = opened(null);
        View row = ((LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("Grand opening", shown(row, R.id.txtTitle));
        assertEquals("6x13", shown(row, R.id.txtBookType));
        assertEquals("25,000원", shown(row, R.id.txtPriceValue));

        // The idx is read before deletion, because the row and its record are gone afterwards.
        long idx = FrameFlow.cart().get(0).idx; // deleted: its saved design and its picture go with it
        FrameFlow.press(row.findViewById(R.id.chkSelected));
        FrameFlow.press(cart.findViewById(R.id.btnDelete));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        idle();
        assertNull(new photo.db.SavedProductDb(app).load(idx, "xbanner"));
        // The row's cart picture is removed from storage along with its saved design.
        assertTrue(!new java.io.File(ImageUtils.getCartImagePath(idx)).exists());
    }

    /** The shop page's accessory ACC01 in red, put in the cart through the main screen's bridge; the main screen. */
    static MainHomeActivity accessory() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bridge message is passed as it stands; the cast holds because the menu call returns
        // the main screen.
        return (MainHomeActivity) FrameFlow.menu("manual_to_basket^x^y^ACC01^0,0,0,0,0,0,0^1, red^z^https://app.pelredor.example/download/accessary/ACC01.png");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // its downloaded picture read back
    public void deliveryIsChargedBelow30000WonAndFreeFromIt() {
        // Opened from accessory()'s main screen, so the accessory is the only row.
        CartActivity cart = opened(accessory());

        View row = ((LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("Phone strap", shown(row, R.id.txtTitle));
        assertTrue(FrameFlow.pictured(row));
        FrameFlow.press(row.findViewById(R.id.chkSelected));
        // Totals count only checked rows, which is why the row is selected first.
        assertEquals("12,500원", ((TextView) cart.findViewById(R.id.txtOrderPrice)).getText().toString());
        assertEquals("3,000원", ((TextView) cart.findViewById(R.id.txtDeliveryPrice)).getText().toString());
        // 12,500 order plus 3,000 delivery gives 15,500.
        assertEquals("15,500원", ((TextView) cart.findViewById(R.id.txtTotalPrice)).getText().toString());

        FrameFlow.press(row.findViewById(R.id.btnCountUp));
        FrameFlow.press(row.findViewById(R.id.btnCountUp));
        // Three straps come to 37,500, at or above 30,000, so delivery reads 무료 and the total
        // equals the order price.
        assertEquals("무료", ((TextView) cart.findViewById(R.id.txtDeliveryPrice)).getText().toString());
        assertEquals("37,500원", ((TextView) cart.findViewById(R.id.txtTotalPrice)).getText().toString());

        FrameFlow.press(row.findViewById(R.id.txtCount)); // a count typed past the longest number is held at 9999
        android.app.AlertDialog typed = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(typed).getView()).setText("12345678901234567890");
        typed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the typed count posts the update, so idle must run before the shown count is
        // read.
        assertEquals("9999", shown(row, R.id.txtCount));
    }

    @Test
    public void theQuotationAsksForEachRowsPriceAndCountUnderTheCompanyNamed() {
        CartActivity cart = opened(accessory());
        View row = ((LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0);
        FrameFlow.press(row.findViewById(R.id.chkSelected));
        FrameFlow.press(row.findViewById(R.id.btnCountUp)); // two straps at 12,500
        // These presses open the options, choose the quotation and name the requesting company
        // before asking to see it.
        FrameFlow.press(cart.findViewById(R.id.ll_option));
        FrameFlow.press(cart.findViewById(R.id.tv_issuing_quotataion));
        ((android.widget.EditText) cart.findViewById(R.id.edt_request_company)).setText("A&B 상사");
        FrameFlow.press(cart.findViewById(R.id.tv_show_quotation));

        // The quotation is opened as a new activity whose URL extra carries the request as query
        // parameters.
        android.net.Uri asked = android.net.Uri.parse(shadowOf(cart).getNextStartedActivity().getStringExtra("URL"));
        // With one row, each array holds a single value; priceArr is the unit price 12,500, not
        // 25,000 for two.
        assertEquals("12500", asked.getQueryParameter("priceArr"));
        assertEquals("2", asked.getQueryParameter("basket_qlt"));
        assertEquals("Phone strap", asked.getQueryParameter("basketArr"));
        assertEquals("A&B 상사", asked.getQueryParameter("estimate_name"));
    }
}
