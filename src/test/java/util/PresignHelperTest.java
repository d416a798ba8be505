/*
 * Uploads a file end to end against the test server. A basket number is fetched as JSON,
 * PresignHelper.presign returns a presigned address and file key under that basket, and the file
 * body is sent with a PUT. The stored bytes are then read back from the server's upload directory
 * and compared. The second test shows that presign gives no address for a basket the server never
 * issued, while still forming the key.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.aluminum.util.MathHelper;
import app.belrarel.PresignedInfo;
import app.storage.FileDownloader;

/** A cart item's file PUT through a presigned address of the shop's storage, answered by the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class PresignHelperTest {
    // the basket number UploadDialog asks for before an item's files go up
    static final String BASKET_URL = "https://app100.printorder.example//api/order.no.class.asp?mode=app_basket_no&book_type=";

    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCartItemsFileIsHeldInItsBasketOnTheServer() throws Exception {
        // Book type H is appended to the basket request, and the basket_no field of the JSON reply
        // is used.
        String basketNo = new JSONObject(FileDownloader.fetchString(RuntimeEnvironment.getApplication(), BASKET_URL + "H"))
                .getString("basket_no");
        byte[] photo = "JPEGDATA".getBytes(StandardCharsets.UTF_8);
        File source = folder.newFile("page.jpg");
        Files.write(source.toPath(), photo);

        PresignedInfo info = PresignHelper.presign(basketNo, "papp_0001.jpg");
        // The presigned address passes through MathHelper.resolveName before the PUT request is
        // built. readBody returns the reply text, which is expected to be "200".
        String reply = PresignHelper.readBody(PresignHelper.createPutRequest(MathHelper.resolveName(info.presignedUrl.result), source));

        assertEquals("200", reply);
        // The file key is the basket number, a slash, and the file name.
        assertEquals(basketNo + "/papp_0001.jpg", info.fileKey);
        // The upload directory comes from STUB_UPLOADS when that variable is set, and otherwise
        // from the default relative path. The stored file lies under storage/ followed by the key.
        String uploads = System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads");
        assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "storage/" + info.fileKey).toPath()));
    }

    @Test
    public void aBasketTheServerNeverIssuedGetsNoAddress() throws Exception {
        PresignedInfo info = PresignHelper.presign("B00000000", "papp_0001.jpg");
        assertNull(info.presignedUrl);
        // The key is still formed even though no address came back.
        assertEquals("B00000000/papp_0001.jpg", info.fileKey);
    }
}
