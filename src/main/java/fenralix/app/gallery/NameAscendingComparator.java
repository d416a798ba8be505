package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.pelredor.PhotoStore;

/**
 * Orders the gallery's photos (indexes into PhotoStore.photos) by file name, A to Z; photos without a fileName
 * go last.
 */
public class NameAscendingComparator implements Comparator<Integer> {

    public NameAscendingComparator(GalleryActivity.BuildListTask task) {
    }

    @Override
    public int compare(Integer a, Integer b) {
        PhotoStore.PhotoEntry first = PhotoStore.photos.elementAt(a);
        PhotoStore.PhotoEntry second = PhotoStore.photos.elementAt(b);
        if (first.fileName == null || second.fileName == null) {
            return first.fileName == null ? (second.fileName == null ? 0 : 1) : -1;
        }
        return first.fileName.compareTo(second.fileName);
    }
}
