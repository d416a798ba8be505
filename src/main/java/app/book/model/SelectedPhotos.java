package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The photos picked for the product being made, shared by the picker and editor screens, and the
 * photo lists of every picture source. Source numbers index sources: 0 is the device gallery,
 * 1 to 4 the SNS accounts, in the order of StoragePaths.sharePlatformDirs.
 */
public class SelectedPhotos {

    /**
     * One picked photo: which photo of which source, the page and slot of the product it fills,
     * and whether the person accepted it below the slot's minimum resolution. These five values
     * are what PhotoSelectDbAdapter stores.
     */
    public static class SelectedPhoto implements Serializable {
        private static final long serialVersionUID = 1L;
        public int sourceType;
        public Long photoId;
        public boolean lowResolution;
        public int page;
        public int slot;
    }

    public static Vector<ImageSources> sources = new Vector<ImageSources>();
    public static ArrayList<SelectedPhoto> selected = new ArrayList<SelectedPhoto>();

    static {
        clear();
    }

    /**
     * Empties the selection and gives every source a fresh, empty photo list.
     */
    public static void clear() {
        selected.clear();
        sources.clear();
        for (int i = 0; i < 5; i++) {
            sources.add(new ImageSources());
        }
    }

    /**
     * Position in list of the entry for the same photo of the same source, or -1. The same id
     * from two sources names two different photos.
     */
    public static int indexOf(ArrayList<SelectedPhoto> list, SelectedPhoto photo) {
        for (int i = 0; i < list.size(); i++) {
            SelectedPhoto entry = list.get(i);
            if (entry.sourceType == photo.sourceType && entry.photoId != null && entry.photoId.equals(photo.photoId)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(ArrayList<SelectedPhoto> list, SelectedPhoto photo) {
        return indexOf(list, photo) >= 0;
    }

    /**
     * Takes photo itself out of list; when photo is not in it, the first entry for the same photo
     * of the same source. With one photo picked several times, passing one of the entries removes
     * exactly that one.
     */
    public static void remove(ArrayList<SelectedPhoto> list, SelectedPhoto photo) {
        int index = list.indexOf(photo);
        if (index < 0) {
            index = indexOf(list, photo);
        }
        if (index >= 0) {
            list.remove(index);
        }
    }
}
