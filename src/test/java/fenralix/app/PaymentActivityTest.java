package fenralix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection"); // set by the flow tests whose products are ordered here
    }

    @Test
    public void aCardPaymentTheGatewayLeftUnpaidKeepsTheOrderOpenAndTheCartFull() throws Exception {
        // a print job ordered from the cart, uploaded and submitted from the order form: the card company's app
        // hands the person back for the order by the number the shop gave it
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.printJob("5x7");
        cart.uploaded();
        assertEquals("G,4x6,1,0,1,1,1|G,5x7,1,0,1,1,2", cart.basket().getProperty("product_info")); // each size and its prints
        PaymentActivity payment = returned(unpaid(cart).order.orderNo);
        assertEquals("G,4x6,1,0,1,1,1|G,5x7,1,0,1,1,2", cart.basket().getProperty("payment_info")); // the payment's lines the same
        assertEquals(1, payment.order.items.size());
        assertFalse(payment.paymentCompleted);
        WebView web = payment.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/settlement/card_result.asp"));
        UploadSession session = new UploadSession(app).open();
        Cursor row = session.database.rawQuery("select status from ORDER_INFO where idx = " + payment.order.idx, null);
        row.moveToFirst();
        assertEquals(0, row.getInt(0));
        row.close();
        assertEquals(1, session.loadCartItems().size());
        session.close();
    }

    /** The card company's app handing the person back to the shop's app for order orderNo, its settlement checked. */
    static PaymentActivity returned(String orderNo) {
        return returned(new Intent(Intent.ACTION_VIEW, Uri.parse("fenralix://paymentresult?P_OID=" + orderNo + "&P_STATUS=00")));
    }

    /** The payment opened by the address back (the app's payment return), its settlement checked. */
    static PaymentActivity returned(Intent back) {
        ArrayList<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runAll(background);
        return payment;
    }

    /**
     * The order form, loaded, as the person reaches it from the shop's order page that the cart
     * opened once uploaded: the page's button (its bridge call, run as the page's script runs it),
     * the payment it leads to found unpaid, its back button, the cancel confirmed.
     */
    static CartPaymentActivity orderForm(CartActivity cart) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened;
        while (!(opened = shadowOf(cart).getNextStartedActivity()).getComponent().getClassName().equals(PaymentActivity.class.getName()));
        PaymentActivity orderPage = Robolectric.buildActivity(PaymentActivity.class, opened).setup().get();
        String page = FileDownloader.fetchString(orderPage, shadowOf((WebView) orderPage.findViewById(R.id.webView)).getLastLoadedUrl());
        java.util.regex.Matcher button = java.util.regex.Pattern.compile("getClickData\\('([^']*)'\\)").matcher(page);
        assertTrue(page, button.find());
        orderPage.new JsBridge().getClickData(button.group(1));
        PaymentActivity payment = returned(shadowOf(orderPage).getNextStartedActivity());
        frame.FrameFlow.press(payment.findViewById(R.id.btnBack));
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent form; // the last screen started (the ones before it: the login, the cart, the shop's order page)
        while (!(form = shadowOf(payment).getNextStartedActivity()).getComponent().getClassName().equals(CartPaymentActivity.class.getName()));
        ArrayList<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        CartPaymentActivity order = Robolectric.buildActivity(CartPaymentActivity.class, form).setup().get();
        runAll(background);
        return PaymentActivityTest.form = order;
    }

    /** The order form orderForm opened last. */
    static CartPaymentActivity form;

    /** The cart ordered and uploaded, left unpaid: the name, details and price of the order form's first line. */
    public static String[] orderLine() throws Exception {
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.uploaded();
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done": the shop's order page
        View line = ((android.widget.LinearLayout) orderForm(cart.cart).findViewById(R.id.layoutList)).getChildAt(0);
        String[] shown = new String[3];
        int[] ids = {R.id.txtTitle, R.id.txtBookType, R.id.txtPriceValue};
        for (int i = 0; i < 3; i++) {
            android.widget.TextView text = line.findViewById(ids[i]); // a print job's line has no title
            shown[i] = text == null ? null : text.getText().toString();
        }
        return shown;
    }

    @Test
    public void aBigPrintIsNamedAndPricedOnTheOrderForm() throws Exception {
        new fenralix.app.bigprint.BigPrintFlowTest().aTwoPhotoDesignEndsInTheCartAsOneBigPrint();
        String[] line = orderLine();
        assertEquals("대형출력 - Two photos 12,000원", line[0] + " " + line[2]);
        assertEquals("A3 / 무광 / 297x420 mm", line[1]); // its paper, the matte paper it is printed on, the paper's size
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void stickerProductsAreNamedByTheirKindOnTheOrderForm() throws Exception {
        new fenralix.app.sticker.StickerFlowTest().eachMenuListsTheDesignsOfItsProduct();
        assertArrayEquals(new String[]{"small 틴케이스", "small / 화이트", "9,000원"}, orderLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aSlogansSheetsShowOnTheOrderForm() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the page preview is a Gallery
        fenralix.app.output.OutputFlowTest.walk("slogan_make_12x3.5", fenralix.app.output.OutputDesignSelectActivity.class,
                fenralix.app.output.OutputMakeProductActivity.class);
        frame.FrameFlow.shownRow();
        frame.FrameFlow.press(frame.FrameFlow.row.findViewById(R.id.btnCountUp));
        frame.FrameFlow.press(frame.FrameFlow.row.findViewById(R.id.btnCountUp)); // three of it
        String[] line = orderLine();
        assertEquals("종이슬로건 12x3.5(1장)/Slogan 12x3.5", line[0] + " " + line[1]); // its design's two sides printed on one sheet
        CartProductUploadTest cart = new CartProductUploadTest();
        assertEquals("NA,12x3.5,S,2,0,0,3", cart.basket().getProperty("product_info")); // its two sides, three of it
        unpaid(cart, form);
        assertEquals("NA,12x3.5,S,2,0,0,3", cart.basket().getProperty("payment_info")); // the payment's line the same
    }

    @Test
    public void aMasksShapeColourAndSizeShowOnTheOrderForm() throws Exception {
        new fenralix.app.mask.MaskFlowTest().twoPhotosInTheLayoutEndInTheCart();
        assertArrayEquals(new String[]{"KIDS", "사진 두 장 / 흰색 / 소형", "5,000원"}, orderLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // its picture read back
    public void aLongStickersSheetsShowOnTheOrderForm() throws Exception {
        fenralix.app.longsticker.LongStickerFlowTest sticker = new fenralix.app.longsticker.LongStickerFlowTest();
        sticker.realSpinner();
        try {
            sticker.aDesignWithTwoPhotosEndsInTheCart();
        } finally {
            sticker.clear();
        }
        assertArrayEquals(new String[]{"롱포토 스티커", "1장", "9,000원"}, orderLine());
        assertTrue(frame.FrameFlow.pictured(((android.widget.LinearLayout) form.findViewById(R.id.layoutList)).getChildAt(0)));
    }

    @Test
    public void aFrameIsNamedByItsKindOnTheOrderForm() throws Exception {
        new fenralix.app.newphotoframe.PhotoFrameFlowTest().aDesignWithItsPhotoLandsInTheCart();
        assertArrayEquals(new String[]{"simple_lineframe액자", "5x7", "12,000원"}, orderLine()); // the main menu's frame kind
    }

    /** The picture of the order form's line index. */
    static android.graphics.Bitmap picture(int index) {
        View line = ((android.widget.LinearLayout) form.findViewById(R.id.layoutList)).getChildAt(index);
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) line.findViewById(R.id.imgBookPhoto)).getDrawable()).getBitmap();
    }

    /** The cart's one product ordered: its line, pictured as its cart row is, the form's product total its price. */
    static String[] picturedLine() throws Exception {
        String[] line = orderLine();
        assertTrue(frame.FrameFlow.pictured(((android.widget.LinearLayout) form.findViewById(R.id.layoutList)).getChildAt(0)));
        assertEquals(line[2], form.productPriceView.getText().toString());
        return line;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aMetalFrameShowsItsSizeAndDesignOnTheOrderForm() throws Exception {
        new fenralix.app.metalframe.MetalFrameFlowTest().aDesignWithItsPhotosLandsInTheCartAtItsListedPrice();
        assertArrayEquals(new String[]{"메탈액자 8x10", "Oak", "22,000원"}, picturedLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aMatFrameIsNamedByTheFrameChosenOnTheOrderForm() throws Exception {
        fenralix.app.photoframe.PhotoFrameSelectActivity select = fenralix.app.newphotoframe.PhotoFrameFlowTest.framesOfItsSize("frame_mat_make");
        frame.FrameFlow.press(select.findViewById(R.id.btnGoNextPage)); // the second frame of the size
        frame.FrameFlow.press(select.findViewById(R.id.btnNext));
        assertArrayEquals(new String[]{"6x8 inch", "매트액자 > flower", "27,000원"}, picturedLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aCalendarShowsItsPictureOnTheOrderForm() throws Exception {
        new fenralix.app.newcalendar.CalendarFlowTest().aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart();
        assertArrayEquals(new String[]{"탁상 슬림", "탁상 슬림 (유광)", "11,000원"}, picturedLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void photoCardsShowTheirPictureOnTheOrderForm() throws Exception {
        new fenralix.app.photocard.PhotoCardFlowTest().aOnePhotoDesignLandsInTheCart();
        secondSet("photocard_make_3x5", fenralix.app.photocard.PhotocardOptionActivity.class, 0, 1, fenralix.app.photocard.PhotoCardMakeProductActivity.class);
        assertArrayEquals(new String[]{"포토카드", "17장 / 무광", "8,000원"}, orderLine());
        assertEquals("NF,3x5,S,17,0,0,1", new CartProductUploadTest().basket().getProperty("product_info")); // its 17 cards, as the line reads
        assertTrue(DevicePhotos.shows(picture(0), 3)); // each set its own picture
        assertTrue(DevicePhotos.shows(picture(1), 2));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void transparentCardsShowTheirPictureOnTheOrderForm() throws Exception {
        new fenralix.app.transparentphotocard.TransparentPhotoCardFlowTest().aTwoPhotoDesignLandsInTheCart();
        secondSet("transparency_card_make", fenralix.app.transparentphotocard.TransparentPhotoCardOptionActivity.class, 2, 2, fenralix.app.transparentphotocard.CardMakeProductActivity.class);
        assertArrayEquals(new String[]{"투명포토카드", "17장", "22,000원"}, orderLine());
        assertTrue(DevicePhotos.shows(picture(0), 3)); // each set its own picture
        assertFalse(DevicePhotos.shows(picture(1), 3));
    }

    /** A photo taken since, and a second set of the design (the option screen's design-th) on it, made from the menu into the cart. */
    static void secondSet(String menuId, Class<? extends frame.FrameDesignSelectBase> optionScreen, int design, int photos,
            Class<? extends android.app.Activity> makeScreen) throws Exception {
        frame.FrameFlow.addPhotos(3);
        frame.FrameDesignSelectBase options = frame.FrameFlow.next(frame.FrameFlow.menu(menuId), optionScreen);
        frame.FrameFlow.tapDesign(options, design);
        frame.FrameFlow.pickPhotos(options, photos);
        frame.FrameFlow.press(frame.FrameFlow.next(options, makeScreen).findViewById(R.id.btnCart));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void anAluminumFrameShowsItsSizeAndPriceOnTheOrderForm() throws Exception {
        new fenralix.app.aluminum.AluminumFrameFlowTest().aLandscapeDesignWithItsPhotoLandsInTheCart();
        assertArrayEquals(new String[]{"알루미늄액자", "8x10 / Aluminum 8x10", "25,000원"}, picturedLine()); // its size and the design's name for it; its price in the frame list
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aFourCutShowsItsStripOnTheOrderForm() throws Exception {
        new fenralix.app.fourcut.FourCutFlowTest().aDesignAndFourPhotosLandInTheCart();
        assertArrayEquals(new String[]{"인생컷", "Hearts/무광", "12,000원"}, picturedLine());
        assertTrue(DevicePhotos.shows(picture(0), 1)); // the strip in its own colours
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aPhotobookShowsItsPictureOnTheOrderForm() throws Exception {
        fenralix.app.airophotobook.AiroFlowTest book = new fenralix.app.airophotobook.AiroFlowTest();
        book.setUp();
        try {
            book.fortyPhotosAreLaidOutTitledPutInTheCartAndReopenedFromIt();
        } finally {
            book.tearDown();
        }
        assertArrayEquals(new String[]{"Summer", "8x8소프트커버 포토북 (유광 28P)", "20,000원"}, bookLine());
    }

    /** The cart's one book, pictured in its row (the cart opened from the main screen) as on the order form, where its line reads as its row; the line. */
    static String[] bookLine() throws Exception {
        String[] row = frame.FrameFlow.shownRow();
        assertTrue(frame.FrameFlow.pictured(frame.FrameFlow.row));
        assertArrayEquals(row, picturedLine());
        return row;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aPhotobookOfADesignShowsItsPictureTitleAndPaperOnTheOrderForm() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as the flow test has it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        StoragePaths.externalRootDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        frame.FrameFlow.addPhotos(2, 2000, 1500);
        frame.FrameFlow.press(fenralix.app.newphotobook.IxriTraFlowTest.made().findViewById(R.id.btnCart));
        assertArrayEquals(new String[]{"Spring Days", "8x8하드커버 포토북 (유광 22P)", "21,000원"}, bookLine()); // the design's name as its title
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aSimpleBookShowsItsPictureAndStandOnTheOrderForm() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as the flow test's @Before
        new fenralix.app.dicabook.DicaBookFlowTest().aDesignPickedForThe5x7SimpleBookLandsInTheCartAsADicaBook();
        assertArrayEquals(new String[]{"심플북", "5x7 / 거치대", "14,000원"}, bookLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aKidsBookShowsItsPictureAndTitleOnTheOrderForm() throws Exception {
        new fenralix.app.kidsgom.KidsBookFlowTest().postsOfTheKidsAppPickedFromTheMenuEndInTheCartAsAKidsBook();
        assertArrayEquals(new String[]{"키즈곰곰북", "8x8소프트커버 키즈곰곰북 (24P)", "18,000원"}, bookLine());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void anInstagramBookShowsItsPictureAndNameOnTheOrderForm() throws Exception {
        new fenralix.app.mivavex.MivaVexFlowTest().postsOfMarchInTheHardCoverThemeBookEndInTheCart();
        frame.FrameFlow.shownRow();
        assertTrue(frame.FrameFlow.pictured(frame.FrameFlow.row));
        assertArrayEquals(new String[]{"Daily Feed", "8×6 하드커버 (유광/24p)", "21,000원"}, picturedLine()); // titled by the theme's name
    }

    static void runAll(ArrayList<Runnable> background) {
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((android.widget.EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void theOrderFormLeftAndReturnedToIsPaidFromThePayMethodScreenAndLeftUnpaid() throws Exception {
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.printJob();
        cart.uploaded();
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done": the shop's order page
        CartPaymentActivity form = orderForm(cart.cart);
        View line = ((android.widget.LinearLayout) form.findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("4x6   - 3장", ((android.widget.TextView) line.findViewById(R.id.txtPriceValue)).getText().toString()); // sizes and counts
        PaymentActivity payment = unpaid(cart, form);

        UploadSession session = new UploadSession(app).open(); // the one order, numbered by the server, paid by card
        Cursor row = session.database.rawQuery("select order_no, paymethod, username from ORDER_INFO", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(payment.order.orderNo, row.getString(0));
        assertEquals(1, row.getInt(1));
        assertEquals("김민지", row.getString(2));
        row.close();
        session.close();
        assertFalse(payment.paymentCompleted);
        // the member's order list shows the order with its amount (4x6, three prints, and the delivery) and state
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View listed = list.orderListView.getAdapter().getView(0, null, list.orderListView);
        assertEquals(payment.order.orderNo, ((android.widget.TextView) listed.findViewById(R.id.txtOrderNo)).getText().toString());
        assertEquals("3750", ((android.widget.TextView) listed.findViewById(R.id.txtOrderPrice)).getText().toString());
        assertEquals("unpaid", ((android.widget.TextView) listed.findViewById(R.id.txtOrderState)).getText().toString());
    }

    @Test
    public void anOrderOfThreeItemsOpensItsPageFromTheOrderList() throws Exception {
        for (int i = 0; i < 3; i++) CartActivityTest.accessory(); // three of the shop page's accessory
        CartProductUploadTest cart = new CartProductUploadTest();
        cart.uploaded();
        unpaid(cart);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        frame.FrameFlow.assertOnScreen(list.orderListView.getChildAt(0));
        frame.FrameFlow.tap(list.orderListView, list.orderListView.getChildAt(0));
        frame.FrameFlow.idle();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String page = FileDownloader.fetchString(detail, shadowOf(detail.webView).getLastLoadedUrl());
        assertTrue("the order's page answers", page != null);
        assertEquals(page, 3, page.split("Product: Phone strap").length - 1);
    }

    /**
     * The cart's order, uploaded, taken on from the upload's "done" as a person goes: the shop's
     * order page, the order form (left for the delivery details and back), the card chosen on the
     * pay-method screen, to the payment the shop leaves unpaid. The shop holds the order with the
     * form's total and the post code typed, and its page states that total.
     */
    static PaymentActivity unpaid(CartProductUploadTest cart) throws Exception {
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done": the shop's order page
        return unpaid(cart, orderForm(cart.cart));
    }

    /** The same from the order form on. */
    static PaymentActivity unpaid(CartProductUploadTest cart, CartPaymentActivity order) throws Exception {
        ArrayList<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // left for the delivery details and back to the form
        order.onBackPressed();
        DeliveryInfoInputActivity details = Robolectric.buildActivity(DeliveryInfoInputActivity.class,
                shadowOf(order).getNextStartedActivity()).setup().get();
        type(details, R.id.editOrderName, "김민지");
        type(details, R.id.editOrderPhone1, "010");
        type(details, R.id.editOrderPhone2, "1234");
        type(details, R.id.editOrderPhone3, "5678");
        type(details, R.id.editPost, "04524");
        type(details, R.id.editAddress, "서울시 중구 세종대로 1");
        frame.FrameFlow.press(details.findViewById(R.id.chkSameAsOrderer));
        frame.FrameFlow.press(details.findViewById(R.id.btnNext));
        order = Robolectric.buildActivity(CartPaymentActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        runAll(background);
        frame.FrameFlow.press(order.findViewById(R.id.imageParcel));
        String total = order.totalPriceView.getText().toString().replaceAll("[^0-9]", "");
        frame.FrameFlow.press(order.findViewById(R.id.btnNext));
        PayMethodActivity methods = Robolectric.buildActivity(PayMethodActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
        runAll(background);
        frame.FrameFlow.press(methods.findViewById(R.id.layoutCreditCard));
        frame.FrameFlow.press(methods.findViewById(R.id.chkAgree));
        frame.FrameFlow.press(methods.findViewById(R.id.btnPay));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(methods).getNextStartedActivity()).setup().get();
        runAll(background);

        // the shop holds the order submitted for payment, and its page tells its amount and that it is not paid
        String page = shadowOf((WebView) payment.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(payment.order.orderNo) && page.contains(total + " won: unpaid"));
        java.util.Properties held = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new java.io.File(cart.uploads, "orders/" + payment.order.orderNo + ".properties"))) {
            held.load(in);
        }
        assertEquals(total, held.getProperty("settlement_subtraction_price"));
        assertEquals("04524-", held.getProperty("post")); // the form's one post-code field
        return payment;
    }
}
