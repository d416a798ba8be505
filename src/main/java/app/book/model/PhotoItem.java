package app.book.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

import app.storage.FileUtils;

public class PhotoItem implements Serializable {
    public String caption = "";
    public int orientation = 0;

    public int displayWidth;
    public int displayHeight;

    public String originalPath;
    public String thumbnailPath;

    public String description = "";
    public int frameIndex = -1;
    public int imageWidth = 0;
    public int imageHeight = 0;

    public float translateX;
    public float translateY;
    public float scaleX;
    public float scaleY;
    public float rotationDegrees;
    public float pivotX;
    public float pivotY;
    public float frameLeft;
    public float frameTop;
    public float frameRight;
    public float frameBottom;
    public float frameRotation;

    public boolean transformed = false;

    public float offsetLeft = 0;
    public float offsetTop = 0;
    public float offsetRight = 0;
    public float offsetBottom = 0;
    public boolean modified = false;
    public boolean cropped = false;

    public long id = 0;
    public String path = "";

    public FloatRect bounds;
    public int mediaType = 0;

    public float[] matrixValues;

    /**
     * matrixValues holds nine floats, the size of a 3x3 matrix.
     */
    public PhotoItem() {
        matrixValues = new float[9];
        bounds = new FloatRect();
        modified = false;
        imageWidth = 0;
        imageHeight = 0;
    }

    /**
     * Returns the text after the last dot, without the dot: "img/a.jpeg" gives "jpeg". No dot in
     * the file name, or a dot only at index 0, gives "".
     */
    public String getExtension() {
        int p = path.lastIndexOf('.');
        String t;
        if (p > 0 && p > path.lastIndexOf('/')) {
            t = path.substring(p+1);
        }
        else t = "";
        return t;
    }

    /**
     * The element rendered for upload: its photo decoded with the longer side at most 2048 px and
     * turned upright by orientation (degrees). null when the file cannot be read.
     */
    public android.graphics.Bitmap toBitmap() {
        return app.storage.FileDownloader.decodeSampledBitmap(path, 2048, orientation);
    }

    public boolean isFileValid() {
        File file = new File(path);
        if (FileUtils.exists(file) == false) return false;
        return true;
    }

    /**
     * Scale resets to 0, not 1. Offsets, bounds and matrixValues are left unchanged.
     */
    public void resetTransform() {
        transformed = false;
        translateX = 0;
        translateY = 0;
        scaleX = 0;
        scaleY = 0;
        rotationDegrees = 0;
        pivotX = 0;
        pivotY = 0;
        frameLeft = 0;
        frameTop = 0;
        frameRight = 0;
        frameBottom = 0;
        frameRotation = 0;
        cropped = false;
        modified = false;
    }

    // Reads only the image bounds, once
    public void loadImageSize() {
        // A failed decode leaves outWidth at -1, so the size stays non-positive and the next call
        // tries again.
        if (imageWidth > 0) return;

        try {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // Bounds-only decoding allocates no pixels. decodeFile returns null and fills only
            // outWidth and outHeight.
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bfo);
            imageWidth = bfo.outWidth;
            imageHeight = bfo.outHeight;
        }
        catch(Exception ex) {
        }
    }

    /** Book page photo state (ixritra, airo and kids books). */
    public CropInfo cropInfo = new CropInfo();
    /** The photo's pixel size as picked (PhotoEntry width/height). */
    public int width;
    public int height;
    public boolean selected;
    public boolean flipped;
    public boolean locked;
    /** Index of the layer the photo is drawn on, -1 for none. */
    public int layerIndex = -1;
    public float rotation;
    /** Number of 90 degree turns. */
    public int rotationSteps;
    public float skew;
    public float offsetX;
    public float offsetY;
    public float scale;
    public float brightness;
    /** Cover photo zoom and padding (the cover editor resets both to 0). */
    public float zoom;
    public float padding;
    public int type;
    public int shape;
    public int shapeOption;
    /**
     * The name the photo is uploaded and placed in belrarel.xml under (without its extension): a
     * kids book's photo its key in the kids app (the post's itemId, the cover's key), a photobook's
     * photo the name IxriTraProject.collectPhotos gives it.
     */
    public String note = "";
    /** A one-touch (automatically laid out) photo. */
    public boolean oneTouch;
    public transient android.graphics.Bitmap thumbnail;

    /** Whether a photo is placed (it has a path). */
    public boolean hasPhoto() {
        return path != null && !path.isEmpty();
    }

    /** Whether the photo's file is there; a slot without a photo counts as valid. */
    public boolean isValid() {
        return !hasPhoto() || isFileValid();
    }
}
