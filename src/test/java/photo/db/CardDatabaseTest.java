/*
 * Checks that calling CardDatabase's seedCards twice still leaves exactly one bundled font,
 * nanumgothic of type 1.
 */
package photo.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.book.model.PrintOptions;

@RunWith(RobolectricTestRunner.class)
public class CardDatabaseTest {

    @Test
    public void theBundledFontIsSeededOnce() {
        CardDatabase db = new CardDatabase(RuntimeEnvironment.getApplication()).open();
        // The second call must not add a duplicate font row.
        db.seedCards();
        db.seedCards();
        ArrayList<PrintOptions> fonts = db.loadFonts();
        assertEquals(1, fonts.size());
        assertEquals("nanumgothic", fonts.get(0).url);
        assertEquals(1, fonts.get(0).type);
        db.database.close();
    }
}
