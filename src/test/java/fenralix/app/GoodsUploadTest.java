/*
 * Runs each goods product's flow test until its design sits in the cart, orders the cart through a
 * shared CartProductUploadTest, and checks what the server wrote under the uploads folder. For
 * each basket it checks the book type and product line, the export, delegate and preview folders,
 * and one stored file per photo. The helpers holds, list, shows and storesPhotos find those
 * folders by the basket number in the Properties that upload.uploaded() returns, so that call
 * comes first. Tests that need the made item's photos read them from an UploadSession and close it
 * before ordering. Some tests then follow the upload's dialog to the order form or read its
 * failure message.
 */
package fenralix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mivavex.page.ImageItem;
import photo.db.UploadSession;

/** Goods rows (stickers, magnets, long stickers, name stickers, masks, tumblers, photo buttons, X banners) ordered from the cart: the stub server holds their files. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class GoodsUploadTest {
    /**
     * Orders the cart and reports the basket it sent; its cart activity is reused later to reach
     * the order form.
     */
    private final CartProductUploadTest upload = new CartProductUploadTest();
    /**
     * Root of the files the server wrote: the STUB_UPLOADS environment variable if set, otherwise
     * this relative path, resolved against the working directory.
     */
    private final String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");

    @After
    public void clear() {
        // Resets the spinner switch that the long sticker test sets, so it does not carry over
        // into the next test run in this JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The basket holds its export, its delegate picture and these previews. */
    void holds(Properties basket, String... previews) {
        String folder = "baskets/" + basket.getProperty("basket_no") + "/";
        // assertArrayEquals compares whole sorted listings, so an extra file or a missing one
        // fails, not only a missing one.
        assertArrayEquals(new String[] {"belrarel.xml"}, list(folder + "app_upload_preview_xml"));
        assertArrayEquals(new String[] {"delegate_img.jpg"}, list(folder + "app_upload_delegate_img"));
        // The previews must be passed in sorted order because list sorts them, e.g. holds(basket,
        // "00_preview.jpg") for a single sheet.
        assertArrayEquals(previews, list(folder + "app_upload_preview_img"));
    }

    String[] list(String folder) {
        String[] names = new File(uploads, folder).list();
        // A missing folder lists as an empty array rather than null, so the callers' assertions
        // report a content mismatch instead of a NullPointerException.
        names = names == null ? new String[0] : names;
        // Sorting makes the comparison independent of the order in which the file system lists
        // names.
        Arrays.sort(names);
        return names;
    }

    /** The basket's uploaded picture (folder/name) shows the first device photo. */
    void shows(Properties basket, String picture) {
        // picture is relative to the basket folder, e.g. "app_upload_preview_img/00_preview.jpg";
        // the 1 selects the first photo added to the device.
        assertTrue(picture, fenralix.app.DevicePhotos.shows(new File(uploads, "baskets/" + basket.getProperty("basket_no") + "/" + picture).getPath(), 1));
    }

    /** Each photo is held in the basket's storage under the name its export gives it (label.ext). */
    void storesPhotos(Properties basket, Iterable<ImageItem> photos) {
        File stored = new File(uploads, "storage/" + basket.getProperty("basket_no"));
        int count = 0;
        for (ImageItem photo : photos) {
            // Empty photo slots are skipped and not counted.
            if (photo == null) continue;
            count++;
            // The extension is lowercased with the English locale, so "PNG" gives ".png" whatever
            // the default locale.
            assertTrue(photo.path, new File(stored, photo.label + "." + photo.getExtension().toLowerCase(Locale.ENGLISH)).isFile());
        }
        // Guards against passing with no photos at all.
        assertTrue(count > 0);
        // Equal counts mean storage holds no file beyond the photos checked; the storage folder
        // must exist here.
        assertEquals(count, stored.list().length);
    }

    UploadSession session() {
        // Opens a new session on the app's database; every caller closes it after reading the made
        // item.
        return new UploadSession(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void aStickerOrderedFromTheCartHasItsSheetExportedAndPreviewed() throws Exception {
        new fenralix.app.sticker.StickerFlowTest().aChosenDesignEndsInTheCart(); // 5x5 sticker, design ST01
        UploadSession session = session();
        // The first cart row's productIdx keys the sticker record whose photos are checked after
        // the upload.
        fenralix.app.sticker.StickerItem2 made = session.getSticker(session.loadCartItems().get(0).productIdx);
        session.close();
        Properties basket = upload.uploaded();
        assertEquals("NR", basket.getProperty("book_type"));
        holds(basket, "00_preview.jpg");
        shows(basket, "app_upload_preview_img/00_preview.jpg");
        storesPhotos(basket, made.getPhotos());
    }

    /**
     * A custom sticker, made on the 5x8 card sticker's sheet, carries no card cut-out form: its cart
     * row, uploaded preview and order form show its photo at the frame's corner, where the form is pink.
     */
    @Test
    public void aCustomStickerIsPicturedWithoutTheCardStickersForm() throws Exception {
        // Adds one 1800x1800 photo as device photo 1, the one the corner checks look for.
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1800, 1800);
        fenralix.app.sticker.StickerDesignSelectActivity select = fenralix.app.sticker.StickerFlowTest.listed("custom_sticker_make",
                fenralix.app.sticker.StickerDesignSelectActivity.class, "커스텀 스티커");
        frame.FrameFlow.tapFirst((android.widget.ListView) select.findViewById(R.id.listDesign));
        fenralix.app.sticker.StickerFlowTest.makeIntoCart(select, fenralix.app.sticker.StickerDesignUpdateActivity.class,
                app.storage.StoragePaths.stickerPXmlDir + "cs01.xml", fenralix.app.sticker.StickerMakeProductActivity.class,
                fenralix.app.sticker.StickerEditActivity.class, "스티커 편집: 시트 1장, 사진 1장");
        // Leaves the cart's row in FrameFlow.row, so the row is checked before the cart is
        // ordered.
        frame.FrameFlow.shownRow();
        assertTrue(cornerShowsPhoto(frame.FrameFlow.row));
        Properties basket = upload.uploaded();
        // The uploaded preview is decoded from the basket folder and sampled at the same corner as
        // the cart row.
        assertTrue(cornerShowsPhoto(android.graphics.BitmapFactory.decodeFile(
                new File(uploads, "baskets/" + basket.getProperty("basket_no") + "/app_upload_preview_img/00_preview.jpg").getPath())));
        // Closing the upload's dialog leads on to the order form, whose first line is checked
        // last.
        frame.FrameFlow.press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done"
        assertTrue(cornerShowsPhoto(((android.widget.LinearLayout) PaymentActivityTest.orderForm(upload.cart).findViewById(R.id.layoutList)).getChildAt(0)));
    }

    /** Whether row's picture (imgBookPhoto) shows the photo at its sheet's frame corner (cornerShowsPhoto). */
    static boolean cornerShowsPhoto(android.view.View row) {
        // The row's imgBookPhoto must hold a BitmapDrawable; any other drawable fails with a
        // ClassCastException.
        return cornerShowsPhoto(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.imgBookPhoto)).getDrawable()).getBitmap());
    }

    /** Whether a 5x8 sheet's picture shows the first device photo 24 of its 300 x 480 points in from its top left corner. */
    static boolean cornerShowsPhoto(android.graphics.Bitmap sheet) {
        // Scales the 24-point inset to the bitmap's pixels and samples one pixel there. For a 600
        // x 960 picture that is (600*24/300, 960*24/480) = (48, 48). Integer division rounds down.
        return DevicePhotos.shows(android.graphics.Bitmap.createBitmap(sheet, sheet.getWidth() * 24 / 300, sheet.getHeight() * 24 / 480, 1, 1), 1);
    }

    @Test
    public void aTinCaseOrderedFromTheCartHasItsSheetPreviewedUnderItsLidAndItsPhotoHeld() throws Exception {
        new fenralix.app.sticker.StickerFlowTest().eachMenuListsTheDesignsOfItsProduct(); // small tin case, design TC01, and its copy (the first row)
        UploadSession session = session();
        fenralix.app.sticker.StickerItem2 made = session.getSticker(session.loadCartItems().get(0).productIdx);
        session.close();
        Properties basket = upload.uploaded();
        assertEquals("TB", basket.getProperty("book_type"));
        String folder = "baskets/" + basket.getProperty("basket_no") + "/";
        assertArrayEquals(new String[] {"00_preview.jpg"}, list(folder + "app_upload_preview_img"));
        // Unlike holds, a tin case's delegate folder holds a second picture, new_delegate_img.jpg,
        // so the listing is checked here directly.
        assertArrayEquals(new String[] {"delegate_img.jpg", "new_delegate_img.jpg"}, list(folder + "app_upload_delegate_img"));
        shows(basket, "app_upload_preview_img/00_preview.jpg");
        storesPhotos(basket, made.getPhotos());
        PaymentActivityTest.unpaid(upload); // the order form reads the tin case's option
    }

    @Test
    public void aTinCaseWhosePhotoIsGoneIsNamedInTheUploadsMessage() throws Exception {
        new fenralix.app.sticker.StickerFlowTest().eachMenuListsTheDesignsOfItsProduct(); // small tin case
        UploadSession session = session();
        fenralix.app.sticker.StickerItem2 made = session.getSticker(session.loadCartItems().get(0).productIdx);
        session.close();
        // Removing the first photo's file from the device makes that row's upload fail.
        assertTrue(new File(made.getPhotos().get(0).path).delete());
        // orderAll is used instead of uploaded because no basket is expected to reach the server.
        upload.orderAll();
        // The latest dialog is the one the failed upload leaves open; txtMessage holds its text.
        String message = ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(message, message.startsWith("small 틴케이스 업로드에 실패 하였습니다.")); // its size and kind
    }

    @Test
    public void aStickerWhoseDesignFileIsGoneStopsAskingForTheDesignToBeUpdated() throws Exception {
        new fenralix.app.sticker.StickerFlowTest().aChosenDesignEndsInTheCart();
        // Deletes the ST01 design's downloaded file that the sticker flow saved under
        // stickerPXmlDir.
        assertTrue(new File(app.storage.StoragePaths.stickerPXmlDir + "st01.xml").delete());
        upload.orderAll();
        // The failure must be shown as a ConfirmDialog; any other dialog type fails the cast.
        app.upload.ConfirmDialog error = (app.upload.ConfirmDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) error.findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(message, message.contains("디자인 파일을 찾을 수 없습니다."));
    }

    @Test
    public void aMagnetOrderedFromTheCartIsPreviewedOnItsDesignsBaseAndOverlay() throws Exception {
        new fenralix.app.magnet.MagnetFlowTest().aTappedDesignEndsInTheCart(); // 7x7 magnet, design MG01
        // The design's overlay must already be downloaded before the cart is ordered.
        assertTrue(new File(app.storage.StoragePaths.stickerPDownloadDir + "mg01_overlay.png").isFile());
        Properties basket = upload.uploaded();
        assertEquals("NJ", basket.getProperty("book_type"));
        assertEquals("NJ,MG01,S,1,0,0,1", basket.getProperty("product_info")); // its one sheet
        String folder = "baskets/" + basket.getProperty("basket_no") + "/";
        assertArrayEquals(new String[] {"00_preview.jpg"}, list(folder + "app_upload_preview_img"));
        assertArrayEquals(new String[] {"delegate_img.jpg", "new_delegate_img.jpg"}, list(folder + "app_upload_delegate_img"));
        String export = new String(java.nio.file.Files.readAllBytes(new File(uploads, folder + "app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
        // The export names the design's base picture as the page background, with the photo drawn
        // over it.
        assertTrue(export, export.contains("type=\"background\"") && export.contains("filename=\"mg01_base.png\""));
        shows(basket, "app_upload_preview_img/00_preview.jpg");
        // Both the preview and the second delegate picture must show the device photo.
        shows(basket, "app_upload_delegate_img/new_delegate_img.jpg");
        frame.FrameFlow.press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // the upload's "done"
        android.view.View row = ((android.widget.LinearLayout) PaymentActivityTest.orderForm(upload.cart).findViewById(R.id.layoutList)).getChildAt(0);
        // Title, size and price are read from the order form's first line and joined with spaces,
        // so one comparison checks all three.
        assertEquals("마그넷 7x7cm 7,000원", CartActivityTest.shown(row, R.id.txtTitle) + " " + CartActivityTest.shown(row, R.id.txtBookType)
                + " " + CartActivityTest.shown(row, R.id.txtPriceValue)); // its name, size and price
        assertTrue(frame.FrameFlow.pictured(row));
    }

    @Test
    public void aLongStickerOrderedFromTheCartHasEachOfItsPhotosHeldByTheServer() throws Exception {
        // Turns on Robolectric's real spinner selection for this flow only; clear() removes it
        // afterwards.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        new fenralix.app.longsticker.LongStickerFlowTest().aDesignWithTwoPhotosEndsInTheCart();
        UploadSession session = session();
        // The long sticker is read through its cart row, which needs the open session.
        app.config.LongStickerData made = session.loadCartItems().get(0).getLongSticker(session);
        session.close();

        Properties basket = upload.uploaded();
        assertEquals("NH", basket.getProperty("book_type"));
        holds(basket, "00_preview.jpg");
        assertEquals(2, made.getPhotos().size());
        storesPhotos(basket, made.getPhotos());
    }

    @Test
    public void aNameStickerOrderedFromTheCartHasEachNamePreviewed() throws Exception {
        new fenralix.app.namesticker.NameStickerFlowTest().theChosenSizeEndsInTheCart(); // 39x13, one name
        Properties basket = upload.uploaded();
        assertEquals("NV", basket.getProperty("book_type"));
        holds(basket, "00_preview.jpg");
    }

    @Test
    public void masksOfTwoSizesOrderedFromTheCartHaveTheirPicturesAndPhotosHeldAndTheirSizesNamed() throws Exception {
        // The kids' mask is made second, yet it is the cart's first row, so lines[0] below is its
        // line.
        fenralix.app.mask.MaskFlowTest.made("makemask_ADULT^B^L1"); // 대형
        fenralix.app.mask.MaskFlowTest.made("makemask_KIDS^W^L1"); // 소형, the cart's first row
        UploadSession session = session();
        // The row's idx keys both the mask record and the preview's file name.
        app.book.model.CartItem2 row = session.loadCartItems().get(0);
        fenralix.app.mask.MaskInfo made = session.getMask(row.idx);
        session.close();

        Properties basket = upload.uploaded();
        assertEquals("TM2", basket.getProperty("book_type"));
        // The preview is named after the cart row's idx, e.g. idx 3 gives "3.jpg".
        holds(basket, row.idx + ".jpg");
        storesPhotos(basket, made.imageItems);
        String export = new String(java.nio.file.Files.readAllBytes(new File(uploads, "baskets/" + basket.getProperty("basket_no") + "/app_upload_preview_xml/belrarel.xml").toPath()), "UTF-8");
        assertTrue(export, export.contains("filename=\"mask_bg.png\"")); // its background kept under its photos
        String[] lines = {"TM2,KIDS,S,1,0,0,1", "TM2,ADULT,S,1,0,0,1"}; // each row's line names its size
        // basket(i) gives the sent line for cart row i, so this checks the order of rows as well
        // as their text.
        for (int i = 0; i < 2; i++) assertEquals(lines[i], upload.basket(i).getProperty("product_info"));
        PaymentActivityTest.unpaid(upload);
        for (int i = 0; i < 2; i++) assertEquals(lines[i], upload.basket(i).getProperty("payment_info")); // the payment's lines the same
    }

    @Test
    public void aTumblerOrderedFromTheCartHasItsDrawnPreviewHeldByTheServer() throws Exception {
        fenralix.app.tumbler.TumblerFlowTest flow = new fenralix.app.tumbler.TumblerFlowTest();
        flow.anAppliedDesignWithAPhotoEndsInTheCart();
        // The tumbler's thumbnails must be finished before the order, or there is no drawn preview
        // to upload.
        flow.thumbnailsDone();
        shows(uploadedWithPreviewAndOnePhoto("NU"), "app_upload_preview_img/01_preview.jpg");
    }

    @Test
    public void aPhotoButtonOrderedFromTheCartHasItsPreviewAndPhotoHeldByTheServer() throws Exception {
        new fenralix.app.photobtn.PhotoBtnFlowTest().aChosenDesignWithAPhotoEndsInTheCart();
        uploadedWithPreviewAndOnePhoto("HN");
    }

    @Test
    public void anXBannerOrderedFromTheCartHasItsDrawnPageHeldByTheServer() throws Exception {
        new fenralix.app.xbanner.XbannerFlowTest().aChosenDesignWithAPhotoEndsInTheCart();
        uploadedWithPreviewAndOnePhoto("HX");
    }

    /** The cart ordered: the server holds a basket of bookType with its preview and one photo; the basket. */
    private Properties uploadedWithPreviewAndOnePhoto(String bookType) throws Exception {
        Properties basket = upload.uploaded();
        assertEquals(bookType, basket.getProperty("book_type"));
        holds(basket, "01_preview.jpg");
        // Exactly one stored file is allowed: the single photo.
        assertEquals(1, list("storage/" + basket.getProperty("basket_no")).length);
        return basket;
    }
}
