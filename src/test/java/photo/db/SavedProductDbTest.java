/*
 * Checks SavedProductDb.addToCart and load. addToCart creates a CART_INFO row for a product type
 * and stores a product object under that row and a kind key. load reads the object back by row and
 * key. Passing 0 as the row creates a new row, while passing an existing idx reuses it. cartRows
 * counts the CART_INFO rows of one type.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SavedProductDbTest {

    /**
     * Opens its own UploadSession and closes it again, so the count reflects what addToCart has
     * already written.
     */
    private static int cartRows(Context context, int type) {
        UploadSession session = new UploadSession(context);
        session.open();
        Cursor cursor = session.database.rawQuery("select count(*) from CART_INFO where type = ?", new String[]{String.valueOf(type)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        session.close();
        return count;
    }

    @Test
    public void aProductPutInTheCartComesBackUnderItsRow() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> product = new ArrayList<>();
        product.add("page 1");
        // The returned idx must be a positive row id, with exactly one cart row of type 9.
        long idx = SavedProductDb.addToCart(context, 0, 9, "calendar", product);
        assertTrue(idx > 0);
        assertEquals(1, cartRows(context, 9));

        SavedProductDb db = new SavedProductDb(context);
        assertEquals(product, db.load(idx, "calendar"));
        // Loading the same row under a different kind key gives null.
        assertNull(db.load(idx, "bigprint"));
        db.close();
    }

    @Test
    public void savingAgainUnderTheRowReplacesTheProductWithoutANewRow() {
        Context context = RuntimeEnvironment.getApplication();
        long idx = SavedProductDb.addToCart(context, 0, 23, "bigprint", "first");
        // Passing the existing idx returns that same idx and adds no cart row. The later load then
        // sees the second value.
        assertEquals(idx, SavedProductDb.addToCart(context, idx, 23, "bigprint", "second"));
        assertEquals(1, cartRows(context, 23));
        SavedProductDb db = new SavedProductDb(context);
        assertEquals("second", db.load(idx, "bigprint"));
        db.close();
    }
}
