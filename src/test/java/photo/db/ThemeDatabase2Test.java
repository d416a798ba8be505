/*
 * Checks ThemeDatabase2. updateTheme is expected to replace a theme that is saved again with the
 * same path and type. loadThemes reads themes back by a size code.
 */
package photo.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.book.model.TextSettings;

@RunWith(RobolectricTestRunner.class)
public class ThemeDatabase2Test {

    /**
     * fillColor carries the type and alignment carries the version, as the parameter names show.
     * text is the path followed by " theme".
     */
    static TextSettings theme(String path, int type, int version) {
        TextSettings t = new TextSettings();
        t.memo = path;
        t.text = path + " theme";
        t.fontName = "cat1";
        t.fillColor = type;
        t.alignment = version;
        t.repeatCount = 2;
        t.count = 2;
        return t;
    }

    @Test
    public void savingATwiceReplacesItsRowAndSizesStayApart() {
        ThemeDatabase2 db = new ThemeDatabase2(RuntimeEnvironment.getApplication()).open();
        db.updateTheme(theme("spring", 68, 1));
        db.updateTheme(theme("spring", 68, 3));
        db.updateTheme(theme("spring", 88, 1));
        // Per the asserts, type 68 is read back under loadThemes(1) and type 88 under
        // loadThemes(3). The two saves of spring with type 68 leave one row, and that row holds
        // version 3.
        ArrayList<TextSettings> rectangular = db.loadThemes(1);
        assertEquals(1, rectangular.size());
        assertEquals(3, rectangular.get(0).alignment);
        assertEquals("spring theme", rectangular.get(0).text);
        assertEquals(1, db.loadThemes(3).size());
        db.database.close();
    }
}
