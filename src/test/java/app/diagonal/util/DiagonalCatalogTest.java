/*
 * Checks DiagonalCatalog's config path and product loading. Each item element of a product becomes
 * its own BookItem. That BookItem copies the product's type, size, direction and name, and holds
 * the item's files as its first background item. Once the config file is deleted, loading returns
 * an empty list.
 */
package app.diagonal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.storage.FileDownloader;
import fenralix.app.dicabook.BookItem;

@RunWith(RobolectricTestRunner.class)
public class DiagonalCatalogTest {

    @Test
    public void eachItemOfAProductIsOneBookWithItsFiles() throws Exception {
        String path = DiagonalCatalog.getConfigPath(DiagonalCatalog.CONFIG_URL);
        // The path is derived from CONFIG_URL and ends in the diagonal folder's config.asp.xml,
        // which is where the config is written below.
        assertTrue(path.endsWith("/diagonal/config.asp.xml"));
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileDownloader.writeText(file, "<root><update_version>3</update_version><fenralix_product_list>"
                + "<product><book_type>D1</book_type><book_size>8x10</book_size><size>20.3</size>"
                + "<direction>width</direction><name>사선 액자</name><book_content>c</book_content>"
                + "<item type=\"a\" background_xml=\"b1.xml\" layout_xml=\"l1.xml\" deco_xml=\"d1.xml\" thumb=\"t1.png\"/>"
                + "<item type=\"b\" background_xml=\"b2.xml\" layout_xml=\"l2.xml\" deco_xml=\"d2.xml\" thumb=\"t2.png\"/>"
                + "</product></fenralix_product_list></root>");

        ArrayList<BookItem> books = DiagonalCatalog.loadBookProducts(RuntimeEnvironment.getApplication(), false);
        assertEquals(2, books.size());
        assertEquals("D1", books.get(1).bookType);
        // The size element's 20.3 is read as a float, hence the tolerance.
        assertEquals(20.3f, books.get(1).size, 0.001f);
        assertEquals("width", books.get(1).direction);
        assertEquals("사선 액자", books.get(0).name);
        // Item b's l2.xml lands in the second book's layoutFile, so each book gets its own item's
        // files.
        assertEquals("l2.xml", books.get(1).backgroundItems.get(0).layoutFile);
        assertEquals("t1.png", books.get(0).backgroundItems.get(0).thumb);

        file.delete();
        assertTrue(DiagonalCatalog.loadBookProducts(RuntimeEnvironment.getApplication(), false).isEmpty());
    }
}
