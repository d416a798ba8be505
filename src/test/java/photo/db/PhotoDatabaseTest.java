/*
 * Checks that PhotoDatabase's start-up steps, seedPhotos followed by checkTables, build the tables
 * that PhotoSelectDbAdapter needs. It also checks that running those steps a second time does not
 * wipe saved data. A selection for product type 5 is saved between the two start-ups and must
 * still load afterwards with its photo id and page. Each helper is closed before the next object
 * opens the same database.
 */
package photo.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.book.model.SelectedPhotos.SelectedPhoto;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoDatabaseTest {

    @Test
    public void startUpCreatesTheSelectionTablesOnceAndKeepsTheirRows() {
        Context context = RuntimeEnvironment.getApplication();
        PhotoDatabase photoDb = new PhotoDatabase(context);
        photoDb.seedPhotos();
        photoDb.checkTables();
        photoDb.helper.close();

        PhotoSelectDbAdapter adapter = new PhotoSelectDbAdapter(context).open();
        ArrayList<SelectedPhoto> photos = new ArrayList<>();
        SelectedPhoto photo = new SelectedPhoto();
        photo.photoId = 42L;
        photo.page = 1;
        photos.add(photo);
        // Product type 5 is the key that loadSelection is later called with.
        adapter.saveSelection(photos, 5);
        adapter.selectHelper.close();

        // A second start-up finds the tables and leaves the saved selection alone.
        PhotoDatabase again = new PhotoDatabase(context);
        again.seedPhotos();
        again.checkTables();
        again.helper.close();

        adapter = new PhotoSelectDbAdapter(context).open();
        ArrayList<SelectedPhoto> loaded = adapter.loadSelection(5);
        adapter.selectHelper.close();
        // Getting back one row with id 42 and page 1 shows that the second start-up neither
        // dropped nor emptied the selection table.
        assertEquals(1, loaded.size());
        assertEquals(42L, (long) loaded.get(0).photoId);
        assertEquals(1, loaded.get(0).page);
    }
}
