package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Frames, big prints and four-cut photos made through their screens and ordered from the cart: the
 * stub server holds each basket, complete, with the files its upload branch sends.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameUploadTest {
    private final CartProductUploadTest upload = new CartProductUploadTest();
    private final String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");

    @After
    public void clearSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    /**
     * The cart's row uploaded (CartProductUploadTest.uploaded): the server holds it under bookType, with
     * its belrarel.xml, its delegate picture, previews page previews and one stored file per photo.
     * Its basket's folder.
     */
    File assertHeld(String bookType, int previews, int photos) throws Exception {
        Properties held = upload.uploaded();
        assertEquals(bookType, held.getProperty("book_type"));
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        assertTrue(new File(basket, "app_upload_preview_xml/belrarel.xml").isFile());
        assertTrue(new File(basket, "app_upload_delegate_img/delegate_img.jpg").isFile());
        assertEquals(previews, count(new File(basket, "app_upload_preview_img")));
        assertEquals(photos, count(new File(uploads, "storage/" + held.getProperty("basket_no"))));
        return basket;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // its picture drawn and read back
    public void aMetalFrameOrderedFromTheCartHasItsPhotosAndPreviewHeldByTheServer() throws Exception {
        new fenralix.app.metalframe.MetalFrameFlowTest().aDesignWithItsPhotosLandsInTheCartAtItsListedPrice();
        File basket = assertHeld("YA", 2, 2); // a preview per photo
        org.w3c.dom.NodeList frames = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml")).getElementsByTagName("imageFrame");
        assertEquals(2, frames.getLength());
        for (int i = 0; i < 2; i++) CartUploadTest.centred((org.w3c.dom.Element) frames.item(i)); // each photo placed over its frame
    }

    @Test
    public void aPhotoFrameOrderedFromTheCartIsHeldUnderItsFrameKind() throws Exception {
        new fenralix.app.newphotoframe.PhotoFrameFlowTest().aDesignWithItsPhotoLandsInTheCart();
        assertHeld("simple_lineframe", 0, 1); // product 1 of the menu; its branch sends the delegate only
        assertEquals("simple_lineframe,5x7,H,1,0,0,1", upload.basket().getProperty("product_info")); // its kind and size
        fenralix.app.PaymentActivityTest.unpaid(upload);
        assertEquals("simple_lineframe,5x7,H,1,0,0,1", upload.basket().getProperty("payment_info"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void anOlderPhotoFrameOrderedFromTheCartHasItsPhotoPlacedInItsFrameHeldByTheServer() throws Exception {
        new fenralix.app.newphotoframe.PhotoFrameFlowTest().anOwnPhotoInAFrameOfItsSizeLandsInTheCart(); // 4x6 frame, a PNG photo
        Properties held = upload.uploaded();
        assertEquals("I", held.getProperty("book_type"));
        File basket = new File(uploads, "baskets/" + held.getProperty("basket_no"));
        assertTrue(new File(basket, "app_upload_delegate_img/delegate_img.jpg").isFile());
        String photo = new String(java.nio.file.Files.readAllBytes(new File(basket, "app_upload_preview_xml/photo.xml").toPath()), "UTF-8");
        assertTrue(photo, photo.contains("skin='4x6_a_height.xml'") && photo.contains(held.getProperty("basket_no") + "papp_0001.png]]></source>"));
        // the photo's place as 사진 편집 left it: turned twice (900x1300 upright, so 540x780) at the window's right edge, covering the window (60,60 480x780)
        java.util.regex.Matcher rect = java.util.regex.Pattern.compile("<rect x='([^']*)' y='([^']*)' width='([^']*)' height='([^']*)' angle='[^']*' />\\s*<effect rotateflip='rotate180'").matcher(photo);
        assertTrue(photo, rect.find());
        float[] expected = {0, 60, 540, 780};
        for (int i = 0; i < 4; i++) assertEquals(photo, expected[i], Float.parseFloat(rect.group(i + 1)), 0.5f);
        assertTrue(new File(uploads, "storage/" + held.getProperty("basket_no") + "/papp_0001.png").isFile());
        // the delegate picture: the photo inside the frame's window
        java.awt.image.BufferedImage delegate = javax.imageio.ImageIO.read(new File(basket, "app_upload_delegate_img/delegate_img.jpg"));
        assertEquals(0xFF5078C8, delegate.getRGB(300, 450));
        // its picture in the cart's row and on the order form's line
        assertTrue(frame.FrameFlow.pictured(((android.widget.LinearLayout) upload.cart.findViewById(R.id.layoutList)).getChildAt(0)));
        frame.FrameFlow.press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done"
        assertTrue(frame.FrameFlow.pictured(((android.widget.LinearLayout) PaymentActivityTest.orderForm(upload.cart).findViewById(R.id.layoutList)).getChildAt(0)));
    }

    @Test
    public void aNote9CaseOrderedFromTheCartHasItsPhotoAndLayoutHeldByTheServer() throws Exception {
        new fenralix.app.cydavan.PhoneCaseFlowTest().aNote9CaseWithItsPhotoLandsInTheCart();
        assertHeld("UU", 1, 1);
    }

    @Test
    public void anAluminumFrameOrderedFromTheCartHasItsPhotoAndPreviewHeldByTheServer() throws Exception {
        new fenralix.app.aluminum.AluminumFrameFlowTest().aLandscapeDesignWithItsPhotoLandsInTheCart();
        assertHeld("LB", 1, 1);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aDiagonalFrameOrderedFromTheCartHasBothPhotosHeldByTheServer() throws Exception {
        new fenralix.app.diagonal.DiagonalFrameFlowTest().aPortraitTwoPhotoDesignLandsInTheCart();
        diagonalPhotosTurned(assertHeld("LD", 1, 2), "none");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLandscapeDiagonalFrameOrderedFromTheCartHasItsPhotoTurnedOntoItsPortraitPage() throws Exception {
        new fenralix.app.diagonal.DiagonalFrameFlowTest().aLandscapeOnePhotoDesignShowsItsPhotoUpright();
        diagonalPhotosTurned(assertHeld("LD", 1, 1), "rotate90");
    }

    /** The diagonal frame's page goes up drawn portrait, each photo in it turned by turn (a landscape frame's a quarter), so it hangs upright. */
    static void diagonalPhotosTurned(File basket, String turn) throws Exception {
        org.w3c.dom.Document pages = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(basket, "app_upload_preview_xml/belrarel.xml"));
        org.w3c.dom.Element page = (org.w3c.dom.Element) pages.getElementsByTagName("page").item(0);
        assertTrue(Float.parseFloat(page.getAttribute("height")) > Float.parseFloat(page.getAttribute("width")));
        org.w3c.dom.NodeList frames = pages.getElementsByTagName("imageFrame");
        for (int i = 0; i < frames.getLength(); i++) {
            assertEquals(turn, ((org.w3c.dom.Element) frames.item(i)).getElementsByTagName("image").item(0).getAttributes().getNamedItem("rotate-flip").getTextContent());
        }
    }

    @Test
    public void aCanvasFrameOrderedFromTheCartHasBothPhotosHeldByTheServer() throws Exception {
        new fenralix.app.canvas.CanvasFrameFlowTest().aDesignWithTwoPickedPhotosLandsInTheCart();
        assertHeld("WD", 1, 2);
    }

    @Test
    public void aBigPrintOrderedFromTheCartHasBothPhotosHeldByTheServer() throws Exception {
        new fenralix.app.bigprint.BigPrintFlowTest().aTwoPhotoDesignEndsInTheCartAsOneBigPrint();
        assertHeld("LL", 1, 2);
    }

    @Test
    public void aFourCutPhotoOrderedFromTheCartHasItsFourCutsHeldByTheServer() throws Exception {
        new fenralix.app.fourcut.FourCutFlowTest().aDesignAndFourPhotosLandInTheCart();
        assertHeld("G", 1, 4);
        assertEquals("G,4C02,U5x7,0,1,1,2", upload.basket().getProperty("product_info")); // its design, size, one strip, two in the cart
    }
}
