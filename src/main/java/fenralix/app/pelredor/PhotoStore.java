package fenralix.app.pelredor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The device's photos and their albums (folders), read from MediaStore, newest first. The photo
 * select screens index into photos and albums and look entries up by id.
 */
public class PhotoStore {

    public static Vector<PhotoEntry> photos = new Vector<PhotoEntry>();
    public static Vector<PhotoAlbum> albums = new Vector<PhotoAlbum>();
    /** Ids of the photos to select again when a cart item is edited. */
    public static ArrayList<Long> selectedIds = new ArrayList<Long>();

    public static class PhotoEntry {
        public long id;
        public String path;
        public String fileName;
        public String folderPath;
        public String extension;
        public long fileSize;
        /** 0 until known; loadSize reads them from the file. */
        public int width;
        public int height;
        public int orientation;
        /** The photo's folder: its BUCKET_ID (a hash of the folder's path) kept at 0 and above, as the pickers keep -1 for "all photos". */
        public int albumId;
        /** DATE_ADDED in milliseconds. */
        public Long createdAt;
        /** DATE_TAKEN as "yyyy.M.d", or "" when the photo has none. */
        public String dateText;
        public String label;
        public boolean selected;
        public int selectCount;
        /** null or true shows the photo; only false hides it. */
        public Boolean visible;
        public int listPosition;

        /** Reads width and height from the file's header without decoding the pixels. */
        public void loadSize() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
    }

    public static class PhotoAlbum {
        public int id;
        public String name;
        public int photoCount;
        /** Id of the album's newest photo. */
        public long coverPhotoId;
    }

    /**
     * Reads every image of the external MediaStore. The lists are replaced only once the scan is
     * done; without a cursor both become empty.
     */
    public static void loadPhotos(Context context) {
        Vector<PhotoEntry> newPhotos = new Vector<PhotoEntry>();
        Vector<PhotoAlbum> newAlbums = new Vector<PhotoAlbum>();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.M.d", Locale.US);
            while (cursor.moveToNext()) {
                PhotoEntry entry = new PhotoEntry();
                entry.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                entry.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (entry.path == null)
                    continue;
                File file = new File(entry.path);
                entry.fileName = file.getName();
                entry.folderPath = file.getParent();
                int dot = entry.fileName.lastIndexOf('.');
                entry.extension = dot < 0 ? "" : entry.fileName.substring(dot + 1);
                entry.fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                entry.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                entry.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                entry.albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)) & Integer.MAX_VALUE;
                entry.createdAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000L;
                long taken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                entry.dateText = taken > 0 ? dateFormat.format(new Date(taken)) : "";

                PhotoAlbum album = albumIn(newAlbums, entry.albumId);
                if (album == null) {
                    // Rows come newest first, so an album's first photo is its newest.
                    album = new PhotoAlbum();
                    album.id = entry.albumId;
                    album.name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    album.coverPhotoId = entry.id;
                    newAlbums.add(album);
                }
                album.photoCount++;
                newPhotos.add(entry);
            }
            cursor.close();
        }
        photos = newPhotos;
        albums = newAlbums;
    }

    /** The photo with this MediaStore id, or null. */
    public static PhotoEntry getPhoto(long id) {
        for (PhotoEntry entry : photos) {
            if (entry.id == id)
                return entry;
        }
        return null;
    }

    /** The album with this bucket id, or null. */
    public static PhotoAlbum getAlbum(int id) {
        return albumIn(albums, id);
    }

    public static int countPhotosInAlbum(int albumId) {
        int count = 0;
        for (PhotoEntry entry : photos) {
            if (entry.albumId == albumId)
                count++;
        }
        return count;
    }

    private static PhotoAlbum albumIn(Vector<PhotoAlbum> list, int id) {
        for (PhotoAlbum album : list) {
            if (album.id == id)
                return album;
        }
        return null;
    }
}
