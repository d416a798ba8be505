/*
 * Checks ProductRepository built from an XML stream, as a plain JUnit test. Each product element
 * should appear in products with its option. Each design element should appear in templates with
 * its id and its pages' layout files.
 */
package products;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class ProductRepositoryTest {

    @Test
    public void productsAndDesignsOfTheS8ListAreRead() throws Exception {
        String xml = "<calendars>"
                + "<product keys=\"8x6,11x8D\" option=\"S8-DESK\"/>"
                + "<product keys=\"15x10\" option=\"S8-WALL\"/>"
                + "<design keys=\"8x6\" id=\"spring\" version=\"2\"><page label=\"cover\" layout=\"c.xml\" background=\"b.xml\"/></design>"
                + "</calendars>";
        // The stream holds the UTF-8 bytes of the inline XML. Products keep document order, so the
        // second one carries S8-WALL.
        ProductRepository repository = new ProductRepository(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, repository.products.size());
        assertEquals("S8-WALL", repository.products.get(1).productOption);
        assertEquals(1, repository.templates.size());
        assertEquals("spring", repository.templates.get(0).designId);
        assertEquals("c.xml", repository.templates.get(0).pages.get(0).layoutFile);
    }
}
