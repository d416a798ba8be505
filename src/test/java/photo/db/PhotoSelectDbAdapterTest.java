/*
 * Round-trips lists of SelectedPhoto through PhotoSelectDbAdapter, keyed by product type. setUp
 * opens the adapter and builds both tables it uses before any call is made; tearDown closes the
 * helper. One test reads back a saved selection and checks that an unsaved type is empty. The
 * other checks that saving again under the same type replaces the earlier rows.
 */
package photo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.book.model.SelectedPhotos.SelectedPhoto;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectDbAdapterTest {
    private PhotoSelectDbAdapter adapter;

    @Before
    public void setUp() {
        adapter = new PhotoSelectDbAdapter(RuntimeEnvironment.getApplication()).open();
        // The adapter's helper creates no table; they are made elsewhere before use.
        adapter.selectDb.execSQL("create table PHOTOSELECT_INFO (type integer)");
        // product_type holds the key passed to saveSelection and loadSelection. The declared type
        // "long" gives thumbids numeric affinity in SQLite, so whole ids are stored as integers.
        adapter.selectDb.execSQL("create table PHOTOSELECT_ID_INFO (product_type integer, type integer,"
                + " thumbids long, islow integer, pageno integer, imageno integer)");
    }

    @After
    public void tearDown() {
        adapter.selectHelper.close();
    }

    /**
     * Builds a photo with its source type fixed at 1 and the given id, low-resolution flag, page
     * and slot.
     */
    private static SelectedPhoto photo(long id, boolean low, int page, int slot) {
        SelectedPhoto photo = new SelectedPhoto();
        photo.sourceType = 1;
        photo.photoId = id;
        photo.lowResolution = low;
        photo.page = page;
        photo.slot = slot;
        return photo;
    }

    @Test
    public void aSavedSelectionIsReadBackForItsProductType() {
        ArrayList<SelectedPhoto> photos = new ArrayList<>();
        photos.add(photo(11L, true, 0, 0));
        photos.add(photo(12L, false, 1, 2));
        adapter.saveSelection(photos, 3);

        ArrayList<SelectedPhoto> loaded = adapter.loadSelection(3);
        assertEquals(2, loaded.size());
        // The row order of loadSelection is not asserted, so the photo with id 12 is picked out by
        // its value.
        SelectedPhoto second = loaded.get(0).photoId == 12L ? loaded.get(0) : loaded.get(1);
        assertFalse(second.lowResolution);
        assertEquals(1, second.page);
        assertEquals(2, second.slot);
        // Product type 7 was never saved, so the result is empty.
        assertTrue(adapter.loadSelection(7).isEmpty());
    }

    @Test
    public void savingAgainReplacesTheEarlierSelection() {
        ArrayList<SelectedPhoto> photos = new ArrayList<>();
        photos.add(photo(11L, false, 0, 0));
        adapter.saveSelection(photos, 3);
        photos.set(0, photo(20L, false, 0, 0));
        // The second save under type 3 replaces the first rather than adding to it, which leaves a
        // single row with id 20.
        adapter.saveSelection(photos, 3);

        ArrayList<SelectedPhoto> loaded = adapter.loadSelection(3);
        assertEquals(1, loaded.size());
        assertEquals(Long.valueOf(20L), loaded.get(0).photoId);
    }
}
