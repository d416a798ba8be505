package app.book.model;

import java.io.Serializable;
import java.util.Vector;

/**
 * The photos of one picture source (the device gallery or one SNS account), as listed by the
 * photo pickers.
 */
public class ImageSources implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One photo of a source.
     */
    public static class Photo implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String mediaId = "";
        public String fileName = "";
        public String extension = "";
        public String url = "";
        public String previewUrl = "";
        public String thumbnailUrl = "";
        public String date = "";
        public String path = "";
        public int width;
        public int height;
        public int selectCount;
        /** When the photo was last changed (ms), as the photo frame screens keep it. */
        public long lastModified;
        /** Its row in the photo grid of the output photo selection, refreshed on every bind. */
        public int listPosition;
        /**
         * A kids app post (kidsgom, booksb2): its picture and thumbnail addresses as the kids app
         * gives them (imageUrl is what KidsBookMakeProductActivity downloads), type "1" one photo /
         * "0" a page group's picture, comment, index (its number on the picker), groupId and itemId
         * of its page group (itemId, the post's key in the kids app, names the photo: PhotoItem.note),
         * and the page photo state handed on to PhotoItem (rotation, offsetX, offsetY, scale, shape,
         * shapeOption).
         */
        public String imageUrl = "";
        public String thumbUrl = "";
        public String type = "";
        public String comment = "";
        public long index;
        public String groupId = "";
        public String itemId = "";
        public float rotation;
        public float offsetX;
        public float offsetY;
        public float scale;
        public int shape;
        public int shapeOption;
    }

    public Vector<Photo> photos = new Vector<Photo>();
    public int photoCount;
    /**
     * Sign-in state of the source's account; 0 is signed out.
     */
    public int state;

    /**
     * The photo of this source with the given id, or null.
     */
    public Photo findPhoto(Long id) {
        for (Photo photo : photos) {
            if (id != null && photo.id == id) {
                return photo;
            }
        }
        return null;
    }
}
