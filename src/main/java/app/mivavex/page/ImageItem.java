package app.mivavex.page;

import app.storage.FileUtils;

import java.io.File;
import java.io.Serializable;

public class ImageItem implements Serializable {
    public long id;
    public String path;
    public int type;
    public String title;
    public float offsetX;
    public float offsetY;
    public float width;
    public float height;
    public boolean selected;

    public int status;

    public float minX, minY, maxX, maxY;
    public float pivotX;
    public float pivotY;
    public float scale;
    public float rotation;
    public int maskId;
    public int mode;
    public boolean locked;
    public String label;
    public String caption;
    public float cropX;
    public float cropY;
    public float cropWidth;
    public float cropHeight;
    public float[] matrix;

    /**
     * Strings start empty rather than null. The matrix always holds 9 values, a 3x3 transform.
     */
    public ImageItem() {
        this.title = "";
        this.selected = false;
        this.maskId = 0;
        this.label = "";
        this.caption = "";
        this.status = 0;
        this.mode = 0;
        this.locked = false;
        this.cropX = 0.0f;
        this.cropY = 0.0f;
        this.cropWidth = 0.0f;
        this.cropHeight = 0.0f;
        this.id = 0;
        this.path = "";
        this.type = 0;
        this.status = 0;
        this.mode = 0;
        this.matrix = new float[9];
    }

    public boolean exists() {
        return FileUtils.exists(new File(this.path));
    }

    /**
     * Returns the text after the last dot in the file name. "a/b.jpg" gives "jpg". ".hidden" or
     * "noext" give "". "a.b/c" gives "".
     */
    public String getExtension() {
        String path = this.path;
        int pos = path.lastIndexOf('.');
        String ext = "";
        if (pos > 0 && pos > path.lastIndexOf('/')) {
            ext = this.path.substring(pos + 1);
        }

        return ext;
    }

    // ---- Print photo slot (ID, wallet, polaroid, square and partition prints) ----

    /** Id of the photo in its source (MediaStore id for the gallery). */
    public long photoId;
    /** Crop of the photo that fills its frame, in the photo's pixels (width x height, as shown). */
    public float left, top, right, bottom;

    /** The photo was read back from the cart with a saved turn: prepare() keeps it. */
    public boolean turnSaved;

    /**
     * Reads the photo's pixel size from its file header, sides swapped for a photo turned by 90 or
     * 270 degrees, so width and height are as the photo is shown. The turn is the file's own, or
     * the saved one of a photo read back from the cart.
     */
    public void prepare() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        int rotation = turnSaved ? (int) this.rotation : app.storage.FileDownloader.getRotation(path);
        boolean turned = rotation == 90 || rotation == 270;
        width = turned ? options.outHeight : options.outWidth;
        height = turned ? options.outWidth : options.outHeight;
        this.rotation = rotation;
    }

    /**
     * Gives a photo read back with its saved rotation (set after prepare()) the sides it was saved
     * with: swapped where that rotation is 90 or 270 degrees off the file's own, as the photo editor
     * swapped them when it turned the photo.
     */
    public void turnAsSaved() {
        if ((rotation - app.storage.FileDownloader.getRotation(path)) % 180 != 0) {
            float w = width;
            width = height;
            height = w;
        }
    }

    public void resolve() {
        prepare();
    }

    /**
     * Crops the photo to the frame's proportions: the largest centred part of the photo whose
     * height / width equals frameHeight / frameWidth. A 4000x3000 photo in a 100x100 frame keeps
     * 500..3500 x 0..3000.
     */
    public void fitToFrame(float frameWidth, float frameHeight) {
        if (width <= 0 || height <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            left = top = 0;
            right = width;
            bottom = height;
        } else if (height / width > frameHeight / frameWidth) {
            float cropHeight = width * frameHeight / frameWidth;
            left = 0;
            right = width;
            top = (height - cropHeight) / 2;
            bottom = top + cropHeight;
        } else {
            float cropWidth = height * frameWidth / frameHeight;
            top = 0;
            bottom = height;
            left = (width - cropWidth) / 2;
            right = left + cropWidth;
        }
        cropX = left;
        cropY = top;
        cropWidth = right - left;
        cropHeight = bottom - top;
        cropLeft = left;
        cropTop = top;
        cropRight = right;
        cropBottom = bottom;
    }

    public void setSize(float frameWidth, float frameHeight) {
        fitToFrame(frameWidth, frameHeight);
    }

    public void setFrameSize(float frameWidth, float frameHeight) {
        fitToFrame(frameWidth, frameHeight);
    }

    /** Drops the crop and the edit (rotation, scale) so the photo is fitted again, its size read first when not known yet. */
    public void reset() {
        loadImageSize();
        left = top = 0;
        right = width;
        bottom = height;
        cropLeft = cropTop = 0;
        cropRight = width;
        cropBottom = height;
        scale = 0;
        matrix = new float[9];
    }

    public void resetEdit() {
        reset();
    }

    /** Whether the photo's file is still there. */
    public boolean isValid() {
        return exists();
    }

    public boolean isAvailable() {
        return exists();
    }

    /** The photo is below the size its slot needs (calendars' select screens). */
    public boolean lowResolution;
    /** The photo comes from an SNS album and is read from its downloaded copy (calendars' select screens). */
    public boolean fromSns;
    /** Saved edit of a goods photo (mug cup): its thumbnail id, the image rectangle in the frame, and whether it was edited. */
    public long thumbnailId;
    public float imageLeft, imageTop, imageRight, imageBottom;
    public boolean edited;

    /** A copy of this photo to place on a page layout (its own matrix, so editing one leaves the other). */
    public ImageItem toPageItem() {
        ImageItem item = new ImageItem();
        item.id = id;
        item.path = path;
        item.type = type;
        item.title = title;
        item.offsetX = offsetX;
        item.offsetY = offsetY;
        item.width = width;
        item.height = height;
        item.scale = scale;
        item.rotation = rotation;
        item.cropX = cropX;
        item.cropY = cropY;
        item.cropWidth = cropWidth;
        item.cropHeight = cropHeight;
        item.matrix = matrix == null ? new float[9] : matrix.clone();
        return item;
    }

    /**
     * The crop as the photo-setting, photobook and upload screens store and read it (the
     * CROP* columns): edges in the photo's pixels, as shown. fitToFrame and reset keep it equal to
     * left/top/right/bottom.
     */
    public float cropLeft, cropTop, cropRight, cropBottom;

    /** Reads the photo's pixel size again after its path or id changed (photo pack, photobook screens). */
    public void refresh() {
        prepare();
    }

    public void loadInfo() {
        prepare();
    }

    /** The photo's width in pixels, as shown (read by prepare()). */
    public float getImageWidth() {
        return width;
    }

    public float getOriginalWidth() {
        return width;
    }

    /** Fits the photo to a slot of this size (photo pack: the slot the photo goes in). */
    public void setOrigin(float frameWidth, float frameHeight) {
        fitToFrame(frameWidth, frameHeight);
    }

    /** Places the photo at the slot's position on its page. */
    public void setPosition(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    // ---- Placed photo as the design exporters write it (frames, photo packs, goods) ----

    /** Turn of the placed photo in degrees (0, 90, 180 or 270), written as the image's rotate-flip. */
    public int orderIndex;
    /**
     * Bottom edge of the placed photo in its frame: the exporters read the photo's box as offsetX..offsetY
     * across and rotation..zoom down.
     */
    public float zoom;
    /** Index of the frame's border colour in IxritraColors.colors; -1 keeps the design's colour. */
    public int colorIndex = -1;
    /** The photo was placed by the one-touch auto fill rather than by hand (sent as the order's onetouch flag). */
    public boolean oneTouch;

    /** Whether a photo is placed in this slot. */
    public boolean hasPhoto() {
        return path != null && !path.isEmpty();
    }

    /** Reads the photo's pixel size from its file when it is not known yet (width 0). */
    public void loadImageSize() {
        if (width <= 0) {
            prepare();
        }
    }

    /** The photo's width in pixels as its file stores it, before its turn, read from its file when not known yet (the src-width of the design). */
    public int getSourceWidth() {
        loadImageSize();
        return (int) (rotation % 180 == 90 ? height : width);
    }

    /** The photo's height in pixels as its file stores it, before its turn, read from its file when not known yet (the src-height of the design). */
    public int getSourceHeight() {
        loadImageSize();
        return (int) (rotation % 180 == 90 ? width : height);
    }

    /** The photo's width as a share of its longer side (1 for a landscape or square photo, 0 with no size). */
    public float getWidthRatio() {
        float side = Math.max(width, height);
        return side > 0 ? width / side : 0f;
    }

    /** The photo's height as a share of its longer side (1 for a portrait or square photo, 0 with no size). */
    public float getHeightRatio() {
        float side = Math.max(width, height);
        return side > 0 ? height / side : 0f;
    }

    /**
     * Decodes the file the item names (a rendered page or a photo) at full size, or null when it
     * cannot be read.
     */
    public android.graphics.Bitmap loadBitmap() {
        if (path == null || path.isEmpty() || !exists()) {
            return null;
        }
        return android.graphics.BitmapFactory.decodeFile(path);
    }
}
