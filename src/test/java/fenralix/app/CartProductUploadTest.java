package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.upload.ConfirmDialog;
import app.upload.UploadDialog;
import fenralix.app.pelredor.PhotoSelectMainActivity;
import fenralix.app.pelredor.PrintSettingActivity;
import frame.FrameFlow;
import photo.db.UploadSession;

/** Cart rows of other product families ordered from the cart: the stub server holds their files. */
@RunWith(RobolectricTestRunner.class)
public class CartProductUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Runnable> background = new ArrayList<>();
    final String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");

    void idle() {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.isEmpty()) return;
            background.remove(0).run();
        }
    }

    /** The member who signs in to order. */
    String member = "tester";

    /** The signed-in member's cart opened and its order button pressed. */
    CartActivity orderAllPressed() {
        CartActivity cart = CartActivityTest.opened(LoginActivityTest.signedIn(member));
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        FrameFlow.press(cart.findViewById(R.id.btnOrderAll));
        idle();
        return cart;
    }

    /** The cart last ordered by orderAll. */
    CartActivity cart;

    /** The cart ordered (orderAllPressed) and the quotation confirmed. */
    CartActivity orderAll() {
        cart = orderAllPressed();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        idle();
        return cart;
    }

    /** The cart ordered in full (orderAll): the basket the server holds, complete, for its first row. */
    Properties uploaded() throws Exception {
        orderAll();
        UploadDialog upload = (UploadDialog) ShadowDialog.getLatestDialog();
        assertEquals("업로드가 완료 되었습니다.", ((TextView) upload.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("100%", ((TextView) upload.findViewById(R.id.txtPercentValue)).getText().toString());
        Properties held = basket();
        assertEquals("complete", held.getProperty("status"));
        assertEquals(member, held.getProperty("user_id"));
        return held;
    }

    /** The basket the server holds for the cart's first row, as it stands now (its payment line once ordered). */
    Properties basket() throws Exception {
        return basket(0);
    }

    /** The basket the server holds for the cart's row (the newest first), as it stands now. */
    Properties basket(int row) throws Exception {
        UploadSession session = new UploadSession(app).open();
        String basketNo = session.loadCartItems().get(row).basketNo;
        session.close();
        Properties held = new Properties();
        try (FileInputStream in = new FileInputStream(new File(uploads, "baskets/" + basketNo + "/basket.properties"))) {
            held.load(in);
        }
        return held;
    }

    /**
     * A photo print job put in the cart as a person makes it: the main menu's 4x6 prints, two device
     * photos tapped, the second printed twice on the settings screen, saved to the cart; its cart row.
     */
    CartItem2 printJob() throws Exception {
        return printJob("4x6");
    }

    /** The same with the second photo's size chosen on the settings screen. */
    CartItem2 printJob(String size) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(2, 600, 900);
        Activity select = FrameFlow.next(FrameFlow.menu("photo_make_4x6"), PhotoSelectMainActivity.class);
        FrameFlow.idle();
        FrameFlow.tapPhotos(select, 2);
        select.findViewById(R.id.btnNext).performClick();
        Activity settings = FrameFlow.next(select, PrintSettingActivity.class);
        LinearLayout second = (LinearLayout) ((LinearLayout) settings.findViewById(R.id.layoutList)).getChildAt(1);
        android.widget.Spinner sizes = (android.widget.Spinner) second.getChildAt(1);
        sizes.setSelection(java.util.Arrays.asList(label.SizeLabel.SIZES).indexOf(size));
        FrameFlow.idle();
        second.getChildAt(4).performClick(); // "+"
        settings.findViewById(R.id.btnSaveCart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        FrameFlow.idle();
        return FrameFlow.cart().get(0);
    }

    @Test
    public void aPhotoPrintJobOrderedFromTheCartHasItsPhotosHeldByTheServer() throws Exception {
        printJob();
        Properties held = uploaded();
        assertEquals("G", held.getProperty("book_type"));
        UploadSession session = new UploadSession(app).open(); // one order, numbered by the shop only on the order form's submission
        android.database.Cursor order = session.database.rawQuery("select order_no from ORDER_INFO", null);
        assertEquals(1, order.getCount());
        order.moveToFirst();
        assertEquals("", order.getString(0));
        order.close();
        session.close();
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        assertTrue(new File(stored, "papp_0001.png").isFile());
        assertTrue(new File(stored, "papp_0002.png").isFile());
        String print = new String(java.nio.file.Files.readAllBytes(new File(uploads, "baskets/" + held.getProperty("basket_no")
                + "/app_upload_preview_xml/print.xml").toPath()), "UTF-8"); // each photo's print size and pixels
        assertEquals(2, print.split("size=\"4x6\" width=\"600\"", -1).length - 1);
    }

    @Test
    public void aPrintJobWhosePhotoIsGoneIsReopenedInItsEditorWhenTheErrorIsConfirmed() throws Exception {
        CartItem2 job = printJob();
        new File(job.photos.get(1).filePath).delete();

        CartActivity cart = orderAll();
        ConfirmDialog error = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(R.id.txtMessage)).getText().toString().contains("원본 파일을 찾을 수 없습니다."));
        FrameFlow.press(error.findViewById(R.id.btnConfirm));
        idle();
        Intent edit = shadowOf(cart).getNextStartedActivity();
        assertEquals(fenralix.app.pelredor.PrintSettingActivity.class.getName(), edit.getComponent().getClassName());
        CartItem2 editing = fenralix.app.pelredor.PrintSettingActivity.pendingItem;
        fenralix.app.pelredor.PrintSettingActivity.pendingItem = null;
        assertEquals(job.idx, editing.idx);
    }

    @Test
    public void aPrintProductsPriceCountsInTheCartsOrderTotal() throws Exception {
        new fenralix.app.pelredor.id.IdPhotoFlowTest().aResumeIdPhotoLandsInTheCartAtItsSizesPrice(); // 6,000
        CartActivity cart = orderAllPressed();
        assertEquals("6,000원", ((TextView) cart.findViewById(R.id.txtOrderPrice)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the editor's page drawn and read back
    public void aCalendarOrderedFromTheCartHasItsPagesAndPhotosHeldByTheServer() throws Exception {
        try { // the calendar made from the design screen to the cart
            new fenralix.app.newcalendar.CalendarFlowTest().aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        UploadSession session = new UploadSession(app).open();
        calendar.CalendarProduct made = session.loadCartItems().get(0).loadCalendar(session);
        session.close();

        Properties held = uploaded();
        assertEquals("CC", held.getProperty("book_type"));
        assertEquals("CC,6x8,N,26,1,0,1", held.getProperty("product_info")); // size, pages, one calendar, one in the cart
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        String belrarel = new String(java.nio.file.Files.readAllBytes(new File(basket, "app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
        assertEquals(made.pages.size(), new File(basket, "app_upload_preview_img").list().length);
        // each page carries the calendar's size (the menu's 6x8)
        assertEquals(made.pages.size(), belrarel.split("size=\"6x8\"", -1).length - 1);
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        int photos = 0;
        for (calendar.CalendarImage photo : made.getPhotos()) {
            if (photo == null) continue;
            photos++;
            assertTrue(new File(stored, photo.id + "." + photo.getExtension()).isFile());
            assertTrue(belrarel.contains("filename=\"" + photo.id + "." + photo.getExtension() + "\"")); // placed in its slot
        }
        assertTrue(photos > 0);
        PaymentActivityTest.unpaid(this);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the editor's page drawn and read back
    public void anS8CalendarOrderedFromTheCartHasItsPagesHeldByTheServer() throws Exception {
        try { // the S8 line's mini calendar made from the design screen to the cart
            new fenralix.app.newcalendar.CalendarFlowTest().anS8CalendarMadeIntoTheCartShowsItsPrice();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Properties held = uploaded();
        assertEquals("DD", held.getProperty("book_type")); // no special code: the mini calendar's own
        assertTrue(new File(uploads, "baskets/" + held.getProperty("basket_no") + "/app_upload_preview_xml/belrarel.xml").isFile());
    }

    @Test
    public void anAiroBookOrderedFromTheCartIsHeldUnderItsCoverSizeAndPagesWithEveryPhotoPlaced() throws Exception {
        fenralix.app.airophotobook.AiroFlowTest flow = new fenralix.app.airophotobook.AiroFlowTest();
        flow.setUp(); // the 8x8 soft cover of 40 photos laid out by the shop's server, made into the cart
        try {
            flow.fortyPhotosAreLaidOutTitledPutInTheCartAndReopenedFromIt();
        } finally {
            flow.tearDown();
        }
        Properties held = uploaded();
        assertEquals("H,S,8x8,28,1,0,1", held.getProperty("product_info")); // its cover, size, pages and count
        String xml = new String(java.nio.file.Files.readAllBytes(new File(uploads, "baskets/" + held.getProperty("basket_no")
                + "/app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
        String[] stored = new File(uploads, "storage/" + held.getProperty("basket_no")).list();
        assertEquals(48, stored.length); // the 40 photos, 4 of them again on the prolog and 4 on the epilog
        for (String photo : stored) assertTrue(photo, xml.contains("filename=\"" + photo + "\""));
    }

    @Test
    public void aPhotobookOrderedFromTheCartHasItsPagesHeldByTheServer() throws Exception {
        // the 8x8 hard cover book made from the menu (two device photos placed in its first cells by the
        // photo screen), reopened by the cart row's edit and put in the cart again from its editor
        Activity edit = fenralix.app.newphotobook.IxriTraFlowTest.reopenedFromTheCart();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        edit.findViewById(R.id.btnCart).performClick();
        UploadSession session = new UploadSession(app).open();
        app.ixritra.ui.IxriTraProject made = session.loadCartItems().get(0).getIxriTra(session);
        session.close();

        Properties held = uploaded();
        assertEquals("H", held.getProperty("book_type"));
        assertEquals("H,H,8x8,26,1,0,1", held.getProperty("product_info")); // cover, size, pages, one book, one in the cart
        String kind = ((TextView) ((android.widget.LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0)
                .findViewById(R.id.txtBookType)).getText().toString();
        assertEquals("8x8하드커버 포토북 (유광 26P)", kind); // the row names the cover once, the paper and the pages
        assertEquals("23,000원", ((TextView) ((android.widget.LinearLayout) cart.findViewById(R.id.layoutList)).getChildAt(0)
                .findViewById(R.id.txtPriceValue)).getText().toString()); // the design catalog's 21,000 for 22 pages, 1,000 more per two more (26)
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        assertTrue(new File(basket, "app_upload_preview_xml/belrarel.xml").isFile());
        assertEquals(made.pageList.size(), new File(basket, "app_upload_preview_img").list().length); // one per spread
        // each photo belrarel.xml places is held under the name it gives
        String xml = new String(java.nio.file.Files.readAllBytes(new File(basket, "app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
        java.util.regex.Matcher photo = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"[^>]*ixritra-storage").matcher(xml);
        java.util.HashSet<String> names = new java.util.HashSet<>();
        while (photo.find()) {
            names.add(photo.group(1));
            assertTrue(photo.group(1), new File(uploads, "storage/" + held.getProperty("basket_no") + "/" + photo.group(1)).isFile());
        }
        assertEquals(2, names.size());
    }
}
