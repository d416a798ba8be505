/*
 * Checks which sale_price values ProductConfigLoader.loadSalePrices collects from config.asp in
 * the long sticker storage root. Prices come only from the first product list element, in document
 * order across products. A product may have several prices, and products without one are skipped.
 * When there is no product list, products directly under the root are read.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductConfigLoaderTest {

    /**
     * All tests share this one file path, and tearDown deletes the file so each test writes its
     * own config.
     */
    private final File config = new File(StoragePaths.longStickerRootDir, "config.asp");

    @After
    public void tearDown() {
        config.delete();
    }

    private void writeConfig(String xml) throws IOException {
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(xml);
        }
    }

    @Test
    public void salePricesComeFromTheFirstProductListInOrder() throws IOException {
        writeConfig("<config>"
                + "<fenralix_product_list>"
                + "<product><sale_price>100</sale_price><sale_price>150</sale_price></product>"
                + "<product><name>no price</name></product>"
                + "<product><sale_price>200</sale_price></product>"
                + "</fenralix_product_list>"
                + "<fenralix_product_list><product><sale_price>999</sale_price></product></fenralix_product_list>"
                + "</config>");
        Context context = RuntimeEnvironment.getApplication();

        // Expected result 100, 150, 200: both prices of the first product, nothing from the
        // product with no price, then 200. The 999 in the second list is left out.
        assertEquals(Arrays.asList("100", "150", "200"), ProductConfigLoader.loadSalePrices(context, false));
    }

    @Test
    public void withoutProductListTheRootProductsAreRead() throws IOException {
        writeConfig("<config><product><sale_price>300</sale_price></product></config>");
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(Arrays.asList("300"), ProductConfigLoader.loadSalePrices(context, false));
    }
}
