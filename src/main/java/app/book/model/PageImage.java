package app.book.model;

import java.io.File;
import java.io.Serializable;

/**
 * One photo of a phone case (a CYDAVAN_FILE row): the photo file and its id, its rotation, whether
 * it was edited, the image and crop edges the case editor stores, the crop start and size in image
 * pixels, and the 3x3 matrix (row by row) it was drawn with.
 */
public class PageImage implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String path;
    public int rotation;
    public boolean edited;
    public float imageLeft, imageTop, imageRight, imageBottom;
    public float cropLeft, cropTop, cropRight, cropBottom;
    public float cropCenterX;
    public float cropStartX, cropStartY, cropWidth, cropHeight;
    public float[] matrix = new float[9];

    public PageImage() {
        matrix[0] = 1;
        matrix[4] = 1;
        matrix[8] = 1;
    }

    /** A copy of other (its own matrix array). */
    public PageImage(PageImage other) {
        id = other.id;
        path = other.path;
        rotation = other.rotation;
        edited = other.edited;
        imageLeft = other.imageLeft;
        imageTop = other.imageTop;
        imageRight = other.imageRight;
        imageBottom = other.imageBottom;
        cropLeft = other.cropLeft;
        cropTop = other.cropTop;
        cropRight = other.cropRight;
        cropBottom = other.cropBottom;
        cropCenterX = other.cropCenterX;
        cropStartX = other.cropStartX;
        cropStartY = other.cropStartY;
        cropWidth = other.cropWidth;
        cropHeight = other.cropHeight;
        matrix = other.matrix.clone();
    }

    /** Drops the edits of a newly chosen photo: no crop, identity matrix, not edited. */
    public void refresh() {
        edited = false;
        imageLeft = imageTop = imageRight = imageBottom = 0;
        cropLeft = cropTop = cropRight = cropBottom = 0;
        cropCenterX = cropStartX = cropStartY = cropWidth = cropHeight = 0;
        matrix = new float[9];
        matrix[0] = 1;
        matrix[4] = 1;
        matrix[8] = 1;
    }

    /** Pixel size of the photo file as stored (0 until loadDimensions reads it). */
    public int width, height;

    /** Reads width and height from the photo file's header; an unreadable file gives -1. */
    public void loadDimensions() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        width = options.outWidth;
        height = options.outHeight;
    }

    /** The text after the file name's last dot ("a/b.jpg" gives "jpg"), or "" when there is none. */
    public String getExtension() {
        int pos = path.lastIndexOf('.');
        return pos > 0 && pos > path.lastIndexOf('/') ? path.substring(pos + 1) : "";
    }

    /** Whether the photo file is still there. */
    public boolean isValid() {
        return path != null && new File(path).exists();
    }
}
