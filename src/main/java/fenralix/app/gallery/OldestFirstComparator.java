package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.pelredor.PhotoStore;

/**
 * Orders the gallery's photos (indexes into PhotoStore.photos) oldest first; photos without a createdAt
 * go last.
 */
public class OldestFirstComparator implements Comparator<Integer> {

    public OldestFirstComparator(GalleryActivity.BuildListTask task) {
    }

    @Override
    public int compare(Integer a, Integer b) {
        PhotoStore.PhotoEntry first = PhotoStore.photos.elementAt(a);
        PhotoStore.PhotoEntry second = PhotoStore.photos.elementAt(b);
        if (first.createdAt == null || second.createdAt == null) {
            return first.createdAt == null ? (second.createdAt == null ? 0 : 1) : -1;
        }
        return first.createdAt.compareTo(second.createdAt);
    }
}
