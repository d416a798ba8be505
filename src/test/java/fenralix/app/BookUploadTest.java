package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mivavex.MivaVexModel;
import photo.db.UploadSession;

/** Books of the DicaBook, kids book and Instagram theme book lines ordered from the cart: the server holds their pages. */
@RunWith(RobolectricTestRunner.class)
public class BookUploadTest {
    private final CartProductUploadTest upload = new CartProductUploadTest();
    private final String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The files the server holds in folder of the basket held. */
    private String[] held(Properties held, String folder) {
        String[] files = new File(uploads, "baskets/" + held.getProperty("basket_no") + "/" + folder).list();
        return files == null ? new String[0] : files;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's pages drawn and read back
    public void aSimpleBookOrderedFromTheCartHasTheDesignsPagesHeldByTheServer() throws Exception {
        // the 5x7 simple book of the first design made from its design screen to the cart
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as the flow test's @Before
        new fenralix.app.dicabook.DicaBookFlowTest().aDesignPickedForThe5x7SimpleBookLandsInTheCartAsADicaBook();
        System.clearProperty("robolectric.useRealSpinnerSelection");

        Properties held = upload.uploaded();
        assertEquals("HB", held.getProperty("book_type"));
        assertEquals("HB,5x7,S,16,1,0,1", held.getProperty("product_info")); // the size of product 19, bound on its stand
        assertEquals(1, held(held, "app_upload_preview_xml").length); // belrarel.xml
        assertEquals(9, held(held, "app_upload_preview_img").length); // the cover and the design's 8 spreads
        photosPlaced(held, 17);
        PaymentActivityTest.unpaid(upload);
        assertEquals("HB,5x7,S,16,1,0,1", upload.basket().getProperty("payment_info")); // the payment's line the same
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // previews compressed as a device compresses them
    public void aProBookWithAddedSpreadsOrderedFromTheCartHasItsPhotosHeldByTheServer() throws Exception {
        // the 14x11 pro book made from its design screen to the cart, two spreads added (one each time it was put in the cart)
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as the flow test's @Before
        new fenralix.app.dicabook.DicaBookFlowTest().aDesignPickedForThe14x11ProBookLandsInTheCartAsADicaBook();
        System.clearProperty("robolectric.useRealSpinnerSelection");

        Properties held = upload.uploaded();
        assertEquals("HB,14x11,L,34,1,0,1", held.getProperty("product_info")); // the size of product 22
        assertEquals(19, held(held, "app_upload_preview_img").length); // the cover and 18 spreads
        photosPlaced(held, 33);
        PaymentActivityTest.unpaid(upload);
        assertEquals("HB,14x11,L,34,1,0,1", upload.basket().getProperty("payment_info")); // the payment's line the same
    }

    /** The server holds count photos of the DicaBook held, each under its own name, each in a frame of its belrarel.xml. */
    private void photosPlaced(Properties held, int count) throws Exception {
        String[] stored = new File(uploads, "storage/" + held.getProperty("basket_no")).list();
        assertEquals(count, stored.length);
        String xml = xml(held);
        for (String photo : stored) assertTrue(photo, xml.contains("filename=\"" + photo + "\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's pages drawn and read back
    public void aSimpleBookWhoseDesignFileIsGoneIsNotUploaded() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as the flow test's @Before
        new fenralix.app.dicabook.DicaBookFlowTest().aDesignPickedForThe5x7SimpleBookLandsInTheCartAsADicaBook();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertTrue(new File(StoragePaths.dicaBookV2BackgroundDir, "basic_page_bg.xml").delete()); // the inner page's background

        upload.orderAll();
        ConfirmDialog error = (ConfirmDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) error.findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(message, message.contains("디자인 파일을 찾을 수 없습니다."));
    }

    /** The book's belrarel.xml the server holds for the basket held. */
    private String xml(Properties held) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(uploads, "baskets/" + held.getProperty("basket_no")
                + "/app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
    }

    /** The colour at the middle of the picture in file. */
    private static int middle(File file) {
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aKidsBookOrderedFromTheCartHasItsPagesHeldByTheServer() throws Exception {
        // the soft cover kids book of 22 posts made from the menu to the cart: cover, prolog, a page per post, epilog
        new fenralix.app.kidsgom.KidsBookFlowTest().postsOfTheKidsAppPickedFromTheMenuEndInTheCartAsAKidsBook();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        KidsGomItem made = session.getKidsBook(session.loadCartItems().get(0).productIdx);
        session.close();

        Properties held = upload.uploaded();
        assertEquals("HK", held.getProperty("book_type"));
        assertEquals("HK,8x8,S,24,1,0,1", held.getProperty("product_info")); // size, cover, pages, one book, one in the cart
        assertEquals(1, held(held, "app_upload_preview_xml").length); // belrarel.xml
        assertEquals(25, held(held, "app_upload_preview_img").length);
        assertEquals(1, held(held, "app_upload_delegate_img").length);
        // the cover and the 22 posts, each under its own name (its key)
        assertEquals(23, new File(uploads, "storage/" + held.getProperty("basket_no")).list().length);
        // in the book the cover photo is on the cover alone, each post in its page's frame and preview
        String xml = xml(held);
        assertEquals(2, xml.split("filename=\"c1.jpg\"").length);
        for (int post = 1; post <= 22; post++) assertTrue(xml, xml.contains("filename=\"post" + post + ".jpg\""));
        for (int post = 1; post <= 2; post++) {
            assertEquals(middle(new File(made.photoList.get(post).path)), middle(new File(uploads, "baskets/"
                    + held.getProperty("basket_no") + "/app_upload_preview_img/0" + (post + 2) + "_preview.jpg")));
        }
    }

    @Test
    public void aThemeBookOrderedFromTheCartHasItsPagesAndPostsHeldByTheServer() throws Exception {
        // the hard cover 8x6 Instagram book of the 20 posts of March made from the menu to the cart
        new fenralix.app.mivavex.MivaVexFlowTest().postsOfMarchInTheHardCoverThemeBookEndInTheCart();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        MivaVexModel made = session.loadCartItems().get(0).getMivaVex(session);
        session.close();

        Properties held = upload.uploaded();
        assertEquals("HS", held.getProperty("book_type"));
        assertEquals(1, held(held, "app_upload_preview_xml").length); // belrarel.xml
        assertEquals(14, held(held, "app_upload_preview_img").length); // one per page of the theme
        // each post under the name its page's frame gives it in belrarel.xml
        File stored = new File(uploads, "storage/" + held.getProperty("basket_no"));
        String xml = xml(held);
        HashSet<String> posts = new HashSet<>();
        for (ImageItem item : made.pageItems) posts.add(new File(item.path).getName());
        assertEquals(20, posts.size());
        for (String post : posts) {
            assertTrue(post, new File(stored, post).isFile());
            assertTrue(post, xml.contains("filename=\"" + post + "\""));
        }
    }
}
