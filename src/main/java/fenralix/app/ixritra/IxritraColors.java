package fenralix.app.ixritra;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The border colours a photo slot can take, and the device photo index the older photo select
 * screens build from MediaStore (photos grouped into albums by folder).
 */
public class IxritraColors {

    /** "#rrggbb" of each border colour, as written into the page XML. */
    public static final String[] colorCodes = {
            "#ffffff", "#000000", "#9e9e9e", "#e53935", "#fb8c00", "#fdd835",
            "#43a047", "#1e88e5", "#283593", "#8e24aa", "#f06292", "#795548"
    };

    /** The same colours as ints, for drawing; index i is colorCodes[i]. */
    public static final int[] colors = new int[colorCodes.length];

    static {
        for (int i = 0; i < colorCodes.length; i++) {
            colors[i] = Color.parseColor(colorCodes[i]);
        }
    }

    public static Vector<Photo> photos = new Vector<Photo>();
    public static Vector<Album> albums = new Vector<Album>();
    /** Ids of the photos a reopened book already uses; they show as selected. */
    public static ArrayList<Long> selectedIds = new ArrayList<Long>();

    public static class Photo {
        public long id;
        public String path;
        public String fileName;
        public String folderName;
        public String extension = "";
        public String separator = "/";
        /** Key of the album (Album.index) the photo belongs to. */
        public int albumIndex;
        public long size;
        /** DATE_TAKEN in milliseconds. */
        public long takenTime;
        public String dateText;
        public int width;
        public int height;

        /**
         * Takes a MediaStore path and fills fileName, folderName and extension from it. A null
         * path, or one without a file name after its last separator, is rejected.
         */
        public boolean setPath(String path) {
            if (path == null) return false;
            int slash = path.lastIndexOf(separator);
            if (slash < 0 || slash == path.length() - 1) return false;
            this.path = path;
            this.fileName = path.substring(slash + 1);
            String folder = path.substring(0, slash);
            this.folderName = folder.substring(folder.lastIndexOf(separator) + 1);
            int dot = fileName.lastIndexOf('.');
            this.extension = dot < 0 ? "" : fileName.substring(dot + 1);
            return true;
        }

        /** Reads width and height from the file header. */
        public void loadBounds() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
    }

    public static class Album {
        /** The album's key: the cursor position of its first (newest) photo. */
        public int index;
        public String path;
        public String name;
        public long coverId;
        public int count;
    }

    /** The photo with this id, or null. */
    public static Photo findPhoto(long id) {
        for (Photo photo : photos) {
            if (photo.id == id) return photo;
        }
        return null;
    }

    /** How many photos belong to the album with this key. */
    public static int countPhotos(int albumIndex) {
        int count = 0;
        for (Photo photo : photos) {
            if (photo.albumIndex == albumIndex) count++;
        }
        return count;
    }

    /** The key of the album whose folder path is path, or -1. */
    public static int findAlbumIndex(String path) {
        for (Album album : albums) {
            if (album.path.equals(path)) return album.index;
        }
        return -1;
    }
}
