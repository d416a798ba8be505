/*
 * A serializable book page that holds its layout type, position number, caption text, photos, text
 * labels and frame and template choice.
 */
package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Page implements Serializable, Cloneable {
    public long timestamp = 0;
    public int layoutType = 0;
    public int pageIndex = 0;
    public String text = "";
    public int photoIndex = -1;
    public boolean fixed = false;

    public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    public ArrayList<LabelLayer> labels = new ArrayList<LabelLayer>();

    public int frameIndex = -1;
    public int templateIndex = -1;

    public String fileName;

    public int flags = 0;

    public Page() {
        // The name comes from the current time in milliseconds, so two pages built in the same
        // millisecond get the same file name.
        fileName = "" + System.currentTimeMillis() + ".png";
    }

    // Shallow copy: the photo and label lists are shared
    public Page copy() {
        // Only the six fields set below are carried over. The copy gets its own new fileName and
        // keeps the defaults for timestamp, text, photoIndex, templateIndex and flags.
        Page p = new Page();
        p.layoutType = layoutType;
        p.pageIndex = pageIndex;
        p.photos = photos;
        p.labels = labels;
        p.fixed = fixed;
        p.frameIndex = frameIndex;
        return p;
    }
}
