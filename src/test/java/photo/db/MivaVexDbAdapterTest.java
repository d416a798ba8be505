/*
 * Round-trips themes through MivaVexDbAdapter. saveTheme writes a BookItemSettings, and
 * loadThemesByType reads back the themes of one type, ordered by their hot value. setUp opens the
 * adapter and creates the table the adapter expects; tearDown closes it. A second save under an
 * existing index is expected to overwrite the row rather than add another one.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.mivavex.page.BookItemSettings;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivaVexDbAdapterTest {
    private MivaVexDbAdapter adapter;

    @Before
    public void setUp() {
        adapter = new MivaVexDbAdapter(RuntimeEnvironment.getApplication()).open();
        // The adapter's helper creates no table; it is made elsewhere before use.
        adapter.themeDb.execSQL("create table MIVAVEX_THEME_INFO (idx integer primary key, name text, path text,"
                + " type text, size float, version integer, hot integer, islocal integer, status integer)");
    }

    @After
    public void tearDown() {
        adapter.close();
    }

    /**
     * Builds a theme whose text field carries the type and whose maskId carries the hot value, as
     * the parameter names show. Scale 1.5 and width 3 are fixed so the read-back values can be
     * checked.
     */
    private static BookItemSettings theme(int index, String type, int hot) {
        BookItemSettings theme = new BookItemSettings();
        theme.index = index;
        theme.name = "theme" + index;
        theme.title = "/themes/" + index;
        theme.text = type;
        theme.scale = 1.5f;
        theme.width = 3;
        theme.maskId = hot;
        return theme;
    }

    @Test
    public void themesAreReadBackByTypeInHotOrder() {
        adapter.saveTheme(theme(1, "A", 5));
        adapter.saveTheme(theme(2, "A", 1));

        // Theme 2 has hot 1 and theme 1 has hot 5, so ascending hot order puts index 2 first. Type
        // C was never saved, so it yields an empty list.
        ArrayList<BookItemSettings> themes = adapter.loadThemesByType("A");
        assertEquals(2, themes.size());
        assertEquals(2, themes.get(0).index);
        assertEquals("/themes/1", themes.get(1).title);
        assertEquals(1.5f, themes.get(1).scale, 0f);
        assertEquals(3, themes.get(1).width);
        assertTrue(adapter.loadThemesByType("C").isEmpty());
    }

    @Test
    public void savingTheSameIndexReplacesTheRow() {
        adapter.saveTheme(theme(1, "A", 5));
        BookItemSettings changed = theme(1, "A", 5);
        changed.name = "renamed";
        // The second save uses the same index 1, so only one row should exist and it should carry
        // the new name.
        adapter.saveTheme(changed);

        ArrayList<BookItemSettings> themes = adapter.loadThemesByType("A");
        assertEquals(1, themes.size());
        assertEquals("renamed", themes.get(0).name);
    }
}
