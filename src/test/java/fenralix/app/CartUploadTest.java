package fenralix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.UploadDialog;
import photo.db.UploadSession;

/** The cart's order button: its items go up to the shop's server (the stub server), then payment opens. */
@RunWith(RobolectricTestRunner.class)
public class CartUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The cart's order steps (CartProductUploadTest's), shared with the product families below. */
    private final CartProductUploadTest upload = new CartProductUploadTest();
    private final String uploads = upload.uploads;

    @Test
    public void anAccessoryOrderedFromTheCartIsHeldByTheServerThenPaymentOpens() throws Exception {
        CartActivityTest.accessory();
        Properties held = upload.uploaded();
        assertEquals("ACC01", held.getProperty("book_type"));

        UploadDialog done = (UploadDialog) ShadowDialog.getLatestDialog();
        frame.FrameFlow.press(done.findViewById(R.id.btnConfirm));
        upload.idle();
        Intent pay = shadowOf(upload.cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("loadUrl").contains("?basket_no=" + held.getProperty("basket_no") + "&user_id=tester"));
    }

    @Test
    public void anItemTheServerGivesNoBasketShowsTheErrorAndStaysInTheCart() {
        UploadSession session = new UploadSession(app).open(); // a row with no product code, which the shop's page never sends
        session.seed();
        session.addManualCart(2000L, 12500, 0, "x^y^z^^0,0,0,0,0,0,0^1, red");
        session.close();
        upload.orderAll();

        ConfirmDialog error = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(R.id.txtMessage)).getText().toString().contains("장바구니번호를 받지 못했습니다."));
        frame.FrameFlow.press(error.findViewById(R.id.btnCancel));
        upload.idle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UploadDialog && d.isShowing()));
        session = new UploadSession(app).open();
        CartItem2 item = session.loadCartItems().get(0);
        session.close();
        assertEquals(0, item.status);
        assertTrue(item.basketNo == null || item.basketNo.isEmpty());
    }

    @Test
    public void anItemTheServerGivesNoBasketStaysInTheCartWhenTheErrorIsConfirmed() {
        UploadSession session = new UploadSession(app).open(); // the row above: a shop page row, which no editor opens
        session.seed();
        session.addManualCart(2000L, 12500, 0, "x^y^z^^0,0,0,0,0,0,0^1, red");
        session.close();
        upload.orderAll();

        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        upload.idle();
        assertFalse(upload.cart.isFinishing());
        session = new UploadSession(app).open();
        assertEquals(1, session.loadCartItems().size());
        session.close();
    }

    // Product families ordered from the cart: each row made by its own flow test first.

    @Before
    public void storageOfThisRun() { // the folders the main screen moves to at start, for this test's device
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        StoragePaths.migrateStorage(app);
    }

    private static float number(org.w3c.dom.Element element, String name) {
        return Float.parseFloat(element.getAttribute(name));
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aDesignIdOrderedFromTheCartHasItsPhotoHeldUnderItsIdAndNamedSoInItsPages() throws Exception {
        try { // the design ID made from the menu to the cart
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            new fenralix.app.output.OutputFlowTest().aDesignIdWithOnePhotoEndsInTheCart();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        UploadSession session = new UploadSession(app).open();
        product.ActionItem made = session.loadCartItems().get(0).getActionItem(session);
        session.close();
        String photo = made.getPhotos().get(0).id + "." + made.getPhotos().get(0).getExtension().toLowerCase();

        Properties held = upload.uploaded();
        assertEquals("G", held.getProperty("book_type")); // a design ID's code; other outputs go as "NA"
        assertEquals("G,did3x4,MP,0,0,1,1", held.getProperty("product_info")); // its size, matte paper, one page, one in the cart
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        assertTrue(read(new File(basket, "app_upload_preview_xml/belrarel.xml")).contains("filename=\"" + photo + "\""));
        assertEquals(1, new File(basket, "app_upload_preview_img").list().length);
        assertTrue(DevicePhotos.shows(new File(basket, "app_upload_preview_img").listFiles()[0].getPath(), 1)); // the page drawn with the photo
        assertTrue(new File(uploads, "storage/" + held.getProperty("basket_no") + "/" + photo).isFile());
        PaymentActivityTest.unpaid(upload);
        assertEquals("G,did3x4,MP,0,0,1,1", upload.basket().getProperty("payment_info")); // the payment's line the same
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aPhoneCaseOrderedFromTheCartHasItsPreviewsDelegateAndPhotosHeldByTheServer() throws Exception {
        new fenralix.app.cydavan.PhoneCaseFlowTest().aTwoPhotoHardCaseLandsInTheCart();

        Properties held = upload.uploaded();
        assertEquals("UU", held.getProperty("book_type"));
        assertEquals("UU,s5,화이트,1,0,0,1", held.getProperty("product_info")); // the phone, the colour its case layout names
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        assertTrue(new File(basket, "app_upload_preview_xml/belrarel.xml").isFile());
        assertEquals(2, new File(basket, "app_upload_preview_img").list().length); // one per photo of the case
        String picture = new File(basket, "app_upload_delegate_img/delegate_img.jpg").getPath(); // the case's picture, at its layout's size
        assertEquals(760, android.graphics.BitmapFactory.decodeFile(picture).getHeight());
        assertTrue(DevicePhotos.shows(picture, 3) && DevicePhotos.shows(picture, 2)); // both photos picked, one above the other
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        assertTrue(new File(stored, "pc_0000.png").isFile());
        assertTrue(new File(stored, "pc_0001.png").isFile());
    }

    @Test
    public void aPolaroidPrintOrderedFromTheCartHasItsDesignFilledWithThePhotosTheServerHolds() throws Exception {
        // the print screens' rows (ID photo, polaroid, wallet, square, partition) share one upload branch
        new fenralix.app.pelredor.polaroid.PolaroidFlowTest().aTwoPhotoOriginalPolaroidLandsInTheCart();
        printHeld("pp_0000.png", "pp_0001.png");
    }

    @Test
    public void aPolaroidSavedAgainFromTheCartHasThePhotoEditedThereCoveringItsFrame() throws Exception {
        fenralix.app.pelredor.polaroid.PolaroidFlowTest.editedFromTheCart(); // its first photo applied in 사진 편집
        File basket = new File(uploads, "baskets/" + upload.uploaded().getProperty("basket_no"));
        org.w3c.dom.Element frame = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml")).getElementsByTagName("imageFrame").item(0);
        org.w3c.dom.Element image = (org.w3c.dom.Element) frame.getElementsByTagName("image").item(0);
        assertTrue(number(image, "x") <= number(frame, "x") && number(image, "x") + number(image, "width") >= number(frame, "x") + number(frame, "width"));
        assertTrue(number(image, "y") <= number(frame, "y") && number(image, "y") + number(image, "height") >= number(frame, "y") + number(frame, "height"));
    }

    @Test
    public void aWalletPrintOrderedFromTheCartHasItsDesignFilledWithItsPhotos() throws Exception {
        new fenralix.app.pelredor.wallet.WalletFlowTest().aTwoFrameWalletPrintLandsInTheCart(); // design wallet_four
        printHeld("pp_0000.png", "pp_0001.png");
    }

    @Test
    public void aWalletPrintWithATurnedPhotoIsPrintedTurnedOverItsFrame() throws Exception {
        fenralix.app.pelredor.wallet.WalletFlowTest.madeWithItsFirstPhotoTurned();
        turnedOver(printFrame(), 600, 800);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the photos' top bands drawn and read back
    public void aFourCutPhotoOfPhotosTheirFilesSayAreTurnedIsPrintedTurnedOverItsCuts() throws Exception {
        frame.FrameFlow.addPhotos(4, 600, 800);
        for (int i = 1; i <= 4; i++) DevicePhotos.turned(app, i); // a phone's camera stored them 600x800, to be shown turned 800x600
        android.graphics.Bitmap cut = fenralix.app.fourcut.FourCutFlowTest.madeOfTheDevicesPhotos();
        // the four-cut screen showed the first photo upright: wide, its top band at the top
        assertTrue(cut.getWidth() > cut.getHeight());
        assertEquals(android.graphics.Color.BLACK, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 20));
        assertNotEquals(android.graphics.Color.BLACK, cut.getPixel(cut.getWidth() / 2, cut.getHeight() * 19 / 20));
        turnedOver(printFrame(), 600, 800);
    }

    @Test
    public void aSquarePrintOrderedFromTheCartHasItsDesignFilledWithItsPhoto() throws Exception {
        new fenralix.app.pelredor.square.SquarePrintFlowTest().aTwelveInchDesignWithItsPhotoLandsInTheCart();
        printHeld("pp_0000.png");
    }

    @Test
    public void aPartitionPrintOrderedFromTheCartHasItsDesignFilledWithItsPhotos() throws Exception {
        new fenralix.app.pelredor.partition.PartitionPrintFlowTest().aDesignWithItsTwoPhotosLandsInTheCart();
        printHeld("pp_0000.png", "pp_0001.png");
    }

    @Test
    public void anIdPhotoOrderedFromTheCartHasItsDesignFilledWithItsPhoto() throws Exception {
        new fenralix.app.pelredor.id.IdPhotoFlowTest().aResumeIdPhotoLandsInTheCartAtItsSizesPrice(); // its design written by the exporter
        assertEquals(1.2f, printHeld("pp_0000.png"), 0.01); // the photo as the person zoomed it in the editor
        org.w3c.dom.Element image = (org.w3c.dom.Element) printFrame().getElementsByTagName("image").item(0);
        assertEquals(600f / 800, number(image, "width") / number(image, "height"), 0.001); // its proportions kept through each 적용
        assertEquals("G,id_2,0,0,0,0,1", upload.basket().getProperty("product_info")); // its size, no correction, matte paper, one in the cart
        PaymentActivityTest.unpaid(upload);
        assertEquals("G,id_2,0,0,0,0,1", upload.basket().getProperty("payment_info")); // the payment's line the same
    }

    @Test
    public void anIdPhotoTurnedAndSavedAgainFromTheCartIsPrintedTurnedOverItsFrame() throws Exception {
        fenralix.app.pelredor.id.IdPhotoFlowTest.turnedFromTheCart(); // its 600x800 photo turned in 사진 편집, saved again by 편집
        turnedOver(printFrame(), 600, 800);
    }

    /**
     * The photo of a design's frame, a fileWidth x fileHeight file, is named at its file's sides and turned 90°, as the person
     * turned it in 사진 편집 or its file says, its sides swapped (within the editor's frame rounding), and covers the frame.
     */
    private static void turnedOver(org.w3c.dom.Element frame, int fileWidth, int fileHeight) {
        org.w3c.dom.Element image = (org.w3c.dom.Element) frame.getElementsByTagName("image").item(0);
        assertEquals(fileWidth + "x" + fileHeight, image.getAttribute("src-width") + "x" + image.getAttribute("src-height"));
        assertEquals("rotate90", image.getAttribute("rotate-flip"));
        assertEquals((float) fileHeight / fileWidth, number(image, "width") / number(image, "height"), 0.02);
        assertTrue(number(image, "x") <= number(frame, "x") && number(image, "x") + number(image, "width") >= number(frame, "x") + number(frame, "width"));
        assertTrue(number(image, "y") <= number(frame, "y") && number(image, "y") + number(image, "height") >= number(frame, "y") + number(frame, "height"));
    }

    /** The first frame of the print row's design as the server holds it, the row ordered. */
    private org.w3c.dom.Element printFrame() throws Exception {
        File basket = new File(uploads, "baskets/" + upload.uploaded().getProperty("basket_no"));
        return (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml")).getElementsByTagName("imageFrame").item(0);
    }

    /**
     * The print row ordered: the server holds its design (belrarel.xml) filled with photos, a preview each, and the photos;
     * each photo unstretched over its frame, centred on it as the crop fitted to the frame is; gives the first
     * photo's width over its frame's.
     */
    private float printHeld(String... photos) throws Exception {
        Properties held = upload.uploaded();
        assertEquals("G", held.getProperty("book_type"));
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        String pages = read(new File(basket, "app_upload_preview_xml/belrarel.xml"));
        org.w3c.dom.NodeList frames = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml")).getElementsByTagName("imageFrame");
        for (int i = 0; i < frames.getLength(); i++) {
            centred((org.w3c.dom.Element) frames.item(i));
        }
        assertEquals(photos.length, new File(basket, "app_upload_preview_img").list().length);
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        for (String photo : photos) {
            assertTrue(pages.contains("filename=\"" + photo + "\""));
            assertTrue(new File(stored, photo).isFile());
        }
        return centred((org.w3c.dom.Element) frames.item(0));
    }

    /** The photo of a design's frame is unstretched over it, centred on it as the crop fitted to the frame is (to a pixel of the editor's crop); gives its width over the frame's. */
    static float centred(org.w3c.dom.Element frame) {
        org.w3c.dom.Element image = (org.w3c.dom.Element) frame.getElementsByTagName("image").item(0);
        float width = number(image, "width"), height = number(image, "height");
        assertEquals(number(image, "src-width") / number(image, "src-height"), width / height, 0.01);
        float pixel = Math.max(number(frame, "width"), number(frame, "height")) / 300; // a pixel of the editor's frame on a phone, where a crop is made
        assertEquals(number(frame, "x") + number(frame, "width") / 2, number(image, "x") + width / 2, pixel);
        assertEquals(number(frame, "y") + number(frame, "height") / 2, number(image, "y") + height / 2, pixel);
        assertTrue(width >= number(frame, "width") - 0.5 && height >= number(frame, "height") - 0.5);
        return width / number(frame, "width");
    }

    @Test
    public void aTransparentPhotoCardOrderedFromTheCartHasItsLayoutPreviewAndPhotosHeldByTheServer() throws Exception {
        new fenralix.app.transparentphotocard.TransparentPhotoCardFlowTest().aTwoPhotoDesignLandsInTheCart();
        UploadSession session = new UploadSession(app).open();
        card.UploadPlan made = session.loadCartItems().get(0).getPlan(session);
        session.close();

        Properties held = upload.uploaded();
        assertEquals("ND", held.getProperty("book_type"));
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        String pages = read(new File(basket, "app_upload_preview_xml/belrarel.xml"));
        assertEquals(1, new File(basket, "app_upload_preview_img").list().length); // one card page
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        for (ImageItem photo : made.images) {
            String name = photo.id + "." + photo.getExtension().toLowerCase();
            assertTrue(pages.contains("filename=\"" + name + "\""));
            assertTrue(new File(stored, name).isFile());
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the pack's cards read back
    public void aPhotoPackOrderedFromTheCartHasItsTemplatePagesPreviewsAndPhotosHeldByTheServer() throws Exception {
        try { // the soft-cover pack made from the menu to the cart, and its copy: the first row, whose basket is read
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            new fenralix.app.photopack.PhotoPackFlowTest().aThemeWithItsTwoPhotosLandsInTheCartAsAPhotoPack();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }

        Properties held = upload.uploaded();
        assertEquals("UT", held.getProperty("book_type"));
        assertEquals("UT,S,9x12,4,0,0,1", held.getProperty("product_info")); // cover, size, a front and back per card, one in the cart
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        String pages = read(new File(basket, "app_upload_preview_xml/belrarel.xml"));
        // the template's cover and inner cover, then a front (with its photo) and a back per card of the two-photo theme
        assertTrue(pages.contains("<book count=\"6\">"));
        assertEquals(6, new File(basket, "app_upload_preview_img").list().length); // one preview per page
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        for (String photo : new String[] {"pp_0000.png", "pp_0001.png"}) {
            assertTrue(pages.contains("filename=\"" + photo + "\""));
            assertTrue(new File(stored, photo).isFile());
        }
        org.w3c.dom.NodeList frames = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml")).getElementsByTagName("imageFrame");
        turnedOver((org.w3c.dom.Element) frames.item(0), 1100, 1400); // the first card's photo, turned in 사진 편집 as it stood
        org.w3c.dom.Element frame = (org.w3c.dom.Element) frames.item(1), image = (org.w3c.dom.Element) frame.getElementsByTagName("image").item(0);
        assertEquals("rotate90", image.getAttribute("rotate-flip")); // as the person turned it in 사진 편집
        assertEquals("1100x1400", image.getAttribute("src-width") + "x" + image.getAttribute("src-height")); // the file's sides
        assertEquals(1400f / 1100, number(image, "width") / number(image, "height"), 0.02); // the 1100x1400 photo unstretched, its sides swapped
        assertTrue(number(image, "x") <= number(frame, "x") && number(image, "x") + number(image, "width") >= number(frame, "x") + number(frame, "width"));
        assertEquals(1.2f, number(image, "height") / number(frame, "height"), 0.01); // as the person zoomed it in 사진 편집
        PaymentActivityTest.unpaid(upload);
        assertEquals("UT,S,9x12,4,0,0,1", upload.basket().getProperty("payment_info")); // the payment's line names its size as the upload does
    }

    @Test
    public void aShopPageItemIsListedUnderItsNameAndPriceAndOrderedToTheUnpaidPayment() throws Exception {
        // the shop page's keyring KEY01, made on the page (its basket asked of the shop as the page does), two in mirror
        String basketNo = new org.json.JSONObject(FileDownloader.fetchString(app,
                "https://app100.printorder.example//api/order.no.class.asp?mode=app_basket_no&book_type=KEY01")).getString("basket_no");
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        frame.FrameFlow.menu("html5_to_basket^" + basketNo + "^1^KEY01^KR,KEY01,1,1,0,0,0^KEYC01, mirror^KEY01-1^x^"
                + "https://app.pelredor.example/download/keyring/KEY01.png^2");
        Properties held = upload.uploaded();
        android.view.View row = ((android.widget.LinearLayout) upload.cart.findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("Acrylic keyring", CartActivityTest.shown(row, R.id.txtTitle)); // the shop's name, option and price of KEY01
        assertEquals("Mirror", CartActivityTest.shown(row, R.id.txtBookType));
        assertEquals("19,000원", CartActivityTest.shown(row, R.id.txtPriceValue));
        assertEquals(basketNo, held.getProperty("basket_no"));
        assertEquals("KEY01", held.getProperty("book_type"));
        PaymentActivityTest.unpaid(upload);
        row = ((android.widget.LinearLayout) PaymentActivityTest.form.findViewById(R.id.layoutList)).getChildAt(0); // its order-form line
        assertEquals("Acrylic keyring Mirror 19,000원", CartActivityTest.shown(row, R.id.txtTitle) + " "
                + CartActivityTest.shown(row, R.id.txtBookType) + " " + CartActivityTest.shown(row, R.id.txtPriceValue));
        while (shadowOf(upload.cart).getNextStartedActivity() != null) {
            // the screens the order opened
        }
        frame.FrameFlow.press(((android.widget.LinearLayout) upload.cart.findViewById(R.id.layoutList)).getChildAt(0).findViewById(R.id.btnEditBook));
        MainHomeActivity edit = org.robolectric.Robolectric.buildActivity(MainHomeActivity.class, shadowOf(upload.cart).getNextStartedActivity()).setup().get();
        String page = shadowOf(edit.webView).getLastLoadedUrl(); // 편집: the shop's page of the item, which saves it back through the page bridge
        assertTrue(page, page.endsWith("/service_s7/pcms/app.process.asp?mode=update&book_type=KEY01&book_order_no=" + basketNo + "&book_server=1"));
        assertTrue(FileDownloader.fetchString(app, page).contains("getClickData('html5_to_basket^" + basketNo + "^1^KEY01^"));
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        edit.jsBridge.getClickData("html5_to_basket^" + basketNo + "^1^KEY01^KR,KEY01,1,1,0,0,0^KEY01, clear^KEY01-1^x^"
                + "https://app.pelredor.example/download/keyring/KEY01.png^3"); // its Save, another option and three
        CartActivity cart = org.robolectric.Robolectric.buildActivity(CartActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        assertArrayEquals(new String[]{"Acrylic keyring", "Clear", "24,000원"}, frame.FrameFlow.shownRow(cart));
        assertEquals(1, ((android.widget.LinearLayout) cart.findViewById(R.id.layoutList)).getChildCount()); // the row edited, not a new one
    }
}
