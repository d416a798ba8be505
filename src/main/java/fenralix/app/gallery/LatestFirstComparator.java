package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.pelredor.PhotoStore;

/**
 * Orders the gallery's photos (indexes into PhotoStore.photos) newest first; photos without a createdAt
 * go last.
 */
public class LatestFirstComparator implements Comparator<Integer> {

    public LatestFirstComparator(GalleryActivity.BuildListTask task) {
    }

    @Override
    public int compare(Integer a, Integer b) {
        PhotoStore.PhotoEntry first = PhotoStore.photos.elementAt(a);
        PhotoStore.PhotoEntry second = PhotoStore.photos.elementAt(b);
        if (first.createdAt == null || second.createdAt == null) {
            return first.createdAt == null ? (second.createdAt == null ? 0 : 1) : -1;
        }
        return second.createdAt.compareTo(first.createdAt);
    }
}
