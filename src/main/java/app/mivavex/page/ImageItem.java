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
     * Returns the text after the last dot in the whole path. "a/b.jpg" gives "jpg". ".hidden" or
     * "noext" give "". "a.b/c" gives "b/c".
     */
    public String getExtension() {
        String path = this.path;
        int pos = path.lastIndexOf('.');
        String ext = "";
        if (pos > 0) {
            ext = this.path.substring(pos + 1);
        }

        return ext;
    }
}
