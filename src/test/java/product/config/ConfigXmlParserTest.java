/*
 * Checks ConfigXmlParser.loadProductKeys. It reads config.asp from the sticker storage directory
 * and builds one key per product by joining book_size and sale_price with an underscore. Repeated
 * keys are dropped. tearDown deletes the file, so a test that writes none sees no file.
 */
package product.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigXmlParserTest {

    /**
     * The file sits in a shared storage directory, so each test writes it afresh and it is removed
     * after each test.
     */
    private final File config = new File(StoragePaths.smartTokStickerDir, "config.asp");

    @After
    public void tearDown() {
        config.delete();
    }

    private void writeConfig(String xml) throws IOException {
        // The directory is created first because FileWriter does not create parent directories.
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(xml);
        }
    }

    @Test
    public void productKeysJoinSizeAndPriceOnceEach() throws IOException {
        writeConfig("<config><fenralix_product_list>"
                + "<product><book_size>A5</book_size><sale_price>12000</sale_price></product>"
                + "<product><book_size>A5</book_size><sale_price>12000</sale_price></product>"
                + "<product><sale_price>9000</sale_price><book_size>B6</book_size></product>"
                + "</fenralix_product_list></config>");
        Context context = RuntimeEnvironment.getApplication();

        ArrayList<String> keys = ConfigXmlParser.loadProductKeys(context, false);

        // The repeated product adds nothing; a price before its size gets no size in its key.
        assertEquals(Arrays.asList("A5_12000", "_9000"), keys);
    }

    @Test
    public void missingConfigGivesNoKeys() {
        Context context = RuntimeEnvironment.getApplication();

        // With no config file present, the result is an empty list rather than an exception.
        assertTrue(ConfigXmlParser.loadProductKeys(context, false).isEmpty());
    }
}
