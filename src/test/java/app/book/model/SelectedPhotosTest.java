/*
 * Checks the identity rules of SelectedPhotos' static list helpers. A photo matches only when both
 * photoId and sourceType agree, and remove given the exact object in the list takes out that
 * object rather than an equal-valued earlier one.
 */
package app.book.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class SelectedPhotosTest {

    private static SelectedPhotos.SelectedPhoto photo(long id, int source) {
        SelectedPhotos.SelectedPhoto photo = new SelectedPhotos.SelectedPhoto();
        photo.photoId = id;
        photo.sourceType = source;
        return photo;
    }

    @Test
    public void samePhotoIdFromAnotherSourceIsAnotherPhoto() {
        ArrayList<SelectedPhotos.SelectedPhoto> list = new ArrayList<>();
        list.add(photo(7, 0));

        assertTrue(SelectedPhotos.contains(list, photo(7, 0)));
        assertFalse(SelectedPhotos.contains(list, photo(7, 4)));
    }

    @Test
    public void removeTakesOutThePassedCopyOfARepeatedPhoto() {
        ArrayList<SelectedPhotos.SelectedPhoto> list = new ArrayList<>();
        SelectedPhotos.SelectedPhoto first = photo(7, 0);
        SelectedPhotos.SelectedPhoto second = photo(7, 0);
        list.add(first);
        list.add(second);

        // With two equal entries, removing second must keep first at index 0, so remove prefers
        // the identical reference over the first match.
        SelectedPhotos.remove(list, second);
        assertSame(first, list.get(0));

        // A new object naming the same photo removes the first match.
        SelectedPhotos.remove(list, photo(7, 0));
        assertTrue(list.isEmpty());
    }
}
