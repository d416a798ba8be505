package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.pelredor.PhotoStore;

/**
 * Orders the gallery's photos (indexes into PhotoStore.photos) by file name, Z to A; photos without a fileName
 * go last.
 */
public class NameDescendingComparator implements Comparator<Integer> {

    public NameDescendingComparator(GalleryActivity.BuildListTask task) {
    }

    @Override
    public int compare(Integer a, Integer b) {
        PhotoStore.PhotoEntry first = PhotoStore.photos.elementAt(a);
        PhotoStore.PhotoEntry second = PhotoStore.photos.elementAt(b);
        if (first.fileName == null || second.fileName == null) {
            return first.fileName == null ? (second.fileName == null ? 0 : 1) : -1;
        }
        return second.fileName.compareTo(first.fileName);
    }
}
