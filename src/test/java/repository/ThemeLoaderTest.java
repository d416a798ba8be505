/*
 * Checks ThemeLoader's static parsers, which turn a parsed XML root element into a list of themes
 * or of configs. The root helper builds the DOM element from a string with the JDK's
 * DocumentBuilderFactory, so these tests need no Android runtime.
 */
package repository;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;

public class ThemeLoaderTest {

    static Element root(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void themesCarryTheColumnsTheThemeTableKeeps() throws Exception {
        // The asserts show idx mapping to index, path to title, type to text, version to width and
        // hot to maskId. lineCount also comes out as 3, the same value as the version.
        ArrayList<BookItemSettings> themes = ThemeLoader.parseThemes(root(
                "<themes><theme idx=\"301\" name=\"Daily\" path=\"daily\" type=\"8x8\" size=\"1.5\" version=\"3\" hot=\"1\"/></themes>"));
        BookItemSettings theme = themes.get(0);
        assertEquals(301, theme.index);
        assertEquals("daily", theme.title);
        assertEquals("8x8", theme.text);
        assertEquals(3, theme.width);
        assertEquals(1, theme.maskId);
        assertEquals(3, theme.lineCount);
    }

    @Test
    public void configsAreKeyedBySizeKindAndTheme() throws Exception {
        ArrayList<BookContentHolder> configs = ThemeLoader.parseConfigs(root(
                "<configs><config theme=\"daily\" size=\"6x6\"><page xml=\"a.xml\" thumb=\"a.jpg\"/><page xml=\"b.xml\" thumb=\"b.jpg\"/></config></configs>"), "H");
        // The title joins the size, the kind argument and the theme with carets, so 6x6, H and
        // daily give 6x6^H^daily.
        assertEquals("6x6^H^daily", configs.get(0).title);
        assertEquals(2, configs.get(0).items.size());
        // Each page element becomes one item, in document order, carrying its xml and thumb
        // attributes.
        assertEquals("b.xml", configs.get(0).items.get(1).xmlName);
        assertEquals("a.jpg", configs.get(0).items.get(0).thumbName);
    }

    @Test
    public void anUnreadableListGivesNoThemes() {
        // A null root gives empty lists instead of throwing.
        assertEquals(0, ThemeLoader.parseThemes(null).size());
        assertEquals(0, ThemeLoader.parseConfigs(null, "S").size());
    }
}
