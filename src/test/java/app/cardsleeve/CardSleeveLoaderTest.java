/*
 * Checks that CardSleeveLoader reads the product list from config.asp under the card sleeve
 * storage root. Each product keeps its code and raw option string, plus one page per page element
 * with its preview file name.
 */
package app.cardsleeve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

@RunWith(RobolectricTestRunner.class)
public class CardSleeveLoaderTest {

    @Test
    public void aProductKeepsItsOptionDataAndPagePreviews() throws Exception {
        File file = new File(StoragePaths.cardSleeveRootDir + "config.asp");
        // The storage root may not exist on a fresh run, so the parent directories are made before
        // writing.
        file.getParentFile().mkdirs();
        FileDownloader.writeText(file, "<root><product code=\"CS1\" name=\"카드 슬리브\" option=\"a^b^c\">"
                + "<page preview=\"front.png\"/><page preview=\"back.png\"/></product></root>");

        ArrayList<BookItem> products = CardSleeveLoader.loadProducts(RuntimeEnvironment.getApplication(), false);
        assertEquals(1, products.size());
        assertEquals("CS1", products.get(0).code);
        assertEquals("a^b^c", products.get(0).optionData);
        assertEquals(2, products.get(0).pages.size());
        assertEquals("back.png", products.get(0).pages.get(1).previewFile);
        // The file is deleted at the end so that later tests do not read this config.
        file.delete();
    }
}
